// Stand-in for ReActiveAndroid's Delete query.
package com.reactiveandroid.query;

import com.reactiveandroid.Model;

public final class Delete {

    private Delete() {
    }

    public static <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }

    /** Deletes every row of the table. */
    public static final class From<T extends Model> extends ExecutableQueryBase<T> {

        From(Class<T> table) {
            super(table);
        }

        @Override
        public void execute() {
            getTableInfo().getDatabase().execSQL("DELETE FROM " + getTableInfo().getQuotedName());
        }
    }
}
