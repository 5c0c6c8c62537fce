/*
 * Gives each calling thread its own ThreadLocalRandom on every read.
 */
package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider: RandomSource() {

    override val random: Random
        get() = ThreadLocalRandom.current()
}
