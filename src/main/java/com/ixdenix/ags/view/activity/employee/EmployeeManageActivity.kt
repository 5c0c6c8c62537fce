/*
 * Shows a paged, refreshable list of employees in which each row can be tapped to edit, deleted
 * from a swipe menu, or toggled between enabled and disabled. EmployeeViewModel fetches pages
 * through AgsNet.getSimpleEmployees, and EmployeeAdapter binds each SimpleEmployeeInfo into an
 * EmployeeViewHolder. Each data-changing path ends in reloadFirstPage, so the list is fetched
 * again from its first page rather than patched in place. These paths are the callbacks given when
 * opening the edit or add screen, a successful delete and a successful toggle. Network calls run
 * inside launchJob blocks, and a non-null returned string is shown as a toast.
 */
package com.ixdenix.ags.view.activity.employee

import rtsp.ViewHolderAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SimpleEmployeeInfo
import com.ixdenix.ags.model.UpdateUserInfo
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.api.widget.SwipeMenuLayout
import app.log.loadImage
import app.list.RefreshListActivity
import app.ags.net.AgsNet
import res.ColorIds
import res.DrawableIds
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.format.showToast
import app.viewmodel2.PagedListViewModel

class EmployeeManageActivity : RefreshListActivity<SimpleEmployeeInfo, EmployeeManageActivity.EmployeeViewHolder>(LayoutIds.activity_employee_manage) {
    /**
     * ViewModelProvider scoped to this activity returns the same EmployeeViewModel across
     * configuration changes, so loaded pages are kept.
     */
    override fun createPagingViewModel(): PagedListViewModel<SimpleEmployeeInfo> {
        return ViewModelProvider(this).get(EmployeeViewModel::class.java)
    }

    /**
     * Every child view is looked up once when the holder is created, so bindItem only assigns
     * values to them.
     */
    class EmployeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerImage: ImageView = itemView.findViewById(ViewIds.header)
        val nameView: TextView = itemView.findViewById(ViewIds.name)
        val phoneView: TextView = itemView.findViewById(ViewIds.phone)
        val typeView: TextView = itemView.findViewById(ViewIds.type)
        val swipeLayout: SwipeMenuLayout = itemView.findViewById(ViewIds.swipe_layout)
        val contentLayout: LinearLayout = itemView.findViewById(ViewIds.content)
        val deleteButton: TextView = itemView.findViewById(ViewIds.delete)
        val toggleButton: TextView = itemView.findViewById(ViewIds.status)
    }

    inner class EmployeeAdapter : ViewHolderAdapter<SimpleEmployeeInfo, EmployeeViewHolder>(LayoutIds.item_employee) {
        override fun holderFromView(view: View): EmployeeViewHolder {
            return EmployeeViewHolder(view)
        }

        /**
         * Status 1 is treated as enabled, which gives the normal text colour and a disable label;
         * any other status gets the disabled colour and an enable label.
         */
        override fun bindItem(holder: EmployeeViewHolder, elem: SimpleEmployeeInfo) {
            holder.headerImage.loadImage(elem.userHeadUrl)
            holder.nameView.text = elem.userName
            holder.phoneView.text = elem.userPhone
            // Type 3 hides the type badge, and every other type shows it.
            holder.typeView.visibility = if (elem.userType == 3) View.GONE else View.VISIBLE
            val ctx = holder.itemView.context
            val textColor = ContextCompat.getColor(ctx, if (elem.userStatus == 1) ColorIds.text_normal else ColorIds.text_disabled)
            holder.nameView.setTextColor(textColor)
            holder.phoneView.setTextColor(textColor)
            holder.toggleButton.text = if (elem.userStatus == 1) getString(StringIds.disable) else getString(StringIds.enable)
            // Only types 4 and 5 set the badge text and background, and the disabled drawable is
            // used only when the status equals 2.
            when (elem.userType) {
                4 -> {
                    holder.typeView.text = getString(StringIds.user_type_4)
                    holder.typeView.setBackgroundResource(if (elem.userStatus == 2) DrawableIds.bg_disabled else DrawableIds.bg_type_4)
                }
                5 -> {
                    holder.typeView.text = getString(StringIds.user_type_5)
                    holder.typeView.setBackgroundResource(if (elem.userStatus == 2) DrawableIds.bg_disabled else DrawableIds.bg_type_5)
                }
            }
            // The outer activity is captured so the listeners call its helpers rather than members
            // of the adapter.
            val itemActivity = this@EmployeeManageActivity
            // Each handler first closes the row's swipe menu. Tapping the row opens the edit
            // screen with request code 1 and the employee id under employee_userid, and the
            // trailing lambda reloads the first page.
            holder.contentLayout.setOnClickListener {
                holder.swipeLayout.close()
                itemActivity.startActivityForResultWithExtras(EmployeeEditActivity::class.java, 1,
                        "employee_userid", elem.userId)
                {
                    itemActivity.reloadFirstPage()
                }
            }
            holder.deleteButton.setOnClickListener {
                holder.swipeLayout.close()
                val title = getString(StringIds.delete_employee)
                val message = getString(StringIds.delete_employee_confirm)
                // The delete request is attached to the dialog's negative listener and runs only
                // when that listener fires; a null error string from deleteUser means success.
                ConfirmDialog(ctx, title, message).setNegativeListener {
                    itemActivity.launchJob({
                        val errMsg = AgsNet.deleteUser(elem.userId)
                        if (errMsg != null) {
                            itemActivity.showToast(errMsg)
                        } else {
                            itemActivity.reloadFirstPage()
                            itemActivity.showToast(itemActivity.getString(StringIds.delete_success))
                        }
                    })
                }.show()
            }
            // For example, status 1 is sent as 2, while status 2, or any other value, is sent as
            // 1.
            holder.toggleButton.setOnClickListener {
                holder.swipeLayout.close()
                // Switch the employee between status 1 and 2
                val userStatus = if (elem.userStatus == 1) 2 else 1
                itemActivity.launchJob({
                    // The existing name, phone, type and data authority are sent back unchanged;
                    // only the status differs. The list has no data authority, so it is read from
                    // the detail, or 1 as on the edit screen when that fails.
                    val errMsg = AgsNet.updateUserInfo(UpdateUserInfo(
                            elem.userId,
                            elem.userName,
                            elem.userPhone,
                            userStatus,
                            elem.userType,
                            AgsNet.getEmployeeDetail(elem.userId).first?.dataAuth ?: 1,
                            null
                    ))
                    // The list is reloaded only on success, so after a failure the row keeps
                    // showing its old status.
                    if (errMsg != null) {
                        itemActivity.showToast(errMsg)
                    } else {
                        itemActivity.reloadFirstPage()
                    }
                })
            }
        }
    }

    override fun createAdapter(): ViewHolderAdapter<SimpleEmployeeInfo, EmployeeViewHolder> {
        return EmployeeAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.title).setText(StringIds.employee_manage)
        // The floating button's click is bound by method reference to startAddEmployee, which
        // receives the clicked view.
        findViewById<FloatingActionButton>(ViewIds.fab_add).setOnClickListener(this::startAddEmployee)
    }

    class EmployeeViewModel : PagedListViewModel<SimpleEmployeeInfo>() {
        /**
         * The page and limit are passed straight to AgsNet, and its pair of page and error message
         * is returned unchanged.
         */
        override suspend fun fetchPage(page: Int, limit: Int): Pair<Page<SimpleEmployeeInfo>?, String?> {
            return AgsNet.getSimpleEmployees(page, limit)
        }
    }

    /**
     * Request code 2 keeps the add screen apart from the edit screen's 1, and its callback reloads
     * the list from page one so a new employee shows up.
     */
    private fun startAddEmployee(view: View) {
        this.startActivityForResultWithExtras(EmployeeAddActivity::class.java, 2) {
            this.reloadFirstPage()
        }
    }
}
