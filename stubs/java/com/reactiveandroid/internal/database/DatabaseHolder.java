// Stand-in for ReActiveAndroid's open database: a SQLiteOpenHelper that creates the model tables.
package com.reactiveandroid.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseHolder {

    private final SQLiteOpenHelper helper;

    public DatabaseHolder(Context context, final DatabaseConfig config, List<TableInfo> tables) {
        final List<TableInfo> tableList = new ArrayList<>(tables);
        for (TableInfo table : tableList) {
            table.attach(this);
        }
        helper = new SQLiteOpenHelper(context, config.getName() + ".db", null, config.getVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, tableList);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (config.isMigrationsChecking()) {
                    throw new IllegalStateException("No migration for database " + config.getName()
                            + " from version " + oldVersion + " to " + newVersion);
                }
                createTables(db, tableList);
            }
        };
    }

    private static void createTables(SQLiteDatabase db, List<TableInfo> tables) {
        for (TableInfo table : tables) {
            db.execSQL(table.getCreateSql());
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
