package app.functional

import java.io.Serializable

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
class Result<out T> : Serializable {
    /**
     * A success is the raw value itself; only a failure is wrapped, in Failure.
     */
    companion object {
        @JvmStatic fun <T> success(value: Any?): Any? = value
        @JvmStatic fun isFailure(value: Any?): Boolean = value is Failure
        @JvmStatic fun exceptionOrNull(value: Any?): Throwable? = if (value is Failure) value.exception else null
        /**
         * Null and any non-Failure value count as success.
         */
        @JvmStatic fun isSuccess(value: Any?): Boolean = value !is Failure
    }

    class Failure(@JvmField public val exception: Throwable) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(otherValue: Any?): Boolean = otherValue is Failure && exception == otherValue.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
