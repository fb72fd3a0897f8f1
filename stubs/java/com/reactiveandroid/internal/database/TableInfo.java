// Stand-in for ReActiveAndroid's table mapping: a model class's table, columns and row conversion, read by reflection.
package com.reactiveandroid.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.reactiveandroid.internal.serializer.TypeSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Columns are the @Column fields of the class and its superclasses; the @PrimaryKey field (long or
 * int) is an INTEGER PRIMARY KEY AUTOINCREMENT. Field types SQLite cannot store go through the
 * database's type serializers.
 */
public final class TableInfo {

    private final Class<?> modelClass;
    private final String tableName;
    private final Constructor<?> constructor;
    private final Field primaryKey;
    private final String primaryKeyName;
    private final List<ColumnInfo> columns = new ArrayList<>();
    private DatabaseHolder holder;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public TableInfo(Class<?> modelClass, DatabaseConfig config) {
        if (!Model.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException(modelClass.getName() + " does not extend Model");
        }
        Table table = modelClass.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(modelClass.getName() + " has no @Table annotation");
        }
        if (table.database() != Object.class && table.database() != config.getDatabaseClass()) {
            throw new IllegalArgumentException(modelClass.getName() + " belongs to " + table.database().getName());
        }
        this.modelClass = modelClass;
        this.tableName = table.name().isEmpty() ? modelClass.getSimpleName() : table.name();

        List<TypeSerializer> serializers = new ArrayList<>();
        for (Class<? extends TypeSerializer<?, ?>> serializerClass : config.getTypeSerializers()) {
            try {
                Constructor<? extends TypeSerializer<?, ?>> c = serializerClass.getDeclaredConstructor();
                c.setAccessible(true);
                serializers.add(c.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + serializerClass.getName(), e);
            }
        }

        Field key = null;
        String keyName = null;
        for (Class<?> c = modelClass; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                PrimaryKey pk = field.getAnnotation(PrimaryKey.class);
                Column column = field.getAnnotation(Column.class);
                if (pk != null) {
                    Class<?> type = field.getType();
                    if (type != long.class && type != Long.class && type != int.class && type != Integer.class) {
                        throw new IllegalArgumentException("Primary key " + field + " must be long or int");
                    }
                    field.setAccessible(true);
                    key = field;
                    keyName = pk.name();
                } else if (column != null) {
                    field.setAccessible(true);
                    String name = column.name().isEmpty() ? field.getName() : column.name();
                    columns.add(new ColumnInfo(name, field, findSerializer(serializers, field)));
                }
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(modelClass.getName() + " has no @PrimaryKey field");
        }
        this.primaryKey = key;
        this.primaryKeyName = keyName;

        try {
            constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(modelClass.getName() + " needs a constructor without arguments", e);
        }
    }

    @SuppressWarnings("rawtypes")
    private static TypeSerializer findSerializer(List<TypeSerializer> serializers, Field field) {
        Class<?> type = field.getType();
        if (sqlType(type) != null) {
            return null;
        }
        for (TypeSerializer serializer : serializers) {
            Class<?>[] types = serializerTypes(serializer.getClass());
            if (types[0].isAssignableFrom(type)) {
                if (sqlType(types[1]) == null) {
                    throw new IllegalArgumentException(serializer.getClass().getName()
                            + " serializes to " + types[1].getName() + ", which SQLite cannot store");
                }
                return serializer;
            }
        }
        throw new IllegalArgumentException("No type serializer for " + type.getName() + " of " + field);
    }

    /** The deserialized and serialized classes named by the serializer's superclass. */
    private static Class<?>[] serializerTypes(Class<?> serializerClass) {
        for (Class<?> c = serializerClass; c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == TypeSerializer.class) {
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                return new Class<?>[] {rawClass(args[0]), rawClass(args[1])};
            }
        }
        throw new IllegalArgumentException(serializerClass.getName() + " does not name its types");
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        throw new IllegalArgumentException("Type " + type + " is not a class");
    }

    /** The SQLite type for a Java type, or null when it needs a serializer. */
    private static String sqlType(Class<?> type) {
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || Date.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    void attach(DatabaseHolder holder) {
        this.holder = holder;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    /** The table name quoted for SQL. */
    public String getQuotedName() {
        return quote(tableName);
    }

    public SQLiteDatabase getDatabase() {
        if (holder == null) {
            throw new IllegalStateException("Table " + tableName + " is not attached to an open database");
        }
        return holder.getWritableDatabase();
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(primaryKeyName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo column : columns) {
            sql.append(", ").append(quote(column.name)).append(' ').append(column.sqlType());
        }
        return sql.append(')').toString();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public Long save(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (ColumnInfo column : columns) {
                putValue(values, column.name, column.toStored(column.field.get(model)));
            }
            Number id = (Number) primaryKey.get(model);
            SQLiteDatabase db = getDatabase();
            if (id != null && id.longValue() != 0) {
                values.put(primaryKeyName, id.longValue());
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return id.longValue();
            }
            long rowId = db.insertOrThrow(tableName, null, values);
            setKey(model, rowId);
            return rowId;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Model model) {
        try {
            Number id = (Number) primaryKey.get(model);
            if (id != null) {
                getDatabase().delete(tableName, quote(primaryKeyName) + " = ?", new String[] {id.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setKey(Model model, long id) throws IllegalAccessException {
        Class<?> type = primaryKey.getType();
        if (type == int.class || type == Integer.class) {
            primaryKey.set(model, (int) id);
        } else {
            primaryKey.set(model, id);
        }
    }

    private static void putValue(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else if (value instanceof Date) {
            values.put(name, ((Date) value).getTime());
        } else if (value instanceof Enum) {
            values.put(name, ((Enum<?>) value).name());
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else {
            values.put(name, value.toString());
        }
    }

    /** A query argument as the text SQLite compares with the column (booleans 1/0, dates in ms). */
    public static String toSqlArgument(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    /** Builds a model from the cursor's current row. */
    public Model load(Cursor cursor) {
        try {
            Model model = (Model) constructor.newInstance();
            int keyIndex = cursor.getColumnIndex(primaryKeyName);
            if (keyIndex >= 0 && !cursor.isNull(keyIndex)) {
                setKey(model, cursor.getLong(keyIndex));
            }
            for (ColumnInfo column : columns) {
                int index = cursor.getColumnIndex(column.name);
                if (index < 0) {
                    continue;
                }
                Object stored = cursor.isNull(index) ? null : read(cursor, index, column.storedType());
                if (stored != null || !column.field.getType().isPrimitive()) {
                    column.field.set(model, column.fromStored(stored));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + modelClass.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (Date.class.isAssignableFrom(type)) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }

    private static final class ColumnInfo {
        final String name;
        final Field field;
        @SuppressWarnings("rawtypes")
        final TypeSerializer serializer;
        final Class<?> serializedType;

        @SuppressWarnings("rawtypes")
        ColumnInfo(String name, Field field, TypeSerializer serializer) {
            this.name = name;
            this.field = field;
            this.serializer = serializer;
            this.serializedType = serializer == null ? null : serializerTypes(serializer.getClass())[1];
        }

        Class<?> storedType() {
            return serializer == null ? field.getType() : serializedType;
        }

        String sqlType() {
            return TableInfo.sqlType(storedType());
        }

        @SuppressWarnings("unchecked")
        Object toStored(Object value) {
            return serializer == null || value == null ? value : serializer.serialize(value);
        }

        @SuppressWarnings("unchecked")
        Object fromStored(Object stored) {
            return serializer == null || stored == null ? stored : serializer.deserialize(stored);
        }
    }
}
