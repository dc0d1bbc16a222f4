package solsara;

/**
 * One object of the dictionary to unload, as read from bootstrap$ or the SQLite dictionary:
 * where its segment starts and what kind of segment it is.
 */
class BootstrapEntry {
    /** 0 table in a cluster, 2 table, 3 cluster (not unloaded itself), 4 index-organized table. */
    int kind;
    /** Relative file number of the segment header. */
    int file;
    /** Block number of the segment header. */
    long block;
    long tablespace;
    /** Segment object number (data object id). */
    long segObjNo;
    /** Table number inside a cluster. */
    int tabNo;
    /** Object name in lower case, e.g. "obj$" or "c_obj#". */
    String tableName;
    /** Schema of the object: dictionary objects from bootstrap$ are "sys". */
    String schemaName = "sys";
    String owner;
    /** DDL text of the object as read from bootstrap$. */
    String ddlText;
    /** Cluster clause of a clustered table, e.g. "CLUSTER C_OBJ#(OBJ#)". */
    String columnDefs;
    /** IOT: inline column count, overflow tablespace and key column count. */
    int prefix;
    long suffix;
    int label;
    /** Set once unloadRange has visited the entry. */
    boolean processed = false;
}
