/*
 * Picks the NaverMapView-backed BoardView for callers that pass an Activity, forwarding container,
 * isNew and saved state.
 */
package app.map

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

fun BoardView.Companion.create(
    activity: Activity,
    container: FrameLayout,
    savedInstanceState: Bundle?,
    isNew: Boolean
): BoardView {
    return NaverMapView(activity, container, isNew, savedInstanceState)
}
