/*
 * Holds a nullable value in genericValue while still satisfying the commons-lang Mutable
 * interface. That interface's getValue and setValue always throw UnsupportedOperationException, so
 * callers must use genericValue. Equality, hashing and text all follow genericValue.
 */
package com.alremex.common.utils

import org.apache.commons.lang3.mutable.Mutable

class MutableGeneric<T> : Mutable<T> {

        @Deprecated("Deprecated", ReplaceWith("Use getGenericValue"))
        override fun getValue(): T = throw UnsupportedOperationException("Use getGenericValue")

        @Deprecated("Deprecated", ReplaceWith("Use setGenericValue"))
        override fun setValue(value: T) {
            throw UnsupportedOperationException("Use setGenericValue")
        }

        var genericValue: T? = null

        /**
         * Equal only to another MutableGeneric with an equal value, regardless of type argument.
         */
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is MutableGeneric<*> -> genericValue == other.genericValue
                else -> false
            }
        }

        /**
         * A null value hashes to 0 through Kotlin's nullable hashCode.
         */
        override fun hashCode(): Int = genericValue.hashCode()

        override fun toString() = genericValue?.toString() ?: "null"
}
