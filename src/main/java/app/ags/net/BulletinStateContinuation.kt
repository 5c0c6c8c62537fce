/*
 * Suspends on AgsNet.service.getUnreadBulletinCount and returns the BulletinState it gives back.
 */
package app.ags.net

import com.ixdenix.ags.model.BulletinState

internal class BulletinStateContinuation {
    suspend operator fun invoke(): BulletinState = AgsNet.service.getUnreadBulletinCount()
}
