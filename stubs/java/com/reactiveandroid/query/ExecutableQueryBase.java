// Stand-in for ReActiveAndroid's ExecutableQueryBase: a query on a model's table that changes rows when executed.
package com.reactiveandroid.query;

import com.reactiveandroid.ReActiveAndroid;
import com.reactiveandroid.internal.database.TableInfo;

public abstract class ExecutableQueryBase<T> {

    protected final Class<T> table;

    protected ExecutableQueryBase(Class<T> table) {
        this.table = table;
    }

    protected TableInfo getTableInfo() {
        return ReActiveAndroid.getTableInfo(table);
    }

    public abstract void execute();
}
