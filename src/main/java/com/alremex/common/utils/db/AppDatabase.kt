/*
 * Sets up the app's ReActiveAndroid database on a background thread, registering LogEntry and
 * storing JsonObject fields through JsonSerializer. init reports null or the caught
 * RuntimeException to its callback. On success it then marks initialization complete and runs, on
 * that same background thread, any Runnables queued through runWhenComplete. The queue is guarded
 * by a lock on the object, and it is swapped out under the lock and run outside it, so queued work
 * cannot block further queueing.
 */
package com.alremex.common.utils.db

import android.content.Context
import bolts.Task
import com.reactiveandroid.ReActiveAndroid
import com.reactiveandroid.ReActiveConfig
import com.reactiveandroid.annotation.Database
import com.reactiveandroid.internal.database.DatabaseConfig
import com.alremex.common.models.LogEntry

@Database(name = "propertyforce", version = 19)
object AppDatabase {

	/**
	 * Null until something is queued, and reset to null once drained.
	 */
	private var whenComplete:MutableCollection<Runnable>? = null

	var isInitComplete = false
		private set

	internal val dbName = "propertyforce"

	fun init(context: Context, callback:(e:RuntimeException?)->Unit) {

		Task.callInBackground<Void> {
			try {
				val dbConfig = DatabaseConfig.Builder(AppDatabase::class.java)
					.addModelClasses(LogEntry::class.java)
					.disableMigrationsChecking()
					.addTypeSerializers(JsonSerializer::class.java)
					.build()

				val reActiveConfig = ReActiveConfig.Builder(context)
						.addDatabaseConfigs(dbConfig)
						.build()

				ReActiveAndroid.init(reActiveConfig)

				callback(null)

				isInitComplete = true

				val queued = synchronized(AppDatabase) {
					val list = whenComplete
					whenComplete = null
					list
				}
				if (queued != null) {
					for (runnable in queued) {
						runnable.run()
					}
				}

			} catch (e: IllegalStateException) {

				// drop the database file so the next start can recreate it
				context.deleteDatabase(dbName + ".db")

				// Passed to the callback once the file has been deleted.
				callback(e)
			} catch (e: RuntimeException) {
				callback(e)
			}
			null
		}
	}

	fun runWhenComplete(runnable: Runnable) {
		synchronized(AppDatabase) {
			if (whenComplete == null) {
				whenComplete = ArrayList()
			}
			whenComplete!!.add(runnable)
		}
	}
}
