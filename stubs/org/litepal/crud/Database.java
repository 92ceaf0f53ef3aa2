/*
 * Tables come from the model classes' own fields on first use, with no litepal.xml read, unlike
 * LitePal, which takes the database name, version and mapped classes from that file.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of a small replacement of the LitePal library, which no registry serves: the SQLite store
 * behind LitePal and LitePalSupport, on the Context that LitePalApplication hands on.
 * <p>
 * Each model class gets a table named after its simple name, made on first use: the row id
 * "id" (INTEGER PRIMARY KEY), then one column per declared field that is not static, transient
 * or {@code @Column(ignore = true)}, named after the field; {@code @Column(unique = true)} makes
 * it UNIQUE. A model's own field named id holds the row id. Booleans are stored as 0/1, float and
 * double as REAL, List fields (of Float) as comma-separated text. Values always go as parameters.
 */
public final class Database extends SQLiteOpenHelper {
    private static Database sInstance;

    private final Context mContext;
    private final Set<Class<?>> mTables = new HashSet<>();

    private Database(Context context) {
        // The file name and version 1 are fixed here, while LitePal reads both from litepal.xml.
        super(context, "litepal.db", null, 1);
        mContext = context;
    }

    /** The store of the running application. */
    public static synchronized Database get() {
        Context context = LitePalApplication.getContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new Database(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made on first use, from the model classes.
    }

    /**
     * This does nothing, and open() only runs CREATE TABLE IF NOT EXISTS, so a field added to a
     * model after its table exists never gets a column; LitePal alters its tables when the version
     * in litepal.xml goes up.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized <T> List<T> find(Class<T> type, String where, String[] args) {
        List<Field> columns = columns(type);
        Field idField = idField(type);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = open(type).query(type.getSimpleName(), null, where, args, null, null, "id")) {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                ((LitePalSupport) model).baseObjId = rowId;
                setId(idField, model, rowId);
                for (Field field : columns) {
                    read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field, model);
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    public synchronized int update(Class<?> type, ContentValues values, long id) {
        return open(type).update(type.getSimpleName(), values, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized boolean save(LitePalSupport model) {
        Class<?> type = model.getClass();
        SQLiteDatabase db = open(type);
        ContentValues values = values(model);
        try {
            if (model.baseObjId > 0) {
                return db.update(type.getSimpleName(), values, "id = ?",
                        new String[]{String.valueOf(model.baseObjId)}) > 0;
            }
            model.baseObjId = db.insertOrThrow(type.getSimpleName(), null, values);
        } catch (SQLException e) {
            return false;
        }
        setId(idField(type), model, model.baseObjId);
        return true;
    }

    public synchronized <T extends LitePalSupport> boolean saveAll(Collection<T> models) {
        SQLiteDatabase db = getWritableDatabase();
        boolean saved = true;
        db.beginTransaction();
        try {
            for (T model : models) {
                saved &= save(model);
            }
            // A failed save only clears the result flag and the transaction still commits, so the
            // models that did save stay written; LitePal rolls the whole batch back when one model
            // fails.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return saved;
    }

    public synchronized int delete(LitePalSupport model) {
        if (model.baseObjId <= 0) {
            return 0;
        }
        Class<?> type = model.getClass();
        int rows = open(type).delete(type.getSimpleName(), "id = ?", new String[]{String.valueOf(model.baseObjId)});
        model.baseObjId = 0;
        return rows;
    }

    /** Opens the database with the table of this model class in place. */
    private SQLiteDatabase open(Class<?> type) {
        SQLiteDatabase db = getWritableDatabase();
        if (mTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(type.getSimpleName()).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Class<?> t = field.getType();
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(field.getName()).append(t == String.class || List.class.isAssignableFrom(t) ? " TEXT"
                        : t == float.class || t == double.class || t == Float.class || t == Double.class ? " REAL" : " INTEGER");
                if (column != null && column.unique()) {
                    sql.append(" UNIQUE");
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    /** The stored fields of a model class, its own id field left out. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || (column != null && column.ignore()) || field.getName().equals("id")) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        for (Class<?> c = type; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("id");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Not declared here; look in the superclass.
            }
        }
        return null;
    }

    private static void setId(Field idField, Object model, long rowId) {
        if (idField == null) {
            return;
        }
        try {
            if (idField.getType() == int.class || idField.getType() == Integer.class) {
                idField.set(model, (int) rowId);
            } else {
                idField.set(model, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                String name = field.getName();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else if (value instanceof List) {
                    // A List field goes into one comma-separated text column of the model's own
                    // table, whereas LitePal keeps generic collection fields in a separate table.
                    StringBuilder text = new StringBuilder();
                    for (Object item : (List<?>) value) {
                        text.append(text.length() == 0 ? "" : ",").append(item);
                    }
                    values.put(name, text.toString());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void read(Cursor cursor, int index, Field field, Object model) throws IllegalAccessException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(model, null);
            }
        } else if (t == String.class) {
            field.set(model, cursor.getString(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(model, cursor.getLong(index) != 0);
        } else if (t == int.class || t == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (t == long.class || t == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (t == short.class || t == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (t == float.class || t == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (t == double.class || t == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else if (List.class.isAssignableFrom(t)) {
            ArrayList<Float> list = new ArrayList<>();
            for (String item : cursor.getString(index).split(",")) {
                if (!item.isEmpty()) {
                    list.add(Float.parseFloat(item));
                }
            }
            field.set(model, list);
        }
    }
}
