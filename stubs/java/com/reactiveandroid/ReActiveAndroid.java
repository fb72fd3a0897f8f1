// Stand-in for ReActiveAndroid: opens the configured SQLite databases and maps model classes to their tables.
package com.reactiveandroid;

import com.reactiveandroid.internal.database.DatabaseConfig;
import com.reactiveandroid.internal.database.DatabaseHolder;
import com.reactiveandroid.internal.database.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReActiveAndroid {

    private static final Map<Class<?>, DatabaseHolder> databases = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();

    private ReActiveAndroid() {
    }

    /**
     * Reads each database's model classes, then opens it, creating or upgrading its tables. An
     * upgrade without migrations throws IllegalStateException unless migration checking is off.
     */
    public static synchronized void init(ReActiveConfig config) {
        for (DatabaseConfig databaseConfig : config.databaseConfigs) {
            List<TableInfo> infos = new ArrayList<>();
            for (Class<?> modelClass : databaseConfig.getModelClasses()) {
                infos.add(new TableInfo(modelClass, databaseConfig));
            }
            DatabaseHolder holder = new DatabaseHolder(config.context, databaseConfig, infos);
            holder.getWritableDatabase();
            databases.put(databaseConfig.getDatabaseClass(), holder);
            for (TableInfo info : infos) {
                tables.put(info.getModelClass(), info);
            }
        }
    }

    public static DatabaseHolder getDatabase(Class<?> databaseClass) {
        DatabaseHolder holder = databases.get(databaseClass);
        if (holder == null) {
            throw new IllegalStateException("Database " + databaseClass.getName() + " is not initialized");
        }
        return holder;
    }

    public static TableInfo getTableInfo(Class<?> modelClass) {
        TableInfo info = tables.get(modelClass);
        if (info == null) {
            throw new IllegalStateException("Model " + modelClass.getName() + " is not in an initialized database");
        }
        return info;
    }
}
