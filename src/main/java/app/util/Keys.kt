package app.util

/** Values of the named link values a router reports. */
object Keys {
    /** The pass-through router: no controller protocol answered. */
    const val DEFAULT = "default"
}
