/*
 * Shows a drop-down list of members, each a Triple of image source, name and id, with the member
 * whose id equals select checked. Tapping a row toggles the selection and reports the new id, or
 * -1 when the checked member is tapped again, then closes the popup. Any touch event reaching the
 * popup view also closes it.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.loadImage
import com.ixdenix.api.widget.CircleImageView
import com.lxj.xpopup.impl.PartShadowPopupView
import rtsp.BaseItemAdapter

class WorkReportMemberSelectPopup(
    val act: Activity,
    val member: ArrayList<Triple<String, String, Long>>,
    val select: Long,
    val memberListener: (Long) -> Unit
) : PartShadowPopupView(act) {

    lateinit var memberList: ListView

    override fun onCreate() {
        memberList = findViewById(ViewIds.memberList)
        val adapter = MemberAdapter(act, select)
        adapter.setItems(member)
        memberList.adapter = adapter
        memberList.setOnItemClickListener { parent, view, position, id ->
            val parentAdapter = parent.adapter
            if (parentAdapter is MemberAdapter) {
                val items = parentAdapter.getItems()
                val selectedItem = items[position]
                // 再次点击已选成员时取消选择
                val newSelectedId =
                    if (parentAdapter.getSelectedId() == selectedItem.third) -1L else selectedItem.third
                // With 42 selected, tapping 42 gives -1 and tapping 7 gives 7. The adapter is
                // updated and redrawn before the listener runs and the popup closes.
                parentAdapter.setSelectedId(newSelectedId)
                parentAdapter.notifyDataSetChanged()
                memberListener(newSelectedId)
                dismiss()
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return LayoutIds.popupWorkReportMemberSelect
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every touch event delivered to this view closes the popup and is consumed by returning
        // true.
        dismiss()
        return true
    }

    /**
     * Holds the selected id itself, so bindViewHolder checks only the row whose id matches. It
     * starts from select and changes only through setSelectedId.
     */
    private class MemberAdapter(context: Activity, private var selectedId: Long) :
        BaseItemAdapter<Triple<String, String, Long>, ViewHolder>(
            context,
            LayoutIds.itemWorkReportMember,
            emptyList()
        ) {

        override fun createHolder(view: View): ViewHolder {
            return ViewHolder(view)
        }

        override fun bindViewHolder(
            data: Triple<String, String, Long>,
            position: Int,
            vh: ViewHolder
        ) {
            vh.getHeader().loadImage(data.first)
            vh.getName().text = data.second
            val isSelected = data.third == selectedId
            vh.getCheckBox().isChecked = isSelected
        }

        fun getSelectedId(): Long {
            return selectedId
        }

        fun setSelectedId(id: Long) {
            selectedId = id
        }
    }

    /**
     * Looks up the avatar, name and check views once per row view, so each bind reuses them.
     */
    private class ViewHolder(view: View) {
        private val header: CircleImageView
        private val name: TextView
        private val checkBox: CheckedTextView

        init {
            header = view.findViewById(ViewIds.header)
            name = view.findViewById(ViewIds.memberName)
            checkBox = view.findViewById(ViewIds.memberCheck)
        }

        fun getHeader(): CircleImageView {
            return header
        }

        fun getName(): TextView {
            return name
        }

        fun getCheckBox(): CheckedTextView {
            return checkBox
        }
    }
}
