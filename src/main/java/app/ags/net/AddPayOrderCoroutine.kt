/*
 * Creates a pay order through AgsNet.service and returns the resulting PayOrder.
 */
package app.ags.net

import com.ixdenix.ags.model.AddPayOrder
import com.ixdenix.ags.model.PayOrder

internal suspend fun addPayOrderCoroutine(order: AddPayOrder): PayOrder =
    AgsNet.service.createPayOrder(order)
