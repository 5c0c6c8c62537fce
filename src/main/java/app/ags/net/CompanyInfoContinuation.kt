/*
 * Fetches the account detail from AgsNet.service and returns it to the caller, null included.
 */
package app.ags.net

import com.ixdenix.ags.model.CompanyInfo

internal class CompanyInfoContinuation {
    suspend operator fun invoke(): CompanyInfo? {
        return AgsNet.service.getOwnAccountDetail()
    }
}
