/*
 * Forwards the AddTftz value to the service's addTftz call; nothing is returned.
 */
package app.ags.net

import com.ixdenix.ags.model.AddTftz

suspend fun addTftzCoroutine(tftz: AddTftz) {
    AgsNet.service.addTftz(tftz)
}
