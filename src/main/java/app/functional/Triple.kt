/*
 * Immutable serializable holder of three values, compared and hashed by all three.
 */
package app.functional

import java.io.Serializable

/**
 * Represents a triad of values
 */
data class Triple<out A, out B, out C>(
    public val first: A,
    public val second: B,
    public val third: C
) : Serializable {
    override fun toString(): String = "($first, $second, $third)"
}
