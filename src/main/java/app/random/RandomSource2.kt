/*
 * Defines a source of random ints. Its companion object is itself a source that forwards each
 * nextInt call to a default created once by SuppressionReporter.defaultProvider.
 */
package app.random

import app.platform.SuppressionReporter
import java.io.Serializable

/**
 * Represents a source of random numbers
 */
abstract class RandomSource2 {
    abstract fun nextInt(): Int

    companion object : RandomSource2(), Serializable {
        private val defaultSource: RandomSource2 = SuppressionReporter.defaultProvider.createDefaultSource()

        override fun nextInt() = defaultSource.nextInt()
    }
}
