/*
 * Shows the report filter's accounts as a checkable list and keeps the checked ones in step with
 * the hosting TftzReportFilterActivity. The rows come from an activity-scoped AccountsViewModel
 * that loads them through AgsNet.getTftzAccounts. Row clicks and index callbacks change the
 * fragment's own selection first. syncSelectionToActivity then copies it into the activity's
 * groupIds and groupNames, and refreshAdapter redraws so that each checkbox follows
 * isAccountSelected. Every method here casts activity to TftzReportFilterActivity, so the fragment
 * must be attached to one whenever they run.
 */
package com.ixdenix.ags.view.fragment.tftz

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ViewIds
import app.viewmodel2.ListViewModel

import callbacks.IndexCallback

import com.ixdenix.ags.model.TftzAccount
import com.ixdenix.ags.view.activity.tftz.TftzReportFilterActivity
import com.ixdenix.ags.view.fragment.SimpleRecyclerFragment

import rtsp.ViewHolderAdapter

class AccountsFragment : SimpleRecyclerFragment<TftzAccount, AccountsFragment.AccountViewHolder>(LayoutIds.fragmentRecycler), IndexCallback {

    /**
     * This list is the source of truth for the selection; the activity's groupIds and groupNames
     * are rebuilt from it after every change and are never edited one by one.
     */
    private val selectedAccounts = mutableListOf<TftzAccount>()

    // 0 clears the selection, 1 selects every loaded account
    override fun onIndexChanged(index: Int) {
        val activity = activity as TftzReportFilterActivity
        when (index) {
            0 -> {
                activity.groupIds.clear()
                activity.groupNames.clear()
                selectedAccounts.clear()
            }
            1 -> {
                selectedAccounts.clear()
                // Only the accounts loaded at this moment are taken, so accounts that arrive later
                // stay unchecked.
                selectedAccounts += getDataList()
            }
        }
        syncSelectionToActivity()
        refreshAdapter()
    }

    /**
     * Both activity lists are cleared and refilled in one pass, so position i of groupIds and of
     * groupNames describes the same account; for accounts 7 "North" and 9 "South" the result is
     * ["7","9"] and ["North","South"].
     */
    private fun syncSelectionToActivity() {
        val activity = activity as TftzReportFilterActivity
        activity.groupIds.clear()
        activity.groupNames.clear()
        selectedAccounts.forEach { account ->
            activity.groupNames.add(account.accountName)
            activity.groupIds.add(account.accountId.toString())
        }
    }

    /**
     * The match is by accountId, so a reloaded account object still counts as selected when its id
     * is the same.
     */
    private fun isAccountSelected(account: TftzAccount): Boolean {
        return selectedAccounts.any { it.accountId == account.accountId }
    }

    override fun createViewModel2(): ListViewModel<TftzAccount> {
        val activity = activity as TftzReportFilterActivity
        // Because the ViewModel is scoped to the activity, the loaded list outlives a recreated
        // fragment, and the id is set again on every call.
        return ViewModelProvider(requireActivity()).get(AccountsViewModel::class.java).apply {
            // The activity's taskId is what fetchData later sends as accountId.
            this.setAccountId(activity.taskId)
        }
    }

    override fun createAdapter(): ViewHolderAdapter<TftzAccount, AccountViewHolder> = AccountsAdapter()

    override fun onItemClick(position: Int, item: TftzAccount) {
        val isSelected = isAccountSelected(item)
        if (isSelected) {
            selectedAccounts.remove(item)
        } else {
            selectedAccounts.add(item)
        }
        syncSelectionToActivity()
        refreshAdapter()
    }

    private inner class AccountsAdapter : ViewHolderAdapter<TftzAccount, AccountViewHolder>(LayoutIds.itemCheckable) {
        override fun holderFromView(view: View): AccountViewHolder {
            return AccountViewHolder(view)
        }

        override fun bindItem(holder: AccountViewHolder, elem: TftzAccount) {
            holder.nameText.text = elem.accountName
            // The checkbox has no listener of its own; its state is recomputed from the selection
            // on every bind.
            holder.selectBox.isChecked = isAccountSelected(elem)
        }
    }

    class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText = view.findViewById<TextView>(ViewIds.itemName)
        val selectBox = view.findViewById<CheckBox>(ViewIds.itemCheck)
    }

    class AccountsViewModel : ListViewModel<TftzAccount>() {
        /**
         * Stays 0 until setAccountId is called, and fetchData would then request with 0.
         */
        private var accountId = 0L

        fun setAccountId(accountId: Long) {
            this.accountId = accountId
        }

        override suspend fun fetchData(): Pair<List<TftzAccount>?, String?> {
            return AgsNet.getTftzAccounts(accountId)
        }
    }
}
