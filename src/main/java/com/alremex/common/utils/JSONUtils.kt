/*
 * Converts between Gson trees and org.json values, compares and copies Gson elements, and stores
 * Gson arrays in an Android Parcel through Parceler. Conversions go one level deep: objects moving
 * from org.json to Gson may hold only strings, numbers and booleans, while objects moving the
 * other way are rebuilt from their JSON text. equal and equalObjects call each other to compare
 * nested trees. JsonArrayParcelConverter writes each element as JSON text so that fromParcel can
 * parse the elements back in the same order.
 */
package com.alremex.common.utils

import android.os.Parcel

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.parceler.ParcelConverter

object JSONUtils {

    /**
     * Scans the array in order and stops at the first slot that equals target; an empty array
     * gives false.
     */
    fun contains(array: JSONArray, target: Any): Boolean {
        val n = array.length()
        var i = 0
        while (i < n) {
            if (target == array.opt(i)) {
                return true
            }
            i++
        }
        return false
    }

    @JvmStatic
    fun fromString(json: String): JsonObject {
        return JsonParser().parse(json).asJsonObject
    }

    @JvmStatic
    fun tryGet(json: JsonObject, vararg keys: String): String? {
        var value: String? = null
        for (n in keys) {
            val element = json.get(n)
            if (element != null && element.isJsonPrimitive) {
                value = element.asString
                if (value != null && value.length > 0) {
                    return value
                }
            }
        }
        return value
    }

    @JvmStatic
    fun remove(array: JsonArray, field: String) {
        for (e in array) {
            if (e.asJsonObject.has(field)) {
                e.asJsonObject.remove(field)
            }
        }
    }


    @JvmStatic
    fun equal(a: JsonElement, b: JsonElement): Boolean {
        if (a.isJsonNull) {
            if (!b.isJsonNull) {
                return false
            }
        } else if (a.isJsonObject) {
            if (!b.isJsonObject) {
                return false
            }
            if (!equalObjects(a.asJsonObject, b.asJsonObject)) {
                return false
            }
        } else if (a.isJsonPrimitive) {
            if (!b.isJsonPrimitive) {
                return false
            }
            if (a.asJsonPrimitive != b.asJsonPrimitive) {
                return false
            }
        } else {
            if (!b.isJsonArray) {
                return false
            }
            val l0 = a.asJsonArray
            val l1 = b.asJsonArray
            if (l0.size() != l1.size()) {
                return false
            }
            for (i in 0 until l0.size()) {
                val v0 = l0.get(i)
                val v1 = l1.get(i)
                if (!equal(v0, v1)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Key order is ignored: equal sizes plus every key of a being found in b with an equal value
     * means both objects hold the same keys.
     */
    private fun equalObjects(a: JsonObject?, b: JsonObject?): Boolean {
        if (a == null && b == null) {
            return true
        }
        if (a == null || b == null) {
            return false
        }
        if (a.size() != b.size()) {
            return false
        }

        for ((key, value) in a.entrySet()) {
            if (!b.has(key)) {
                return false
            }
            val otherValue = b.get(key)
            if (!equal(value, otherValue)) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun deepCopy(e: JsonElement?): JsonElement? {
        if (e == null) {
            return null
        }
        return JsonParser().parse(e.toString())
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun convert(json: JsonArray, forParse: Boolean): JSONArray {
        val array = JSONArray()
        for (e in json) {
            if (forParse) {
                if (e.isJsonObject) {
                    e.asJsonObject.remove("__type")
                }
            }
            array.put(convert(e))
        }
        return array
    }

    @JvmStatic
    fun convert(array: JSONArray?): JsonArray? {
        if (array == null) {
            return null
        }
        val json = JsonArray()
        var n = 0
        val len = array.length()
        while (n < len) {
            val o = array.optJSONObject(n)
            if (o == null) {
                json.add(JsonNull.INSTANCE)
            } else {
                json.add(convert(o))
            }
            n++
        }
        return json
    }

    private fun convert(o: JsonElement): JSONObject? {
        return if (o.isJsonObject) {
            JSONObject(o.asJsonObject.toString())
        } else null
    }

    /**
     * Accepts only string, number and boolean values; a nested object, an array or JSONObject.NULL
     * throws IllegalStateException.
     */
    private fun convert(obj: JSONObject): JsonObject {
        val o = JsonObject()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val value = obj.opt(k)
            when (value) {
                is String -> o.addProperty(k, value)
                is Number -> o.addProperty(k, value)
                is Boolean -> o.addProperty(k, value)
                else -> throw IllegalStateException("Unsupported JSON data type " + value!!.javaClass.name)
            }
        }
        return o
    }

    @JvmStatic
    fun toList(jsonArray: JsonArray): List<JsonObject> {
        val list = ArrayList<JsonObject>()
        for (elem in jsonArray) {
            if (elem is JsonObject) {
                list.add(elem.asJsonObject)
            } else if (!elem.isJsonNull) {
                throw IllegalStateException("JsonArray contains " + elem.javaClass.name)
            }
        }
        return list
    }

    class JsonArrayParcelConverter : ParcelConverter<JsonArray> {
        /**
         * A null array writes a count of 0, so it reads back as an empty array rather than as
         * null.
         */
        override fun toParcel(`object`: JsonArray?, parcel: Parcel) {
            if (`object` == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(`object`.size())
                for (e in `object`) {
                    parcel.writeString(e.toString())
                }
            }
        }

        override fun fromParcel(parcel: Parcel): JsonArray {
            val array = JsonArray()
            // Reads the count first and then that many strings, in the same order toParcel wrote
            // them; a count of zero or less gives an empty array.
            val size = parcel.readInt()
            if (size > 0) {
                for (n in 0 until size) {
                    // each element was written as its JSON text
                    val s = parcel.readString()
                    array.add(if (s == null) JsonNull.INSTANCE else JsonParser().parse(s))
                }
            }
            return array
        }
    }
}
