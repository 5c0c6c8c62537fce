/*
 * Saves each block to PlanStore in list order, with no service call, then writes a localized
 * confirmation string into the shared result ref.
 */
package app.ags.net

import com.ixdenix.ags.model.Block
import com.ixdenix.ags.R
import app.farm.PlanStore
import kotlin.jvm.internal.Ref

internal class UploadBlocksContinuation(
    val blocks: List<Block>,
    val result: Ref.ObjectRef<String>
) {
    suspend operator fun invoke() {
        // If saveBlock throws partway, earlier blocks stay saved and result is not set.
        blocks.forEach { PlanStore.saveBlock(it) }
        // An empty list still sets the message.
        result.element = AgsNet.app.getString(R.string.block_saved_locally)
    }
}
