/*
 * Loads the route for blockId through AgsNet.service.getBlockRoute and stores it in the shared
 * resultRef instead of returning it.
 */
package app.ags.net

import com.ixdenix.ags.model.SortieRoute
import kotlin.jvm.internal.Ref

internal class SortieTrackContinuation(
    val resultRef: Ref.ObjectRef<SortieRoute>,
    val blockId: Long
) {
    suspend operator fun invoke() {
        // Read resultRef.element only after invoke completes.
        resultRef.element = AgsNet.service.getBlockRoute(blockId)
    }
}
