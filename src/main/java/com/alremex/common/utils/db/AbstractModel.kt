/*
 * Base class for ReActiveAndroid models, plus static helpers that query, delete and batch-write
 * rows through the library's Select and Delete builders. Subclasses supply their id and carry a
 * @Table annotation, whose name is read lazily and then cached. runTransaction runs the given
 * queries in one transaction on AppDatabase, so either all of them are committed or, if one
 * throws, none are.
 */
package com.alremex.common.utils.db

import android.content.Context
import com.reactiveandroid.Model
import com.reactiveandroid.ReActiveAndroid
import com.reactiveandroid.annotation.Table
import com.reactiveandroid.query.Delete
import com.reactiveandroid.query.ExecutableQueryBase
import com.reactiveandroid.query.Select
import com.alremex.common.utils.logging.RemoteLogger

abstract class AbstractModel:Model {

	private var tableName:String? = null

	@Transient
	protected var logger:RemoteLogger? = null

	protected abstract fun getId():Long

	protected constructor(context: Context) : super() {
		logger = RemoteLogger.Instance.getLogger(context)
	}

	protected constructor() : super()

	private fun getTableName():String {
		if (tableName == null) {
			tableName = javaClass.getAnnotation(Table::class.java)!!.name
		}
		return tableName!!
	}

	companion object {

		fun <T:Model> getAll(type: Class<T>):List<T> {
			return Select.from(type).fetch()
		}

		fun <T:Model> deleteAll(type:Class<T>) {
			Delete.from(type).execute()
		}

		@Suppress("UNCHECKED_CAST")
		fun <T:AbstractModel> getById(cls: Class<out AbstractModel>, id:Long):T {
			return Select
					.from(cls)
					.where("id = ?", id)
					.fetchSingle() as T
		}

		@Suppress("UNCHECKED_CAST")
		fun <T:AbstractModel> get(cls: Class<out AbstractModel>, where:String, vararg parameters:Any):List<T> {
				return Select
						.from(cls)
						.where(where, *parameters)
						.fetch() as List<T>
		}

		fun runTransaction(vararg queryList:ExecutableQueryBase<*>) {
			val db = ReActiveAndroid.getDatabase(AppDatabase::class.java)

			db.beginTransaction()
			try {
				for (query in queryList) {
					query.execute()
				}

				// This is skipped when a query throws, so endTransaction in the finally block
				// rolls the whole batch back.
				db.writableDatabase.setTransactionSuccessful()
			} finally {
				db.endTransaction()
			}
		}
	}

}
