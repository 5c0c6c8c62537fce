/*
 * Base activity that installs the layout's toolbar as the support action bar, with an up arrow and
 * no title. It also lets subclasses add custom views to the toolbar and remove them.
 */
package app.list

import com.ixdenix.ags.R

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.ixdenix.ags.view.activity.BaseActivity

abstract class ToolbarActivity(layoutId: Int) : BaseActivity(layoutId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLightStatusBar(true)
        setupToolbar()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back button.
        onBackPressed()
        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.ibt_toolbar_toolbar))
        // Action bar display options
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
    }

    fun addToolbarView(layoutResId: Int, oper: (View) -> Unit) {
        val containerView = findViewById<Toolbar>(R.id.ibt_toolbar_toolbar)
        containerView?.let {
            // The view is inflated with the toolbar as parent for its layout params but not
            // attached. It is then added explicitly, so oper receives a view already in the
            // toolbar. Nothing happens if the toolbar is absent.
            val v = layoutInflater.inflate(layoutResId, it, false)
            it.addView(v)
            oper(v)
        }
    }

    fun addToolbarText(textId: Int, handler: (View) -> Unit): View {
        val containerView = findViewById<Toolbar>(R.id.ibt_toolbar_toolbar)
        val v = layoutInflater.inflate(R.layout.view_toolbar_text, containerView, false) as TextView
        v.setText(textId)
        v.setOnClickListener(handler)
        containerView.addView(v)
        // The returned view can later be passed to removeViewOnToolbar.
        return v
    }

    fun removeViewOnToolbar(v: View) {
        findViewById<Toolbar>(R.id.ibt_toolbar_toolbar)?.removeView(v)
    }
}
