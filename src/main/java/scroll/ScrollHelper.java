package scroll;

import android.content.res.Resources;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.core.view.c0_2;
import androidx.core.view.k0_2;
import androidx.core.view.y_2;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

/**
 * Scroll utilities plus an Interpolator whose curve is chosen by mode.
 */
public class ScrollHelper implements Interpolator {
    /**
     * MODE_DEFAULT is 0; any mode other than MODE_DECELERATE uses the spline curve.
     */
    public static int MODE_DEFAULT;
    public static int MODE_DECELERATE = 1;

    /**
     * Read once from system resources, so every conversion uses the default display density.
     */
    private static float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Scales the spline so input 1 maps to 1; splineFunction(1) is about 0.99942, giving a scale
     * near 1.00058.
     */
    private static final float splineScale = 1f / splineFunction(1f);
    /**
     * Stays close to zero; it absorbs float rounding so that input 1 lands on 1.
     */
    private static final float splineOffset = 1f - splineScale * splineFunction(1f);

    private int mode;

    public ScrollHelper(int mode) {
        this.mode = mode;
    }

    public static float pxToDp(int px) {
        return px / density;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to nearest for non-negative values, e.g. 10dp at
        // density 2.625 is 26.25, giving 26.
        return (int) (dp * density + 0.5f);
    }

    public static boolean isNestedScrollable(View v) {
        return isScrollContainer(v) ||
                v instanceof ViewPager ||
                v instanceof c0_2;
    }

    public static boolean isScrollContainer(View view) {
        return (view instanceof AbsListView ||
                view instanceof ScrollView ||
                view instanceof k0_2 ||
                view instanceof android.webkit.WebView ||
                view instanceof y_2 );
    }


    /**
     * Negative direction checks scrolling up, positive checks scrolling down.
     */
    public static boolean canScrollDirection(View view, int direction) {
        return view.canScrollVertically(direction);
    }


    // Checks whether the point, given in the parent's coordinates, lies inside the visible child.
    public static boolean hitTestChild(View viewGroup, View child, float x, float y, PointF offset) {
        if (child.getVisibility() != View.VISIBLE)
            return false;

        // Local point is parent point plus parent scroll minus child's top-left, e.g. x 50,
        // scrollX 0, left 30 gives 20.
        final float[] localXY = {x, y};
        localXY[0] += viewGroup.getScrollX() - child.getLeft();
        localXY[1] += viewGroup.getScrollY() - child.getTop();

        // Left and top edges count as inside, right and bottom edges as outside.
        final boolean ret = localXY[0] >= 0
                && localXY[1] >= 0
                && localXY[0] < child.getWidth()
                && localXY[1] < child.getHeight();
        if (ret && offset != null) {
            // Written only on a hit: the shift to add to the parent point to reach child
            // coordinates, e.g. -30 above.
            offset.set(localXY[0] - x, localXY[1] - y);
        }
        return ret;
    }

    /**
     * Walks the view hierarchy down through the children under the given point.
     *
     * @param root    The view to start searching from
     * @param absList Coordinates of the point, relative to root
     * @param goUp    value returned when no view under the point can scroll
     * @return false, if a visible view under the point can scroll down or a "fixed"/"fixed-top"
     *         child is hit; otherwise goUp, or true if root can scroll up.
     */
    public static boolean findScrollTarget(View root, PointF absList, boolean goUp) {
        // We found a vertically scrollable view
        if (canScrollDirection(root, 1) && root.getVisibility() == View.VISIBLE) {
            return false;
        }

        // Scroll containers are not entered, and a null point skips the descent so only root
        // decides.
        if (root instanceof ViewGroup &&
                absList != null && !isScrollContainer(root)) {
            final ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            final PointF childAbsList = new PointF();
            // Tests the last child first, drawn on top by default; the first hit decides and its
            // siblings are never examined.
            while (childCount > 0) {
                final View child = group.getChildAt(childCount - 1);
                if (hitTestChild(group, child, absList.x, absList.y, childAbsList)) {
                    if (!("fixed".equals(child.getTag()) || "fixed-top".equals(child.getTag()))) {
                        // The point is shifted into child space for the recursion and shifted back
                        // after, so the caller's PointF ends unchanged.
                        absList.offset(childAbsList.x, childAbsList.y);
                        boolean r = findScrollTarget(child, absList, goUp);
                        absList.offset(-childAbsList.x, -childAbsList.y);
                        return r;
                    }
                    return false;
                }
                childCount--;
            }
        }

        // Reached when no hit child decided; goUp or an upward-scrollable root gives true.
        if (goUp || canScrollDirection(root, -1)) {
            return true;
        }

        return false;
    }

    /**
     * Walks the view hierarchy down through the children under the given point.
     *
     * @param root    The view to start searching from
     * @param absList Coordinates of the point, relative to root
     * @return false, if a visible view under the point can scroll up or a "fixed"/"fixed-bottom"
     *         child is hit; true otherwise.
     */
    public static boolean findBottomScrollTarget(View root, PointF absList) {
        // We found a vertically scrollable view
        if (canScrollDirection(root, -1) && root.getVisibility() == View.VISIBLE) {
            return false;
        }

        // Unlike findScrollTarget, scroll containers are descended into here as well.
        if (root instanceof ViewGroup && absList != null) {
            final ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            final PointF childAbsList = new PointF();
            while (childCount > 0) {
                // Same topmost-first order and shift-and-restore of the point as findScrollTarget.
                final View child = group.getChildAt(childCount - 1);
                if (hitTestChild(group, child, absList.x, absList.y, childAbsList)) {
                    if (!("fixed".equals(child.getTag()) ||
                            "fixed-bottom".equals(child.getTag()))) {
                        absList.offset(childAbsList.x, childAbsList.y);
                        boolean r = findBottomScrollTarget(child, absList);
                        absList.offset(-childAbsList.x, -childAbsList.y);

                        return r;
                    }

                    return false;
                }
                childCount--;
            }
        }

        return true;
    }

    /**
     * In MODE_DECELERATE returns 1 - (1 - input)^2, otherwise the normalized spline curve.
     * @param input A value between 0 and 1.0.
     * @return The interpolated value.
     */
    @Override
    public float getInterpolation(float input) {
        if (mode == MODE_DECELERATE) {
            float x = 1.0f - input;
            // E.g. input 0.5 gives 0.75.
            return 1.0f - x * x;
        }

        final float result = splineScale * splineFunction(input);
        // Input 0 yields exactly 0 because the offset is only added to positive results.
        return (result > 0) ? result + splineOffset : result;
    }

    // Exponential ease curve, continuous at inputX = 1
    private static float splineFunction(float inSize) {
        float finalValue;
        // InputX 1 is inSize 0.125, where both branches give about 0.36788.
        final float inputX = 8 * inSize;
        if (inputX < 1) {
            finalValue = inputX - (1.0f - (float)Math.exp(-inputX));
        } else {
            // Approaches 0.36788 + 0.63212 = 1 as inputX grows; at inSize 1 it is about 0.99942.
            finalValue = 0.36787945f + (1.0f - (float)Math.exp(1 - inputX)) * 0.63212055f;
        }
        return finalValue;
    }

    public static void scrollListBy(AbsListView scrolledView, int dy) {
        scrolledView.scrollListBy(dy);
    }

    public static int measureHeight(View view) {
        ViewGroup.LayoutParams lp =  view.getLayoutParams();
        // Views without layout params are measured as MATCH_PARENT width and WRAP_CONTENT height.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Parent spec 0 is UNSPECIFIED with size 0, so only a fixed lp.width yields an exact
        // width.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        // Height 0, MATCH_PARENT and WRAP_CONTENT all measure unbounded, returning the content
        // height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(
                    lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        // This overwrites the view's current measured size.
        view.measure(childWidthSpec, childHeightSpec);

        return view.getMeasuredHeight();
    }

    /**
     * Dy is a vertical fling velocity; views of other types are left alone.
     */
    public static void flingView(View absList, int dy) {
        if (absList instanceof ScrollView) {
            ((ScrollView)absList).fling(dy);
        } else if (absList instanceof AbsListView) {
            ((AbsListView)absList).fling(dy);
        } else if (absList instanceof WebView) {
            ((WebView)absList).flingScroll(0, dy);
        } else if (absList instanceof NestedScrollView) {
            ((NestedScrollView)absList).native_(dy);
        } else if (absList instanceof RecyclerView) {
            ((RecyclerView)absList).o(0, dy);
        }
    }
}
