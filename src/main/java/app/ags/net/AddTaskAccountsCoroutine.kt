/*
 * Passes the account list to the service's addMonitorsTasks call; any thrown error propagates to
 * the caller.
 */
package app.ags.net

import com.ixdenix.ags.model.AccountList

suspend fun addTaskAccountsCoroutine(list: AccountList) {
    AgsNet.service.addMonitorsTasks(list)
}
