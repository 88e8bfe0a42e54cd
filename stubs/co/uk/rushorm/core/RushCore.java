// Stand-in for Rush ORM (co.uk.rushorm) RushCore: keeps each registered class's plain fields (numbers, booleans,
// strings) in an SQLite table of the app's "rush.db", values passed as parameters. Fields of other types (such as a
// Typeface or a Point) and static or transient fields are not stored.
package co.uk.rushorm.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.uk.rushorm.android.AndroidInitializeConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RushCore {
    private static final Set<Class<?>> PLAIN = new HashSet<>(Arrays.asList(int.class, Integer.class, long.class,
            Long.class, short.class, Short.class, byte.class, Byte.class, boolean.class, Boolean.class, float.class,
            Float.class, double.class, Double.class, String.class));
    private static RushCore instance;

    private final SQLiteDatabase db;
    private final Map<Class<?>, List<Field>> tables = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rush-worker");
        t.setDaemon(true);
        return t;
    });

    private RushCore(Context context) {
        db = context.openOrCreateDatabase("rush.db", Context.MODE_PRIVATE, null);
    }

    public static synchronized void initialize(AndroidInitializeConfig config) {
        instance = new RushCore(config.getContext());
        for (Class<? extends RushObject> type : config.getClasses()) instance.register(type);
    }

    public static synchronized RushCore getInstance() {
        if (instance == null) throw new IllegalStateException("RushCore has not been initialized");
        return instance;
    }

    private void register(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type))
                .append(" (rush_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != RushObject.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Only numbers, booleans and strings get a column in this stub; Rush ORM also
                // stores child RushObject fields and lists of them as related rows.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || !PLAIN.contains(f.getType())) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                Class<?> t = f.getType();
                String kind = t == String.class ? "TEXT"
                        : t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
                sql.append(", \"").append(f.getName()).append("\" ").append(kind);
            }
        }
        db.execSQL(sql.append(')').toString());
        tables.put(type, fields);
    }

    private static String table(Class<?> type) {
        return "\"rush_" + type.getName().replace('.', '_').replace('$', '_') + "\"";
    }

    private List<Field> fields(Class<?> type) {
        List<Field> fields = tables.get(type);
        if (fields == null) throw new IllegalStateException(type.getName() + " is not registered with RushCore");
        return fields;
    }

    void async(Runnable job, RushCallback callback) {
        worker.execute(() -> {
            job.run();
            if (callback != null) callback.complete();
        });
    }

    void save(RushObject object) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(object.getClass())) {
                Object v = f.get(object);
                String k = f.getName();
                if (v == null) values.putNull(k);
                else if (v instanceof Boolean) values.put(k, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(k, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(k, ((Number) v).longValue());
                else values.put(k, (String) v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = table(object.getClass());
        synchronized (object) {
            if (object.rushId == 0) {
                object.rushId = db.insertOrThrow(table, null, values);
            } else {
                db.update(table, values, "rush_id = ?", new String[]{Long.toString(object.rushId)});
            }
        }
    }

    void delete(RushObject object) {
        synchronized (object) {
            if (object.rushId == 0) return;
            db.delete(table(object.getClass()), "rush_id = ?", new String[]{Long.toString(object.rushId)});
            object.rushId = 0;
        }
    }

    <T extends RushObject> List<T> load(Class<T> type) {
        List<Field> fields = fields(type);
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.query(table(type), null, null, null, null, null, "rush_id")) {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T object = constructor.newInstance();
                object.rushId = cursor.getLong(cursor.getColumnIndexOrThrow("rush_id"));
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        if (i >= 0 && !f.getType().isPrimitive()) f.set(object, null);
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(object, cursor.getString(i));
                    else if (t == int.class || t == Integer.class) f.set(object, cursor.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(object, cursor.getLong(i));
                    else if (t == short.class || t == Short.class) f.set(object, cursor.getShort(i));
                    else if (t == byte.class || t == Byte.class) f.set(object, (byte) cursor.getInt(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(object, cursor.getInt(i) != 0);
                    else if (t == float.class || t == Float.class) f.set(object, cursor.getFloat(i));
                    else f.set(object, cursor.getDouble(i));
                }
                result.add(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
