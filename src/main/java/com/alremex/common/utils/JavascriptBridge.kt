/*
 * Runs a named function from a JavaScript source with the Rhino engine and returns chosen
 * properties of the object the function returns. The public execute reads the script from a raw
 * resource and passes it to the private one. The private execute evaluates the script, calls the
 * function with the caller's arguments plus a trailing debug flag, and copies the requested keys
 * into a map.
 */
package com.alremex.common.utils

import android.content.Context

import java.io.IOException

import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable

class JavascriptBridge {

    @Throws(IOException::class)
    fun execute(resourceId: Int, fuctionName: String, returnObjectKeys: Iterable<String>, context: Context, vararg params: Any?): Map<String, Any>? {
        val sourceCode = FileHelper().readRawFile(resourceId, context)
        return execute(sourceCode, fuctionName, returnObjectKeys, context, *params)
    }

    private fun execute(javaScriptCode: String, functionNameInJavaScriptCode: String, returnObjectKeys: Iterable<String>, context: Context, vararg params: Any?): Map<String, Any>? {
        // Every exit path, including the exceptions thrown below, passes through the finally
        // block, which pairs exit with this enter.
        val ctx = org.mozilla.javascript.Context.enter()
        // A level of -1 makes Rhino interpret the script instead of generating bytecode.
        ctx.optimizationLevel = -1

        try {
            // The script receives one extra last argument: two params arrive as three, and the
            // third is the isDebug() value.
            val runParams = arrayOfNulls<Any>(params.size + 1)
            System.arraycopy(params, 0, runParams, 0, params.size)
            runParams[runParams.size - 1] = AppUtils.getInstance(context).isDebug()

            val scope = ctx.initStandardObjects()
            // Evaluating the whole script first puts its top-level functions into scope, so the
            // lookup below can find them.
            ctx.evaluateString(scope, javaScriptCode, "JavaScript", 1, null)

            val fct = scope.get(functionNameInJavaScriptCode, scope)

            if (fct !is Function) {
                throw java.lang.IllegalArgumentException("No function $functionNameInJavaScriptCode found in supplied script")
            }

            val result = fct.call(ctx, scope, scope, runParams) ?: return null

            // A return value that is not an object makes this cast throw.
            return convert(result as Scriptable, returnObjectKeys)


        } finally {
            org.mozilla.javascript.Context.exit()
        }
    }

    /**
     * Keys the object lacks are left out of the map rather than mapped to null.
     */
    private fun convert(scope: Scriptable, keys: Iterable<String>): Map<String, Any> {
        val obj = HashMap<String, Any>()
        for (key in keys) {
            if (scope.has(key, scope)) {
                val v = scope.get(key, scope)
                obj[key] = v
            }
        }
        return obj
    }

}
