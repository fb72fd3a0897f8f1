// Stand-in for ReActiveAndroid's TypeSerializer: converts a field type to a type SQLite can store.
package com.reactiveandroid.internal.serializer;

/**
 * Subclasses name both types as the superclass's type arguments; the column is stored as
 * SerializedType (a number, String or byte[]).
 */
public abstract class TypeSerializer<DeserializedType, SerializedType> {

    public abstract SerializedType serialize(DeserializedType data);

    public abstract DeserializedType deserialize(SerializedType data);
}
