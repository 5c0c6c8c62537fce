/*
 * When handed a CoordinatorLayout, disables the state object of the RTSP client and attaches an
 * offset listener to each direct AppBarLayout child. On every offset change the listener reports
 * through the callback whether the bar is fully expanded or fully collapsed. Any throwable is
 * caught and printed, so a failure leaves the view partly or wholly unconfigured without reaching
 * the caller.
 */
package scroll;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.callback.FlagCallback;
import rtsp.SimpleRtspClient;

public class CoordinatorAppBarHelper {
    public static void configureAppBars(View view, SimpleRtspClient rtspClient, final FlagCallback callback) {
        try {
            if (view instanceof CoordinatorLayout) {
                rtspClient.getState().setEnabled(false);

                ViewGroup tmpView = (ViewGroup) view;
                // Children are scanned from last to first, and each AppBarLayout found gets its
                // own listener.
                for (int i = tmpView.getChildCount() - 1; i >= 0; i--) {
                    final View child = tmpView.getChildAt(i);

                    if (child instanceof AppBarLayout) {
                        ((AppBarLayout) child)
                                .new_(new AppBarLayout.ja_2() {
                                    @Override
                                    public void do_(AppBarLayout appBarLayout,
                                                             int verticalOffset) {
                                        // Offset 0 means fully expanded. Fully collapsed means the
                                        // offset has reached minus the total scroll range; for
                                        // example, range 200 and offset -200 gives atBottom true.
                                        boolean atTop = verticalOffset >= 0;
                                        boolean atBottom =
                                                (verticalOffset + appBarLayout.getTotalScrollRange()) <= 0;

                                        callback.onFlagsChanged(atTop, atBottom);
                                    }

                                });
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
