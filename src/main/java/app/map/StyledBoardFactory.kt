package app.map

import android.os.Bundle
import android.widget.FrameLayout

/**
 * Creates a [StyledBoardView] inside [container] that uses [style].
 */
fun BoardView.Companion.create(
    container: FrameLayout,
    savedInstanceState: Bundle?,
    isNew: Boolean,
    style: String
): BoardView {
    // isNew comes before style here, unlike this function's own parameter order.
    return StyledBoardView(container, isNew, style, savedInstanceState)
}
