/*
 * Returns one page of the Tftz list from the service, passing page and row through unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TftzList

suspend fun getTftzsCoroutine(page: Int, row: Int): Page<TftzList> {
    return AgsNet.service.getTftzList(page, row)
}
