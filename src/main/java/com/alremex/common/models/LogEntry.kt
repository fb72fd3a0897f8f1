package com.alremex.common.models

import com.reactiveandroid.annotation.Column
import com.reactiveandroid.annotation.PrimaryKey
import com.reactiveandroid.annotation.Table
import com.alremex.common.utils.db.AbstractModel
import com.alremex.common.utils.db.AppDatabase

/**
 * A log line kept in the local database until it is sent with a crash report.
 */
@Table(name = "LogEntry", database = AppDatabase::class)
class LogEntry : AbstractModel() {

    @PrimaryKey
    private var id: Long = 0

    @Column(name = "message")
    var message: String? = null

    override fun getId(): Long = id

    companion object {
        fun getAll(): List<LogEntry> = AbstractModel.getAll(LogEntry::class.java)

        fun deleteAll() = AbstractModel.deleteAll(LogEntry::class.java)
    }
}
