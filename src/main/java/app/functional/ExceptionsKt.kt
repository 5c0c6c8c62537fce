/*
 * Records exception as suppressed on cause unless both are the same instance.
 */
package app.functional

import app.platform.SuppressionReporter

internal fun addSuppressed(cause: Throwable, exception: Throwable) {
    if (cause !== exception) {
        SuppressionReporter.implementation.addSuppressed(cause, exception)
    }
}
