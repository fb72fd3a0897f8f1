// Stand-in for ReActiveAndroid's DatabaseConfig: a @Database class with its models and type serializers.
package com.reactiveandroid.internal.database;

import com.reactiveandroid.annotation.Database;
import com.reactiveandroid.internal.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DatabaseConfig {

    private final Class<?> databaseClass;
    private final String name;
    private final int version;
    private final List<Class<?>> modelClasses;
    private final List<Class<? extends TypeSerializer<?, ?>>> typeSerializers;
    private final boolean migrationsChecking;

    private DatabaseConfig(Builder builder) {
        Database database = builder.databaseClass.getAnnotation(Database.class);
        if (database == null) {
            throw new IllegalArgumentException(builder.databaseClass.getName() + " has no @Database annotation");
        }
        this.databaseClass = builder.databaseClass;
        this.name = database.name();
        this.version = database.version();
        this.modelClasses = Collections.unmodifiableList(new ArrayList<>(builder.modelClasses));
        this.typeSerializers = Collections.unmodifiableList(new ArrayList<>(builder.typeSerializers));
        this.migrationsChecking = builder.migrationsChecking;
    }

    public Class<?> getDatabaseClass() {
        return databaseClass;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public List<Class<?>> getModelClasses() {
        return modelClasses;
    }

    public List<Class<? extends TypeSerializer<?, ?>>> getTypeSerializers() {
        return typeSerializers;
    }

    public boolean isMigrationsChecking() {
        return migrationsChecking;
    }

    public static final class Builder {
        private final Class<?> databaseClass;
        private final List<Class<?>> modelClasses = new ArrayList<>();
        private final List<Class<? extends TypeSerializer<?, ?>>> typeSerializers = new ArrayList<>();
        private boolean migrationsChecking = true;

        public Builder(Class<?> databaseClass) {
            this.databaseClass = databaseClass;
        }

        public Builder addModelClasses(Class<?>... classes) {
            modelClasses.addAll(Arrays.asList(classes));
            return this;
        }

        @SafeVarargs
        public final Builder addTypeSerializers(Class<? extends TypeSerializer<?, ?>>... serializers) {
            for (Class<? extends TypeSerializer<?, ?>> serializer : serializers) {
                typeSerializers.add(serializer);
            }
            return this;
        }

        /** Lets a version upgrade just add missing tables instead of failing for want of migrations. */
        public Builder disableMigrationsChecking() {
            migrationsChecking = false;
            return this;
        }

        public DatabaseConfig build() {
            return new DatabaseConfig(this);
        }
    }
}
