package app.ags.net

/**
 * tftzId and droneId are forwarded as given; failures propagate to the caller.
 */
suspend fun confirmTftzDroneCoroutine(tftzId: Long, droneId: String) {
    getService().confirmTftzDrone(tftzId, droneId)
}
