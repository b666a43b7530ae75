// Stand-in for the host's ActiveObjects service: a table per entity interface in one SQLite file,
// entities are dynamic proxies holding their row's values in memory.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;

/**
 * Unlike the real service, which names its tables AO_ plus a hashed prefix and creates them from
 * the entities declared to the plugin, this stub names a table AO_ plus the entity name in upper
 * snake case. It creates that table, or adds any missing columns, the first time a type is used.
 */
public class StubActiveObjects implements ActiveObjects {
    private static final Pattern ACCESSOR = Pattern.compile("(get|is|set)([A-Z].*)");

    private final ReentrantLock lock = new ReentrantLock();
    private final Connection connection;
    private final Set<Class<?>> tables = new HashSet<>();

    private interface Work<R> {
        R run() throws SQLException;
    }

    public StubActiveObjects(File dbFile) {
        File dir = dbFile.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        sql(() -> {
            connection.close();
            return null;
        });
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        lock.lock();
        try {
            if (lock.getHoldCount() > 1) {
                return callback.doInTransaction();
            }
            boolean committed = false;
            try {
                connection.setAutoCommit(false);
                T result = callback.doInTransaction();
                connection.commit();
                committed = true;
                return result;
            } finally {
                if (!committed) {
                    tables.clear();
                    connection.rollback();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T extends RawEntity<?>> T create(Class<T> type, DBParam... params) {
        return sql(() -> {
            String sql = "INSERT INTO " + table(type) + " DEFAULT VALUES";
            if (params.length > 0) {
                List<String> cols = new ArrayList<>();
                for (DBParam p : params) {
                    cols.add("\"" + p.getField() + "\"");
                }
                sql = "INSERT INTO " + table(type) + " (" + String.join(", ", cols) + ") VALUES ("
                        + "?, ".repeat(params.length - 1) + "?)";
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    bind(ps, i + 1, params[i].getValue());
                }
                ps.executeUpdate();
            }
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                rs.next();
                return select(type, "ID = ?", rs.getInt(1))[0];
            }
        });
    }

    @Override
    public <T extends RawEntity<?>> T[] find(Class<T> type) {
        return find(type, (String) null);
    }

    @Override
    public <T extends RawEntity<?>> T[] find(Class<T> type, String where, Object... params) {
        return sql(() -> select(type, where, params));
    }

    @Override
    public <T extends RawEntity<?>> T[] find(Class<T> type, Query query) {
        // Only the query's where clause and its parameters are used. Any order, limit, offset or
        // selected fields set on the Query are ignored, whereas the real service applies them.
        return find(type, query.getWhereClause(), query.getWhereParams());
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            for (RawEntity<?> entity : entities) {
                Row row = (Row) Proxy.getInvocationHandler(entity);
                try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + table(row.type) + " WHERE ID = ?")) {
                    ps.setInt(1, row.id);
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    private <R> R sql(Work<R> work) {
        lock.lock();
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T[] select(Class<T> type, String where, Object... params) throws SQLException {
        // Results here always come sorted by ID; the real service adds no ordering unless the
        // query asks for one.
        String sql = "SELECT * FROM " + table(type) + (where == null || where.isBlank() ? "" : " WHERE " + where) + " ORDER BY ID";
        List<T> list = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                bind(ps, i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        values.put(md.getColumnName(c).toUpperCase(Locale.ROOT), rs.getObject(c));
                    }
                    Row row = new Row(type, rs.getInt("ID"), values);
                    list.add((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, row));
                }
            }
        }
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /** Returns the entity's table name, creating the table or its missing columns on first use. */
    private String table(Class<?> type) throws SQLException {
        String table = "AO_" + snake(type.getSimpleName());
        if (tables.contains(type)) {
            return table;
        }
        Map<String, Method> cols = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String col = column(m.getName());
            if (col != null && !m.getName().startsWith("set") && m.getParameterCount() == 0
                    && !m.getDeclaringClass().isAssignableFrom(Entity.class)) {
                cols.put(col, m);
            }
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Method> e : cols.entrySet()) {
            ddl.append(", \"").append(e.getKey()).append("\" ").append(sqlType(e.getValue()));
        }
        try (Statement st = connection.createStatement()) {
            st.execute(ddl + ")");
            Set<String> have = new HashSet<>();
            try (ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (rs.next()) {
                    have.add(rs.getString("name").toUpperCase(Locale.ROOT));
                }
            }
            for (Map.Entry<String, Method> e : cols.entrySet()) {
                if (!have.contains(e.getKey())) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN \"" + e.getKey() + "\" " + sqlType(e.getValue()));
                }
            }
        }
        tables.add(type);
        return table;
    }

    private static String sqlType(Method getter) {
        Class<?> t = getter.getReturnType();
        if (t == String.class) {
            StringLength length = getter.getAnnotation(StringLength.class);
            return length == null ? "VARCHAR(255)" : length.value() == StringLength.UNLIMITED ? "TEXT" : "VARCHAR(" + length.value() + ")";
        }
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class) {
            return "DOUBLE";
        }
        // The real service also maps types such as Date, enums and entity references; here any of
        // them fails when its table is first created.
        throw new IllegalArgumentException("Unsupported column type " + t + " of " + getter);
    }

    private static String column(String method) {
        Matcher m = ACCESSOR.matcher(method);
        return m.matches() ? snake(m.group(2)) : null;
    }

    private static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    private static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        ps.setObject(index, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null) {
            return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
        }
        if (t == String.class) {
            return v.toString();
        }
        if (t == boolean.class || t == Boolean.class) {
            return v instanceof Boolean ? v : ((Number) v).longValue() != 0;
        }
        if (t == long.class || t == Long.class) {
            return ((Number) v).longValue();
        }
        if (t == int.class || t == Integer.class) {
            return ((Number) v).intValue();
        }
        if (t == double.class || t == Double.class) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    /** One entity: the row's values as read, setter values staged until save(). */
    private class Row implements InvocationHandler {
        private final Class<?> type;
        private final int id;
        private final Map<String, Object> values;
        private final Set<String> dirty = new LinkedHashSet<>();

        Row(Class<?> type, int id, Map<String, Object> values) {
            this.type = type;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int n = args == null ? 0 : args.length;
            if (name.equals("equals") && n == 1) {
                Object h = args[0] != null && Proxy.isProxyClass(args[0].getClass()) ? Proxy.getInvocationHandler(args[0]) : null;
                return h instanceof Row r && r.type == type && r.id == id;
            }
            switch (name + "/" + n) {
                case "hashCode/0":
                    return type.hashCode() * 31 + id;
                case "toString/0":
                    synchronized (this) {
                        return type.getSimpleName() + values;
                    }
                case "getID/0":
                    return id;
                case "getEntityType/0":
                    return type;
                case "save/0":
                    save();
                    return null;
                case "init/0":
                // getEntityManager gives null here, whereas a real entity returns its
                // EntityManager.
                case "getEntityManager/0":
                case "addPropertyChangeListener/1":
                case "removePropertyChangeListener/1":
                    return null;
                default:
                    break;
            }
            String col = column(name);
            if (col == null || n != (name.startsWith("set") ? 1 : 0)) {
                throw new UnsupportedOperationException(method.toString());
            }
            synchronized (this) {
                if (n == 0) {
                    return convert(values.get(col), method.getReturnType());
                }
                values.put(col, args[0]);
                dirty.add(col);
                return null;
            }
        }

        private void save() {
            Map<String, Object> changes = new LinkedHashMap<>();
            synchronized (this) {
                for (String col : dirty) {
                    changes.put(col, values.get(col));
                }
                dirty.clear();
            }
            if (changes.isEmpty()) {
                return;
            }
            sql(() -> {
                List<String> sets = new ArrayList<>();
                for (String col : changes.keySet()) {
                    sets.add("\"" + col + "\" = ?");
                }
                try (PreparedStatement ps = connection.prepareStatement("UPDATE " + table(type) + " SET " + String.join(", ", sets) + " WHERE ID = ?")) {
                    int i = 1;
                    for (Object v : changes.values()) {
                        bind(ps, i++, v);
                    }
                    ps.setInt(i, id);
                    ps.executeUpdate();
                }
                return null;
            });
        }
    }
}
