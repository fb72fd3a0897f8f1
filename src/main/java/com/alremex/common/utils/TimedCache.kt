package com.alremex.common.utils

/**
 * Remembers up to capacity items for the given number of seconds each; the oldest item is dropped
 * when the cache is full.
 */
class TimedCache<T>(private val capacity: Int, seconds: Int) {
    private val lifetimeMillis = seconds * 1000L
    private val entries = object : LinkedHashMap<T?, Long>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T?, Long>?): Boolean = size > capacity
    }

    @Synchronized
    fun put(item: T?) {
        // Re-inserted so that a repeated item moves to the newest end
        entries.remove(item)
        entries[item] = System.currentTimeMillis()
    }

    @Synchronized
    fun contains(item: T?): Boolean {
        val added = entries[item] ?: return false
        if (System.currentTimeMillis() - added > lifetimeMillis) {
            entries.remove(item)
            return false
        }
        return true
    }
}
