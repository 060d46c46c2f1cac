package com.torvibex.tool.table;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Holds the table factories that extensions register, and opens tables by name through the first factory that
 * accepts the name, e.g. {@code TableManager.open("DBF:/data/roads.dbf")}.
 */
public final class TableManager {
    private static final String MODULE = "TableManager";
    private static final ArrayList<I_TableFactory> FACTORIES = new ArrayList<>();

    private TableManager() {
    }

    /** Adds a factory by class name (once). */
    public static synchronized void addFactory(String className) throws Exception {
        for (I_TableFactory f : FACTORIES) {
            if (f.getClass().getName().equals(className)) {
                return;
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> c = Class.forName(className, true, loader != null ? loader : TableManager.class.getClassLoader());
        FACTORIES.add((I_TableFactory) c.getDeclaredConstructor().newInstance());
        Message.printDebug(MODULE, "Added table factory " + className);
    }

    /** Removes the factory of that class name. */
    public static synchronized void removeFactory(String className) {
        FACTORIES.removeIf(f -> f.getClass().getName().equals(className));
    }

    /** The first factory that accepts the table name; throws when none does. */
    public static synchronized I_TableFactory getFactory(String name) {
        for (I_TableFactory f : FACTORIES) {
            if (f.accepts(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("TableManager : No table factory accepts '" + name + "'");
    }

    /** True when the named table exists. */
    public static boolean exists(String name) throws Exception {
        return getFactory(name).exists(name);
    }

    /** Opens the named table. */
    public static I_Table open(String name) throws Exception {
        return getFactory(name).open(name);
    }

    /** Opens the named table with the given columns. */
    public static I_Table open(String name, ColumnDefinition[] columns) throws Exception {
        return getFactory(name).open(name, columns);
    }

    /** Creates the named table with the given columns. */
    public static I_Table create(String name, ColumnDefinition[] columns) throws Exception {
        return getFactory(name).create(name, columns);
    }

    /** Removes the named table. */
    public static void drop(String name) throws Exception {
        getFactory(name).drop(name);
    }
}
