package solsara;

import java.util.ArrayList;

/**
 * Column names and types registered for one table whose template is written after the dictionary
 * tables are registered (TableUnloader). A cluster table splits its columns at clusterColCount.
 */
class PendingSchema {
    String objectId;
    String tableName;
    String clusterName;
    ArrayList nameBuffer = new ArrayList();
    ArrayList typeBuffer = new ArrayList();
    ArrayList dataFile = new ArrayList();
    boolean isClusterTable;
    int clusterColCount;
}
