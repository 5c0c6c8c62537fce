/*
 * Shows a refreshable, paged list of notices. The base fragment gets its adapter and view model
 * from the two factory methods below. NoticeViewModel loads each page through AgsNet, and
 * NoticeAdapter binds each loaded NoticeMsgPojo into a NoticeViewHolder. The view model is scoped
 * to the host activity, so loaded pages outlive this fragment's view.
 */
package com.ixdenix.ags.view.fragment.mine

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.NoticeMsgPojo
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.view.fragment.SimpleRefreshRecyclerFragment
import rtsp.ViewHolderAdapter

class MsgNoticeFragment : SimpleRefreshRecyclerFragment<NoticeMsgPojo, MsgNoticeFragment.NoticeViewHolder>(LayoutIds.fragment_refresh_list) {
    override fun createAdapter(): ViewHolderAdapter<NoticeMsgPojo, NoticeViewHolder> = NoticeAdapter()

    override fun createRefreshViewModel(): PagedListViewModel<NoticeMsgPojo> =
        ViewModelProvider(activity!!).get(NoticeViewModel::class.java)

    /**
     * Declared inner rather than nested so that getString in bindItem resolves against the
     * enclosing fragment's resources.
     */
    private inner class NoticeAdapter : ViewHolderAdapter<NoticeMsgPojo, NoticeViewHolder>(LayoutIds.item_msg_notice) {
        override fun holderFromView(v: View): NoticeViewHolder = NoticeViewHolder(v)

        override fun bindItem(holder: NoticeViewHolder, elem: NoticeMsgPojo) {
            holder.publishTimeView.text = elem.publishTime
            holder.titleView.text = elem.bulletinTitle
            holder.contentView.text = elem.bulletinContent
            // Fills the publisher line from a string resource, passing the user name and then the
            // account name as its two format arguments.
            holder.publisherView.text = getString(StringIds.notice_publisher, elem.publishUserName, elem.publishAccountName)
        }
    }

    class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once when the holder is created and then reused each time the row is
         * recycled.
         */
        val publishTimeView: TextView = itemView.findViewById(ViewIds.tv_time)
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        val contentView: TextView = itemView.findViewById(ViewIds.tv_content)
        val publisherView: TextView = itemView.findViewById(ViewIds.tv_publisher)
        private val accountView: TextView = itemView.findViewById(ViewIds.tv_account)
    }

    class NoticeViewModel : PagedListViewModel<NoticeMsgPojo>() {
        override suspend fun fetchPage(page: Int, size: Int): Pair<Page<NoticeMsgPojo>?, String?> {
            // Passes the requested page and size through unchanged, together with a fixed third
            // argument of 1.
            return AgsNet.getNoticeMsgs(page, size, 1)
        }
    }
}
