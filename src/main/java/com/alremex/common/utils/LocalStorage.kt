/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every setter builds an
 * editor and calls apply, so the in-memory value changes at once while the disk write happens in
 * the background. Missing keys read back as 0, false, 0f or null depending on type. Null, or for
 * strings also empty, input to several setters removes the key instead of storing it.
 */
package com.alremex.common.utils

import android.content.Context
import android.content.SharedPreferences

import java.util.Date

class LocalStorage(app: Context) {
    private val prefs: SharedPreferences

    fun setBoolean(name: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(name, value)
        editor.apply()
    }

    /**
     * Null and "" are treated alike and remove the key. The return value tells whether the stored
     * string changed: old "a" with new "a" gives false, old null with new "" gives false, and old
     * "a" with new "" gives true.
     */
    fun setItem(name: String, value: String?): Boolean {
        val editor = prefs.edit()
        val oldValue = prefs.getString(name, null)
        var wasChange = true
        if (value == null || value.length == 0) {
            if (oldValue == null || oldValue.length == 0) {
                wasChange = false
            }
            editor.remove(name)
        } else {
            if (oldValue != null && oldValue == value) {
                wasChange = false
            }
            editor.putString(name, value)
        }
        editor.apply()
        return wasChange
    }

    fun setInt(name: String, value: Int?) {
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(name)
        } else {
            editor.putInt(name, value)
        }
        editor.apply()
    }

    fun setLong(name: String, value: Long) {
        val editor = prefs.edit()
        editor.putLong(name, value)
        editor.apply()
    }

    /**
     * The date is stored as epoch milliseconds; because getDate maps 0 to null, Date(0) reads back
     * as null.
     */
    fun setDate(name: String, value: Date?) {
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(name)
        } else {
            editor.putLong(name, value.time)
        }
        editor.apply()
    }

    fun setFloat(name: String, value: Float) {
        val editor = prefs.edit()
        editor.putFloat(name, value)
        editor.apply()
    }

    fun getDate(name: String): Date? {
        val v = prefs.getLong(name, 0L)
        return if (v == 0L) {
            null
        } else Date(v)
    }

    /**
     * Returns 0 for a missing key, so a stored 0 and an absent key look the same.
     */
    fun getInt(name: String): Int {
        return getInt(name, 0)
    }

    private fun getInt(name: String, defaultValue: Int): Int {
        return prefs.getInt(name, defaultValue)
    }

    fun getFloat(name: String): Float {
        return prefs.getFloat(name, 0f)
    }

    fun getLong(name: String): Long {
        return prefs.getLong(name, 0L)
    }

    fun getItem(name: String): String? {
        return getItem(name, null)
    }

    fun getItemOrEmpty(name: String): String {
        // A missing key gives the "" default here instead of null.
        return getItem(name, "")!!
    }

    private fun getItem(name: String, defaultValue: String?): String? {
        return prefs.getString(name, defaultValue)
    }

    fun getBoolean(name: String): Boolean {
        var value = false
        try {
            value = prefs.getBoolean(name, false)
        } catch (exc: ClassCastException) {
            // the value is stored as a string; convert and store it as a boolean
            val strValue = prefs.getString(name, null)
            if (strValue != null) {
                // toBoolean gives true only for "true" in any letter case; any other string
                // becomes false and is written back as false.
                value = strValue.toBoolean()
                setBoolean(name, value)
            }
        }
        return value
    }

    fun removeItem(name: String) {
        removeItem(name, true)
    }

    /**
     * When apply is false the edit is never committed; the public removeItem always passes true.
     */
    private fun removeItem(name: String, apply: Boolean) {
        val editor = prefs.edit()
        editor.remove(name)
        if (apply) {
            editor.apply()
        }
    }

    /**
     * Removes every key in this preferences file, including keys not written through this class.
     */
    fun clear() {
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Opens the file named by TITLE_STORAGE_KEY in private mode, so every instance reads and
     * writes the same stored values.
     */
    init {
        prefs = app.getSharedPreferences(TITLE_STORAGE_KEY, Context.MODE_PRIVATE)
    }

    companion object {
        val TITLE_STORAGE_KEY = "TitleForce2_storage"
    }
}
