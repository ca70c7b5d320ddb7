/*
 * Stand-in for LitePal (org.litepal), which Maven Central does not serve: the calls the app makes,
 * over Android's own SQLite. assets/litepal.xml names the database and the entity classes; each
 * entity is a table of its own fields plus an "id" key.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Opens the database as soon as initialize runs, using the name, version and entity list read from
 * assets/litepal.xml, so initialize must come before every other call here. Real LitePal's
 * initialize only keeps the context and opens the database on first use.
 */
public class LitePal {

    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        String name = "litepal";
        int version = 1;
        final List<Class<?>> entities = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if ("mapping".equals(parser.getName())) {
                    entities.add(Class.forName(parser.getAttributeValue(null, "class")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml", e);
        }
        database = new SQLiteOpenHelper(context, name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> entity : entities) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(entity)
                            + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field field : columns(entity)) {
                        sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                    }
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Raising the version in litepal.xml drops every mapped table and creates it
                // again, so all stored rows are lost. Real LitePal upgrades its tables in place
                // and keeps the rows.
                for (Class<?> entity : entities) {
                    db.execSQL("DROP TABLE IF EXISTS " + table(entity));
                }
                onCreate(db);
            }
        }.getWritableDatabase();
    }

    public static <T> List<T> findAll(Class<T> entity) {
        return query(entity, null, null, null);
    }

    public static int count(Class<?> entity) {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table(entity), null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public static int deleteAll(Class<?> entity, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? copyArgs(conditions) : null;
        return database.delete(table(entity), where, args);
    }

    public static boolean saveAll(Collection<? extends LitePalSupport> items) {
        database.beginTransaction();
        try {
            for (LitePalSupport item : items) {
                if (!item.save()) {
                    return false;
                }
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * A query with a where clause ("column=?" and its values).
     */
    public static class FluentQuery {
        private final String[] conditions;

        FluentQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> T findFirst(Class<T> entity) {
            List<T> rows = query(entity, conditions.length > 0 ? conditions[0] : null,
                    conditions.length > 1 ? copyArgs(conditions) : null, "1");
            return rows.isEmpty() ? null : rows.get(0);
        }

        public <T> List<T> find(Class<T> entity) {
            return query(entity, conditions.length > 0 ? conditions[0] : null,
                    conditions.length > 1 ? copyArgs(conditions) : null, null);
        }
    }

    /**
     * Inserts the row of item, or updates it when it was saved before; sets its id.
     */
    public static long save(LitePalSupport item) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(item.getClass())) {
                Object value = field.get(item);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (item.getId() > 0) {
            database.update(table(item.getClass()), values, "id = ?", new String[]{String.valueOf(item.getId())});
            return item.getId();
        }
        return database.insert(table(item.getClass()), null, values);
    }

    private static <T> List<T> query(Class<T> entity, String where, String[] args, String limit) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = database.query(table(entity), null, where, args, null, null, "id", limit)) {
            while (cursor.moveToNext()) {
                T row = newInstance(entity);
                for (Field field : columns(entity)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    field.set(row, cursor.isNull(index) ? null : read(cursor, index, field.getType()));
                }
                ((LitePalSupport) row).setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        return cursor.getString(index);
    }

    /**
     * Entities may have no no-argument constructor (Kotlin data classes): the widest constructor is
     * called with empty values, then every column is set.
     */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> entity) throws ReflectiveOperationException {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : entity.getDeclaredConstructors()) {
            if (!constructor.isSynthetic() && (widest == null
                    || constructor.getParameterTypes().length > widest.getParameterTypes().length)) {
                widest = constructor;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = emptyValue(types[i]);
        }
        widest.setAccessible(true);
        return (T) widest.newInstance(args);
    }

    private static Object emptyValue(Class<?> type) {
        if (type == String.class) return "";
        if (type == int.class || type == Integer.class) return 0;
        if (type == long.class || type == Long.class) return 0L;
        if (type == double.class || type == Double.class) return 0d;
        if (type == float.class || type == Float.class) return 0f;
        if (type == boolean.class || type == Boolean.class) return false;
        return null;
    }

    private static String sqlType(Class<?> type) {
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    /**
     * Every non-static, non-synthetic field becomes a column here. Real LitePal skips fields of
     * types it cannot map, as well as fields marked ignore through its Column annotation.
     */
    private static List<Field> columns(Class<?> entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String table(Class<?> entity) {
        return entity.getSimpleName().toLowerCase();
    }

    private static String[] copyArgs(String[] conditions) {
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }
}
