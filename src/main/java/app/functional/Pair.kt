package app.functional

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 */
data class Pair<out A, out B>(public val first: A, public val second: B) : Serializable {
    /**
     * Prints as (first, second), without field names.
     */
    override fun toString(): String = "($first, $second)"
}
