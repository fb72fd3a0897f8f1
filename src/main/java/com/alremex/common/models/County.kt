/*
 * Wraps a Parse County row and decides whether escrow services or an escrow office are offered,
 * based on the state name, the region column and the ORT flag. The no-argument checks need the
 * State already cached and throw otherwise. The callback overloads first load the State through
 * getState, which fetches the linked object once and then reuses it. setKnownState lets other code
 * fill the cache and skip the fetch.
 */
package com.alremex.common.models

import com.parse.GetCallback
import com.parse.ParseClassName
import com.parse.ParseObject
import java.io.Serializable

@ParseClassName(County.TABLE_NAME)
class County : ParseObject(), Serializable {
    /**
     * Cached linked State; it stays null until getState succeeds or setKnownState is called.
     */
    private var state: State? = null

    var name: String?
        get() = getString("name")
        set(name) = put("name", name ?: "")

    private val isOrtFeesEnabled: Boolean
        get() = getBoolean("hasOrtEscrowCalculation")

    private val region: String?
        get() = getString("region")

    fun isEscrowServicesAvailable(): Boolean {
        if (state == null) {
            throw IllegalStateException("Must retrieve state first")
        }
        return state!!.name == "California" && region == "S" && isOrtFeesEnabled
    }

    fun isEscrowOfficeAvailable(): Boolean {
        if (state == null) {
            throw IllegalStateException("Must retrieve state first")
        }
        // Because && binds tighter than ||, every Washington county returns true whatever its
        // region or ORT flag.
        return state!!.name == "Washington" || state!!.name == "California" && region == "N" && isOrtFeesEnabled
    }

    /**
     * The cached State is passed straight to success; otherwise the state pointer is fetched in
     * the background and cached only when the fetch has no error.
     */
    private fun getState(success: (State) -> Unit, failure: (Throwable) -> Unit) {
        if (state == null) {
            val pending = getParseObject("state") as State?
            pending!!.fetchIfNeededInBackground(GetCallback<ParseObject> { `object`, e ->
                if (e == null) {
                    state = pending
                    success(pending)
                } else {
                    failure(e)
                }
            })
        } else {
            success(state!!)
        }
    }

    @JvmName("setKnownState")
    internal fun setState(st: State) {
        state = st
    }

    fun isEscrowServicesAvailable(callback: (Boolean) -> Unit, failure: (Throwable) -> Unit) {
        getState({ state -> callback(isEscrowServicesAvailable()) }, failure)
    }

    fun isEscrowOfficeAvailable(success: (Boolean) -> Unit, failure: (Throwable) -> Unit) {
        getState( { state -> success(isEscrowOfficeAvailable())}, failure)
    }

    companion object {
        const val TABLE_NAME = "County"
    }
}
