package overlay

import android.view.ViewGroup
import android.widget.FrameLayout

/** The work screen's move panel, which can be shown in another view group than its own. */
class MovePanel(private val panel: FrameLayout) {
    fun attach(group: ViewGroup) {
        (panel.parent as? ViewGroup)?.removeView(panel)
        group.addView(panel)
    }
}
