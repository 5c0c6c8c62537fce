/*
 * Holds the title and subtitle views of an info row, looked up once in the constructor; bind
 * copies a TextSetting's title and text into them.
 */
package app.ui.param

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds

class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val titleView = view.findViewById<TextView>(ViewIds.title)
    private val subtitleView = view.findViewById<TextView>(ViewIds.subtitle)

    private var item: TextSetting? = null

    fun bind(p: TextSetting) {
        item = p
        titleView.text = p.title
        subtitleView.text = p.text
    }
}
