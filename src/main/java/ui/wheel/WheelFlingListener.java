package ui.wheel;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.contrarywind.view.WheelView;

/**
 * A gesture listener that hands a fling's vertical velocity to the wheel view and consumes the
 * fling.
 */
public final class WheelFlingListener extends GestureDetector.SimpleOnGestureListener {
    private final WheelView wheelView;

    public WheelFlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        // v2 is the velocity along y in the onFling signature; the x velocity v is ignored.
        this.wheelView.import_(v2);
        // Returning true tells GestureDetector that the fling was handled.
        return true;
    }
}
