/*
 * Popup base classes that each carry a main-thread coroutine scope through MainScope delegation.
 * The scope is cancelled in onDestroy, so coroutines started by a popup stop when it is destroyed.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.impl.PartShadowPopupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class PartShadowPopupViewKt(context: Context) : PartShadowPopupView(context), CoroutineScope by MainScope() {
    var viewCache = mutableMapOf<Int, View>()

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}

open class BottomPopupViewKt(context: Context) : BottomPopupView(context), CoroutineScope by MainScope() {
    var viewCache = mutableMapOf<Int, View>()

    /**
     * Launches the block on the main dispatcher in this popup's scope. After onDestroy the scope
     * is cancelled, and newly launched jobs do not run.
     */
    fun launchJob(job: suspend () -> Unit) {
        launch {
            job()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
