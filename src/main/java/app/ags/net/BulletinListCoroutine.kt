/*
 * Fetches one page of notice messages of the given type from AgsNet.service, passing the paging
 * arguments through unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.NoticeMsgPojo
import com.ixdenix.ags.model.Page

internal class BulletinListCoroutine(private val pageNo: Int, private val pageSize: Int, private val type: Int) {
    suspend fun run(): Page<NoticeMsgPojo> {
        return AgsNet.service.getBulletinList(pageNo, pageSize, type)
    }
}
