/*
 * Suspending call returning the employee detail that AgsNet reports for an id.
 */
package app.ags.net

import com.ixdenix.ags.model.EmployeeDetailInfo

suspend fun getUserDetail(id: String): EmployeeDetailInfo {
    return AgsNet.service.getUserDetail(id)
}
