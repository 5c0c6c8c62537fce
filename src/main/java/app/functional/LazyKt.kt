package app.functional

/**
 * Creates a new instance of the [Lazy] that uses the specified initialization function [initializer]
 * running in thread-safe manner.
 */
internal fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
