// Stand-in for ReActiveAndroid's Select query: loads model rows, with the where values bound as parameters.
package com.reactiveandroid.query;

import android.database.Cursor;

import com.reactiveandroid.Model;
import com.reactiveandroid.ReActiveAndroid;
import com.reactiveandroid.internal.database.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Select {

    private Select() {
    }

    public static <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, null, new ArrayList<>());
    }

    public static final class From<T extends Model> {
        private final Class<T> table;
        private final String where;
        private final List<Object> arguments;

        private From(Class<T> table, String where, List<Object> arguments) {
            this.table = table;
            this.where = where;
            this.arguments = arguments;
        }

        /** Adds a condition with "?" for each argument; several conditions must all hold. */
        public From<T> where(String condition, Object... args) {
            List<Object> all = new ArrayList<>(arguments);
            all.addAll(Arrays.asList(args));
            String combined = where == null ? "(" + condition + ")" : where + " AND (" + condition + ")";
            return new From<>(table, combined, all);
        }

        public List<T> fetch() {
            return query(null);
        }

        /** The first matching row, or null. */
        public T fetchSingle() {
            List<T> rows = query("1");
            return rows.isEmpty() ? null : rows.get(0);
        }

        private List<T> query(String limit) {
            TableInfo info = ReActiveAndroid.getTableInfo(table);
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(info.getQuotedName());
            if (where != null) {
                sql.append(" WHERE ").append(where);
            }
            if (limit != null) {
                sql.append(" LIMIT ").append(limit);
            }
            String[] args = new String[arguments.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = TableInfo.toSqlArgument(arguments.get(i));
            }
            List<T> rows = new ArrayList<>();
            try (Cursor cursor = info.getDatabase().rawQuery(sql.toString(), args)) {
                while (cursor.moveToNext()) {
                    rows.add(table.cast(info.load(cursor)));
                }
            }
            return rows;
        }
    }
}
