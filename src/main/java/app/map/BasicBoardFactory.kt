/*
 * Builds a BoardView backed by MapWrapper when no Activity is supplied, forwarding container,
 * isNew and saved state.
 */
package app.map

import android.os.Bundle
import android.widget.FrameLayout

fun BoardView.Companion.create(
    container: FrameLayout,
    savedInstanceState: Bundle?,
    isNew: Boolean
): BoardView {
    return MapWrapper(container, isNew, savedInstanceState)
}
