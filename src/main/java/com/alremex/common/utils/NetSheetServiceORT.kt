/*
 * On a successful response, turns the body into a Gson tree and replaces the first object-valued
 * footer disclaimer with its "$t" primitive. It then parses the tree back into a NetSheetResponse
 * for callback. Unsuccessful responses become a WebServiceException carrying the HTTP code and the
 * error-body text. Any exception while reading that body is passed to failure instead.
 */
package com.alremex.common.utils

import android.content.Context
import com.google.gson.Gson
import com.alremex.common.WebServiceException
import com.alremex.common.models.NetSheetResponse
import retrofit2.Response

class NetSheetServiceORT(context: Context) : AbstractNetSheetService(context) {
    override fun respond(response: Response<NetSheetResponse>, callback: (data: NetSheetResponse) -> Unit, failure: (error: Throwable) -> Unit) {
        if (response.isSuccessful) {
            // For ORT the footer.disclaimer array holds an object with a "$t" text field:
            // "disclaimer": [
            //   {
            //       "$t": "..."
            //   }
            // ]
            // Replace that object with its plain string so the disclaimer is a simple string.
            val gson = Gson()
            val tree = gson.toJsonTree(response.body())
            // A missing footer or disclaimer, or a non-array disclaimer, makes these calls throw,
            // and that exception is not caught in this branch.
            val footer = tree.asJsonObject.get("footer")
            val disclaimers = footer.asJsonObject.get("disclaimer")
            val jsonArrayDisclaimers = disclaimers.asJsonArray
            for (i in 0 until jsonArrayDisclaimers.size()) {
                val disclaimer = jsonArrayDisclaimers.get(i)
                if (disclaimer.isJsonObject) {
                    val actual = disclaimer.asJsonObject.get("\$t")
                    jsonArrayDisclaimers.set(i, actual.asJsonPrimitive)
                    // Only the first object entry is replaced; later object entries stay as
                    // objects.
                    break
                }
            }

            callback.invoke(gson.fromJson(tree, NetSheetResponse::class.java))
        }
        else {
            try {
                val code = response.code()
                // A null error body makes !! throw, which the catch below hands to failure.
                val errorMessage = response.errorBody()!!.string()

                failure.invoke(WebServiceException(code, errorMessage))
            }
            catch (t: Exception) {
                failure.invoke(t)
            }
        }
    }
}
