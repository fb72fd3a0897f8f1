/*
 * Lets the database store Gson JsonObject fields as JSON text: serialize writes the object with
 * Gson, and deserialize parses the string back, expecting a non-null JSON object.
 */
package com.alremex.common.utils.db

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.reactiveandroid.internal.serializer.TypeSerializer

class JsonSerializer: TypeSerializer<JsonObject, String>() {

	private val gson = Gson()

	override fun serialize(data: JsonObject?): String? {
		return gson.toJson(data)
	}

	override fun deserialize(data: String?): JsonObject? {
		val parser = JsonParser()
		val element: JsonElement = parser.parse(data!!)
		return element.asJsonObject
	}
}
