package app.functional

/**
 * Creates an instance of internal marker [Result.Failure] class to
 * represent the failure.
 */
internal fun failure(exception: Throwable): Any = Result.Failure(exception)

/**
 * Throws exception if the result is failure.
 */
internal fun Any?.throwOnFailure() {
    // Success values, including null, pass through unchanged.
    if (this is Result.Failure) throw exception
}
