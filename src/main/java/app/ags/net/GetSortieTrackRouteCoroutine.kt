package app.ags.net

import com.ixdenix.ags.model.SortieRoute
import app.farm.PlanStore
import kotlin.jvm.internal.Ref

/**
 * Reads the sortie route from the local store into the caller's captured variable.
 */
internal fun getSortieTrackRouteCoroutine(result: Ref.ObjectRef<SortieRoute>, blockId: Long, localBlockId: Long) {
    // Reads only from the local store and overwrites whatever the captured value held.
    result.element = PlanStore.getSortieRoute(blockId, localBlockId)
}
