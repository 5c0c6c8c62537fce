/*
 * Keeps an expanded flag and an integer component id hint for a view, saves both into a Bundle and
 * restores them from one. When the restored state is expanded, it tells a parent CoordinatorLayout
 * that views depending on the host have changed.
 */
package expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {

    private final View host;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(Expandable expandable) {
        // The Expandable passed in must itself be a View, otherwise this cast throws
        // ClassCastException.
        host = (View) expandable;
    }

    private void notifyParentCoordinator() {
        ViewParent parent = host.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout)parent).dispatchDependentViewsChanged(host);
        }
    }

    public void setExpandedComponentIdHint(int componentIdHint) {
        expandedComponentIdHint = componentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    /**
     * Reads the keys that onSaveInstanceState writes; missing keys fall back to false and 0.
     */
    public void onRestoreInstanceState(Bundle in) {
        expanded = in.getBoolean("expanded", false);
        expandedComponentIdHint = in.getInt("expandedComponentIdHint", 0);
        // Only an expanded restore notifies, so coordinated siblings are refreshed against the
        // expanded host.
        if (expanded) {
            notifyParentCoordinator();
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean("expanded", expanded);
        state.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return state;
    }

}
