/*
 * Shows a refreshable, paged list of warning messages, following the same flow as the notice list.
 * The base fragment gets its adapter and activity-scoped view model from the two factory methods.
 * WarningViewModel loads each page from AgsNet. WarningAdapter then copies the fields of each
 * WarningMsgPojo into the matching TextViews of a WarningViewHolder. This adapter is a plain
 * nested class, unlike the inner notice adapter, because binding needs nothing from the fragment.
 */
package com.ixdenix.ags.view.fragment.mine

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ViewIds
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.WarningMsgPojo
import com.ixdenix.ags.view.fragment.SimpleRefreshRecyclerFragment
import rtsp.ViewHolderAdapter

class MsgWarningFragment : SimpleRefreshRecyclerFragment<WarningMsgPojo, MsgWarningFragment.WarningViewHolder>(LayoutIds.fragment_refresh_list) {
    override fun createAdapter(): ViewHolderAdapter<WarningMsgPojo, WarningViewHolder> = WarningAdapter()

    override fun createRefreshViewModel(): PagedListViewModel<WarningMsgPojo> =
        ViewModelProvider(activity!!).get(WarningViewModel::class.java)

    private class WarningAdapter : ViewHolderAdapter<WarningMsgPojo, WarningViewHolder>(LayoutIds.item_msg_warning) {
        override fun holderFromView(v: View): WarningViewHolder = WarningViewHolder(v)

        // All ten views are written on every bind, so a recycled row never keeps text left over
        // from the item it showed before.
        override fun bindItem(holder: WarningViewHolder, elem: WarningMsgPojo) {
            holder.createTimeView.text = elem.createTime
            holder.droneIdView.text = elem.droneId
            holder.droneNameView.text = elem.droneName
            holder.zzAccountNameView.text = elem.zzAccountName
            holder.yyAccountNameView.text = elem.yyAccountName
            holder.oddTypeView.text = elem.oddType
            holder.oddPlaceView.text = elem.oddPlace
            holder.oddDesView.text = elem.oddDes
            holder.oprUserNameView.text = elem.oprUserName
            // Converted with toString because the view's text takes a CharSequence, while the
            // other fields are assigned directly.
            holder.oddBulletinIdView.text = elem.oddBulletinId.toString()
        }
    }

    /**
     * Holds the ten TextViews of one warning row. Each is found once when the holder is created.
     */
    class WarningViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val createTimeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val droneIdView: TextView = itemView.findViewById(ViewIds.tv_drone_id)
        val droneNameView: TextView = itemView.findViewById(ViewIds.tv_drone_name)
        val zzAccountNameView: TextView = itemView.findViewById(ViewIds.tv_zz_account_name)
        val yyAccountNameView: TextView = itemView.findViewById(ViewIds.tv_yy_account_name)
        val oddTypeView: TextView = itemView.findViewById(ViewIds.tv_odd_type)
        val oddPlaceView: TextView = itemView.findViewById(ViewIds.tv_odd_place)
        val oddDesView: TextView = itemView.findViewById(ViewIds.tv_odd_des)
        val oprUserNameView: TextView = itemView.findViewById(ViewIds.tv_opr_user_name)
        val oddBulletinIdView: TextView = itemView.findViewById(ViewIds.tv_odd_bulletin_id)
    }

    class WarningViewModel : PagedListViewModel<WarningMsgPojo>() {
        override suspend fun fetchPage(page: Int, size: Int): Pair<Page<WarningMsgPojo>?, String?> {
            // Uses the same fixed third argument of 1 as the notice list and passes page and size
            // through unchanged.
            return AgsNet.getWarningMsgs(page, size, 1)
        }
    }
}
