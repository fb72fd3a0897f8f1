// Stand-in for ReActiveAndroid's Model: a row of the table that its @Table class maps to.
package com.reactiveandroid;

public abstract class Model {

    protected Model() {
    }

    /** Inserts the row, or replaces it when the primary key is already set; returns the key. */
    public Long save() {
        return ReActiveAndroid.getTableInfo(getClass()).save(this);
    }

    public void delete() {
        ReActiveAndroid.getTableInfo(getClass()).delete(this);
    }
}
