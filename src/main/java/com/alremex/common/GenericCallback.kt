/*
 * A single-method callback that hands one result of type T to done, so a lambda can be passed.
 */
package com.alremex.common

fun interface GenericCallback<T> {
    fun done(result: T)
}
