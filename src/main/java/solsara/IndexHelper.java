package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LOB column settings (dbr_lob_info) and LOB index descent for a {@link LobExtractor}.
 */
class IndexHelper {
    private static final Logger LOG = LoggerFactory.getLogger(IndexHelper.class);

    private final LobExtractor owner;

    IndexHelper(LobExtractor owner) {
        this.owner = owner;
    }

    /** Column settings of the current object's LOB columns (type codes 112 CLOB, 113 BLOB). */
    void readBlockIndexes(int[] colTypes) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + AppConfig.lastLicenceKey + ".db");
             PreparedStatement ps = conn.prepareStatement(
                 "select dataTS, datarFile, chunk from dbr_lob_info where objectID = ? and colPos = ?")) {
            for (int i = 0; i < colTypes.length; i++) {
                if (colTypes[i] != 112 && colTypes[i] != 113) {
                    continue;
                }
                ps.setLong(1, AppConfig.NO_VALUE_LONG);
                ps.setInt(2, i + 1);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        LobColumnInfo info = new LobColumnInfo();
                        info.tablespaceNo = rs.getLong(1);
                        info.chunkSize = rs.getInt(2);
                        info.pagesPerChunk = rs.getInt(3);
                        LobExtractor.lobColumnInfos.put(new RowKey(AppConfig.NO_VALUE_LONG, i + 1), info);
                    }
                }
            }
        }
    }

    void loadBlockIndexes(int[] colTypes) throws Exception {
        readBlockIndexes(colTypes);
    }

    /** The rightmost child whose key is not above (lobId, 0); the leftmost child otherwise. */
    String readBranchRdba(BranchIndexNode node) {
        String rdba = node.blockHeader;
        if (node.childRdbas != null) {
            for (Object o : node.childRdbas) {
                ObjectListEntry e = (ObjectListEntry) o;
                int cmp = e.name.compareToIgnoreCase(owner.lobId);
                if (cmp > 0 || (cmp == 0 && e.blockOffset > 0)) {
                    break;
                }
                rdba = e.objectNumber;
            }
        }
        return rdba;
    }

    /** Row data of the page-0 entry of lobId, or null. */
    String readLeafEntry(LeafIndexNode node, String lobId) {
        if (node.entries == null) {
            return null;
        }
        for (Object o : node.entries) {
            IndexListEntry e = (IndexListEntry) o;
            if (e.name.equalsIgnoreCase(lobId) && e.blockOffset == 0) {
                return e.indexName;
            }
        }
        return null;
    }

    /** No column settings: any tablespace (rfile-only file look-up), no bigfile decoding. */
    void clearColumnMetas() {
        owner.tablespaceNo = -1;
        owner.chunkSize = 0;
    }

    void prepareIndexState() {
    }

    void resetIndexState() {
    }
}
