/*
 * Sends blockId and a UserPhone built from userId and phone to AgsNet.service.shareBlock.
 */
package app.ags.net

import com.ixdenix.ags.model.UserPhone

internal class ShareBlocksContinuation(
    val blockId: String,
    val userId: Long?,
    val phone: String
) {
    suspend operator fun invoke() {
        // userId may be null; it is packed into UserPhone as given.
        AgsNet.service.shareBlock(
            blockId, UserPhone(userId, phone)
        )
    }
}
