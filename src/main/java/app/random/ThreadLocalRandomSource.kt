/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    private val storage = RandomStorage()

    override fun getRandom(): Random = storage.get()

    private class RandomStorage : ThreadLocal<Random>() {
        override fun initialValue() = Random()
    }
}
