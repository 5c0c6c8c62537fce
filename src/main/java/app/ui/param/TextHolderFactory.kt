/*
 * Invoked as a function, inflates param_text unattached and wraps it in an InfoViewHolder for
 * TextSetting rows.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixdenix.ags.R

object TextHolderFactory : ((LayoutInflater, ViewGroup) -> InfoViewHolder) {

    override fun invoke(inflater: LayoutInflater, parent: ViewGroup): InfoViewHolder {
        val view = inflater.inflate(R.layout.param_text, parent, false)
        return InfoViewHolder(view)
    }
}
