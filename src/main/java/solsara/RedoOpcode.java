/*
 * Holds a table of redo change opcodes keyed by a code with the layer in the high byte and the
 * opcode in the low byte. A static initializer fills an insertion-ordered map once when the class
 * loads, and the map is only read afterwards. forCode returns the shared registered instance, or
 * builds a fresh unregistered one with operation "INTERNAL" and isKnown false that is never added
 * to the map. Each entry carries a display name, a simplified operation, a DML kind, an object
 * class and kind, and whether it counts as a data change.
 */
package solsara;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Redo opcode definitions based on Oracle redo log format.
 * Code values: (LAYER << 8) | OPCODE
 */
public final class RedoOpcode {

    /**
     * A LinkedHashMap, so all() returns entries in registration order.
     */
    private static final Map<Integer, RedoOpcode> byCode = new LinkedHashMap<>();

    public final int code;
    public final String name;
    public final String operation;  // Simplified operation name
    public final int dmlKind;       // DML kind code
    public final int objectClass;   // Object class code
    public final String objectKind; // Object kind name
    public final boolean isDataChange;
    /**
     * True for every registered entry and false only for placeholders built by forCode.
     */
    public final boolean isKnown;   // Registered opcode (vs unknown)

    private RedoOpcode(int code, String name, String operation, int dmlKind,
                       int objectClass, String objectKind, boolean isDataChange, boolean isKnown) {
        this.code = code;
        this.name = name;
        this.operation = operation;
        this.dmlKind = dmlKind;
        this.objectClass = objectClass;
        this.objectKind = objectKind;
        this.isDataChange = isDataChange;
        this.isKnown = isKnown;
    }

    private static void register(int code, String name, String operation, int dmlKind,
                                  int objectClass, String objectKind, boolean isDataChange) {
        // Registering a code again replaces its entry but keeps its original position in the map.
        byCode.put(code, new RedoOpcode(code, name, operation, dmlKind, objectClass,
            objectKind, isDataChange, true));
    }

    /** Get opcode info by (LAYER << 8) | OPCODE */
    public static RedoOpcode forCode(int code) {
        // Example: 0x0B02 returns the shared INSERT entry, while an unregistered 0x0B07 yields a
        // new instance named "0x0B07"; placeholders differ on each call, so compare them by code,
        // not identity.
        RedoOpcode op = byCode.get(code);
        if (op != null) return op;

        // Unknown opcode
        return new RedoOpcode(code, formatCode(code), "INTERNAL", 0, 0, null, false, false);
    }

    /** Check if this is a known opcode */
    public static boolean isKnownCode(int code) {
        RedoOpcode op = byCode.get(code);
        // Every mapped entry has isKnown true, so this matches a plain lookup of the code.
        return op != null && op.isKnown;
    }

    public static java.util.Collection<RedoOpcode> all() {
        // A read-only view of the map's values in registration order.
        return Collections.unmodifiableCollection(byCode.values());
    }

    public static String formatCode(int code) {
        // Masks to the low 16 bits and prints four uppercase hex digits; 0x1A06 gives "0x1A06" and
        // 0x10501 gives "0x0501".
        return String.format("0x%04X", code & 0xFFFF);
    }

    // ((LAYER << 8) | OPCODE)
    static {
        // Layers 4 and 5
        register(0x0401, "BLOCK_CLEANOUT", "BLOCK_CLEANOUT", 0, 0, null, false);
        register(0x0501, "UNDO", "UNDO", 0, 0, null, false);
        // Only BEGIN, COMMIT, ROLLBACK, INSERT, DELETE, UPDATE and OVERWRITE are registered as
        // data changes; the multi-row, direct-path and LOB entries are not.
        register(0x0502, "BEGIN", "START", 6, 0, null, true);
        register(0x0504, "COMMIT", "COMMIT", 7, 0, null, true);
        register(0x0506, "PARTIAL_ROLLBACK", "PARTIAL_ROLLBACK", 0, 0, null, false);
        register(0x050B, "ROLLBACK", "ROLLBACK", 36, 0, null, true);
        register(0x0513, "SESSION_INFO", "SESSION_INFO", 0, 0, null, false);
        // Shares the operation name with 0x0513, so operation names are not unique; name and code
        // still differ.
        register(0x0514, "SESSION_INFO2", "SESSION_INFO", 0, 0, null, false);

        // Layer 10: index
        register(0x0A02, "IDX_INSERT_LEAF", "INDEX_INSERT_LEAF", 0, 4, "INDEX", false);
        register(0x0A04, "IDX_DELETE_LEAF", "INDEX_DELETE_LEAF", 0, 4, "INDEX", false);
        register(0x0A08, "IDX_INIT_HEADER", "INDEX_INIT_HEADER", 0, 4, "INDEX", false);
        register(0x0A12, "IDX_UPDATE_KEY", "INDEX_UPDATE_KEY", 0, 4, "INDEX", false);
        register(0x0A16, "IDX_PURGE_LEAF", "INDEX_PURGE_LEAF", 0, 4, "INDEX", false);

        // Layer 11: table rows
        register(0x0B01, "INSERT_UNDO", "INSERT_UNDO", 0, 2, "TABLE", false);
        register(0x0B02, "INSERT", "INSERT", 1, 2, "TABLE", true);
        register(0x0B03, "DELETE", "DELETE", 2, 2, "TABLE", true);
        register(0x0B04, "LOCK", "LOCK", 0, 2, "TABLE", false);
        register(0x0B05, "UPDATE", "UPDATE", 3, 2, "TABLE", true);
        // Shares DML kind 3 with UPDATE.
        register(0x0B06, "OVERWRITE", "OVERWRITE", 3, 2, "TABLE", true);
        register(0x0B08, "CHANGE_FWD_ADDR", "CHANGE_FWD_ADDR", 0, 2, "TABLE", false);
        register(0x0B0B, "INSERT_MULTI", "INSERT_MULTI", 1, 2, "TABLE", false);
        register(0x0B0C, "DELETE_MULTI", "DELETE_MULTI", 2, 2, "TABLE", false);
        register(0x0B10, "SUPP_LOG", "SUPP_LOG", 0, 2, "TABLE", false);
        register(0x0B14, "SHRINK", "SHRINK", 0, 2, "TABLE", false);
        register(0x0B16, "KDOCMP", "KDOCMP", 0, 2, "TABLE", false);

        // Layer 19
        register(0x1301, "LOB_OP", "LOB_WRITE", 9, 21, "LOB", false);
        // Sits in layer 19 but uses the table object class and kind, like the layer 11 row
        // opcodes.
        register(0x1302, "DIRECT_PATH_INSERT", "DIRECT_PATH_INSERT", 1, 2, "TABLE", false);

        // Layer 24: DDL
        register(0x1801, "DDL", "DDL", 5, 0, null, false);

        // Layer 26: LOB
        register(0x1A02, "LOB_IDX", "LOB_INDEX", 0, 40, "LOB_INDEX", false);
        // Shares the operation name, DML kind and object kind with layer 19's LOB_OP.
        register(0x1A06, "LOB_DATA", "LOB_WRITE", 9, 21, "LOB", false);
    }
}
