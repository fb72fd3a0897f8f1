/*
 * Maps a Parse "State" row and loads its counties on demand, filtering them by which app is
 * running. Counties are cached per instance, fetched either by blocking or in the background, and
 * each County is linked back to this state. The companion object caches the active states in one
 * shared list. Equality, hashing and ordering all depend only on name.
 */
package com.alremex.common.models

import android.content.Context
import android.util.Log
import com.parse.FindCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.alremex.common.Resource
import com.alremex.propertyforcecore.R
import java.io.Serializable
import java.util.Locale

@ParseClassName("State")
class State : ParseObject(), Serializable, Comparable<State> {
	var name: String?
		get() = getString("name")
		set(newName) = put("name", newName ?: "")
	val abbreviation: String?
		get() = getString("abbreviation")
	/**
	 * Stays null until the first successful load and is never refetched after that.
	 */
	private var Counties: List<County>? = null

	/**
	 * Runs the query on the calling thread and propagates any ParseException.
	 */
	@Throws(ParseException::class)
	fun getCounties(context: Context): List<County>? {
		if (Counties == null) {
			Counties = getCountyParseQuery(context).find()
			populateStateInCounties()
		}
		return Counties
	}

	/**
	 * A cached list is passed to success right away. After a failure the cache stays null, so the
	 * next call queries again.
	 */
	fun getCounties(context: Context, success: (List<County>) -> Unit, failure: (Throwable) -> Unit) {
		if (Counties == null) {
			getCountyParseQuery(context).findInBackground(object : FindCallback<County> {
				// Here e is the result list and parseException is the error.
				override fun done(e: MutableList<County>?, parseException: ParseException?) {
					if (parseException == null) {
						Counties = e
						populateStateInCounties()
						success(e!!)
					} else {
						failure(parseException)
					}
				}
			})
		} else {
			success(Counties!!)
		}
	}

	private fun populateStateInCounties() {
		for (c in Counties!!) {
			c.setState(this)
		}
	}

	private fun getCountyParseQuery(context: Context): ParseQuery<County> {
		// objectId is null until the object has been saved or fetched, and the query needs it to
		// match counties by state.
		check(objectId != null) { "Fetch state before getting counties" }
		val query = ParseQuery<County>("County")
		query.whereEqualTo("state", this)
		// Some apps restrict which counties are offered
		val appName = Resource.getString(context, R.string.parse_app_name)
		// The lowercased app name decides the filter: the ORT key keeps only counties flagged for
		// ORT escrow calculation, and the landmark key keeps only Maricopa.
		if (appName.lowercase(Locale.getDefault()) == context.getString(R.string.ort_app_key)) {
			query.whereEqualTo("hasOrtEscrowCalculation", true)
		}
		else if (appName.lowercase(Locale.getDefault()) == context.getString(R.string.landmark_app_key)) {
			query.whereEqualTo("name", "Maricopa")
		}
		query.orderByAscending("name")
		return query
	}

	fun homeownerExemption(): Boolean {
		return abbreviation == "HI"
	}

	/**
	 * Throws if either name is null. The comparison is case-sensitive, so "Zeta" sorts before
	 * "alpha".
	 */
	override operator fun compareTo(other: State): Int {
		if (name == null) {
			throw NullPointerException()
		}
		if (other.name == null) {
			throw NullPointerException()
		}
		return name!!.compareTo(other.name!!)
	}

	override fun toString(): String {
		return name ?: ""
	}

	override fun hashCode(): Int {
		return if (name == null) {
			0
		} else {
			name.hashCode()
		}
	}

	/**
	 * Two states with null names count as equal, which agrees with hashCode returning 0 for both.
	 */
	override fun equals(other: Any?): Boolean {
		if (other !is State) {
			return false
		}
		return if (name == null) {
			other.name == null
		} else name.equals(other.name, ignoreCase = false)
	}

	companion object {
		const val TABLE_NAME = "State"

		/**
		 * Shared by all callers. The landmark path never fills it, so that path queries on every
		 * call.
		 */
		var stateList: List<State>? = null

		fun getStates(context: Context, callback: (List<State>) -> Unit, failure: (Throwable) -> Unit) {
			if (stateList != null) {
				callback(stateList!!)
				return
			}
			if (Resource.getString(context, R.string.parse_app_name).lowercase(Locale.getDefault()) == context.getString(R.string.landmark_app_key)) {
				getByAbbreviation("AZ", callback, failure)
				return
			}
			val query = ParseQuery.getQuery(State::class.java)
			query.orderByAscending("name")
			query.whereEqualTo("active", true)
			query.findInBackground(object : FindCallback<State> {
				override fun done(objects: MutableList<State>?, e: ParseException?) {
					if (e == null) {
						var ce: ParseException
						// Counties load with a blocking call per state. A failure is reported but
						// the loop keeps going, so failure can fire several times before callback.
						for (st in objects!!) {
							try {
								st.getCounties(context)
							} catch (county: ParseException) {
								ce = county
								Log.e(TABLE_NAME, "Error fetching county", ce)
								failure(ce)
							}
						}
						stateList = objects
						callback(objects)
						Log.d(TABLE_NAME, "Successfully retrieved states")
					} else {
						Log.e(TABLE_NAME, "Error fetching states", e)
						failure(e)
					}
				}
			})
		}

		private fun getByAbbreviation(abbreviation: String, callback: (List<State>) -> Unit, error: (Throwable) -> Unit) {
			val query = ParseQuery.getQuery(State::class.java)
			query.whereEqualTo("abbreviation", abbreviation)
			// Returns at most one state, wrapped in a list that may be empty.
			query.limit = 1
			query.findInBackground(object : FindCallback<State> {
				override fun done(objects: MutableList<State>?, e: ParseException?) {
					if (e == null) {
						callback(objects!!)
					}
					else {
						error(e)
					}
				}
			})
		}
	}
}
