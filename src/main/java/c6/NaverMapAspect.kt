/*
 * Supplies AspectJ advice methods that receive a ProceedingJoinPoint. Two of them replace a call
 * that returns a BoardView: when the call's first argument matches a fixed name, the board is
 * built through ActivityBoardFactory, and otherwise the original call proceeds. The companion's
 * static initializer creates one instance, and getInstance hands it out or throws
 * NoAspectBoundException with any stored creation failure. Other advice proceeds with a negated
 * locale flag or shifts title margins on MainActivity.
 */
package c6

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import app.log.isThaiLocale
import app.map.ActivityBoardFactory
import app.map.BoardView
import com.ixdenix.ags.view.activity.MainActivity
import com.ixdenix.ags.R
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.ProceedingJoinPoint

class NaverMapAspect {
    companion object {
        // Declared before the init block so the created instance is not reset afterwards
        @JvmField
        var instance: NaverMapAspect? = null
        /**
         * Holds the exception thrown while creating the instance, so getInstance can pass it on as
         * the cause.
         */
        private var initFailureCause: Throwable? = null

        /**
         * Runs once, when the companion is first loaded. A creation failure is caught instead of
         * propagated, so class loading still completes.
         */
        init {
            try {
                createInstance()
            } catch (e: Throwable) {
                initFailureCause = e
            }
        }

        @JvmStatic
        fun newNaverCanvas(aspect: NaverMapAspect, pjp: ProceedingJoinPoint): BoardView {
            return aspect.buildCanvas(pjp)
        }

        @JvmStatic
        fun getInstance(): NaverMapAspect {
            // The instance is null when creation failed, and then this throws with the stored
            // cause.
            return c6.NaverMapAspect.instance ?: throw NoAspectBoundException("com.ixdenix.ags.vendor.VendorAction", initFailureCause)
        }

        private fun createInstance() {
            c6.NaverMapAspect.instance = NaverMapAspect()
        }
    }

    /**
     * Reads join point arguments by position: 1 is the Activity, 2 the container, 3 an optional
     * Bundle and 4 a Boolean. A different argument order makes these casts throw
     * ClassCastException.
     */
    private fun buildCanvas(pjp: ProceedingJoinPoint): BoardView {
        val activity = pjp.args[1] as Activity
        val container = pjp.args[2] as FrameLayout
        val bundle = pjp.args[3] as Bundle?
        val multiTrack = pjp.args[4] as Boolean
        return ActivityBoardFactory.manageCubemap(BoardView.areThereAnyMapOptionsBetweenBoards, activity,  container, bundle, multiTrack )

    }

    // Proceeds with a single argument: the negated locale flag
    fun proceedWithLocaleFlag(pjp: ProceedingJoinPoint) {
        pjp.proceed(arrayOf(!isThaiLocale()))
    }

    fun replaceCanvas(pjp: ProceedingJoinPoint): BoardView {
        var name = pjp.args[0] as String
        var ret : BoardView
        // Only an exact match on the first argument builds the board here; every other name runs
        // the intercepted call unchanged.
        if(name == "naver") {
            ret = newNaverCanvas(this, pjp)
        } else {
            ret = pjp.proceed() as BoardView
        }
        return ret
    }

    /**
     * Same decision as replaceCanvas, for a second join point.
     */
    fun replaceCanvasView(pjp: ProceedingJoinPoint): BoardView {
        var name = pjp.args[0] as String
        var ret : BoardView
        if(name == "naver") {
            ret = newNaverCanvas(this, pjp)
        } else {
            ret = pjp.proceed() as BoardView
        }
        return ret
    }

    fun setTitle(jp: org.aspectj.lang.JoinPoint) {
        var mainActivity = jp.try_() as MainActivity
        var iv = mainActivity.findViewById<android.widget.ImageView>(R.id.title_text)
        var left = app.format.ContextUtils.dpToPx(mainActivity, 17f)
        var top = app.format.ContextUtils.dpToPx(mainActivity, 34f)
        // The cast requires the view's parent to be a RelativeLayout. The margins are 17 dp left
        // and 34 dp top, converted to pixels.
        var layoutParams = iv.layoutParams as android.widget.RelativeLayout.LayoutParams
        layoutParams.setMargins(left, top, 0, 0)
    }

}
