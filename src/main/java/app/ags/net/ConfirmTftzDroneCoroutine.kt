package app.ags.net

/**
 * id and token are forwarded as given; failures propagate to the caller.
 */
suspend fun confirmTftzDroneCoroutine(id: Long, token: String) {
    getService().confirmTftzDrone(id, token)
}
