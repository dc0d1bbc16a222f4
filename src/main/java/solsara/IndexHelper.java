package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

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

    /**
     * Column settings of the current object's LOB columns (type codes 112 CLOB, 113 BLOB) from
     * dbr_lob_info; for each, the LOB index root is found after the index segment header
     * (indTS, indrFile, indSegmentBlockNO), kept in owner.rootIndexNodes, and the rows of its
     * leaves are copied into dbr_lob_index for the lobIndexQuery.
     */
    void readBlockIndexes(int[] colTypes) throws Exception {
        readColumnInfos(colTypes, "dbr_lob_info", true);
    }

    /** The page-scan variant: column settings from dbr_lob_info_page_scan, no index descent. */
    void loadBlockIndexes(int[] colTypes) throws Exception {
        readColumnInfos(colTypes, "dbr_lob_info_page_scan", false);
    }

    private void readColumnInfos(int[] colTypes, String table, boolean readIndex) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + AppConfig.sqlitePath + ".db");
             PreparedStatement ps = conn.prepareStatement("select dataTS, datarFile, chunk, indTS, indrFile, indSegmentBlockNO from "
                 + table + " where objectID = ? and colPos = ?")) {
            for (int i = 0; i < colTypes.length; i++) {
                if (colTypes[i] != 112 && colTypes[i] != 113) {
                    continue;
                }
                ps.setLong(1, AppConfig.currentLobObjectId);
                ps.setInt(2, i + 1);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        continue;
                    }
                    RowKey key = new RowKey(AppConfig.currentLobObjectId, i + 1);
                    LobColumnInfo info = new LobColumnInfo();
                    info.tablespaceNo = rs.getLong(1);
                    info.chunkSize = rs.getInt(2);
                    info.pagesPerChunk = rs.getInt(3);
                    LobExtractor.lobColumnInfos.put(key, info);
                    if (!readIndex) {
                        continue;
                    }
                    long indTs = rs.getLong(4);
                    boolean altDecode = rs.getInt(5) == 1024;
                    IndexNode root = findRoot(indTs, rs.getInt(5), rs.getLong(6));
                    if (root == null) {
                        LOG.error("Not find LOB index root for column {} of object {}", i + 1, AppConfig.currentLobObjectId);
                        continue;
                    }
                    root.tablespaceNo = indTs;
                    root.dataTablespaceNo = info.tablespaceNo;
                    root.blockFlag = info.chunkSize == 1024;
                    root.altDecode = altDecode;
                    owner.rootIndexNodes.put(key, root);
                    storeLeafRows(root, indTs, altDecode, conn);
                }
            }
        }
    }

    /** The first index block after the segment header (MSSM: the next block; ASSM: after its bitmap blocks). */
    private IndexNode findRoot(long ts, int rFile, long headerBlock) {
        for (long b = headerBlock + 1; b <= headerBlock + 8; b++) {
            IndexNode node = readNode(ts, rFile, b);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    private IndexNode readNode(long ts, String rdba, boolean altDecode) {
        return readNode(ts, HexUtil.rdbaToFileNo(rdba, altDecode), HexUtil.rdbaToBlockNo(rdba, altDecode));
    }

    /** One LOB index block as a branch or leaf node; null when it is not an index block or cannot be read. */
    private IndexNode readNode(long ts, int rFile, long block) {
        FileSettings file = owner.findDbfFile(rFile, ts);
        if (file == null) {
            return null;
        }
        BlockParser parser = owner.blockReader;
        try {
            owner.readLobBlock(file.name, block, file.blockSize, file.fileOffset);
            parser.setBlockAddress(block);
            parser.openBuffer(owner.buffer, AppConfig.bigEndian);
            parser.enableSegmentScan();
            parser.parse();
            parser.disableSegmentScan();
        } catch (Exception e) {
            LOG.error("Cannot read LOB index block rFile# {} block# {}: {}", rFile, block, e.getMessage());
            return null;
        }
        if (!parser.isSegmentScan() || parser.getRowCount() < 0) {
            return null;
        }
        if (parser.getRowCount() > 0) {
            BranchIndexNode branch = new BranchIndexNode();
            branch.level = parser.getRowCount();
            branch.blockHeader = parser.getBlockHeader();
            branch.childRdbas = parser.getClusterObjects();
            return branch;
        }
        LeafIndexNode leaf = new LeafIndexNode();
        leaf.level = 0;
        leaf.nextRdba = parser.getClusterName();
        leaf.prevRdba = parser.getClusterDataDir();
        leaf.entries = parser.getIndexObjects();
        return leaf;
    }

    /** Down the leftmost children to the first leaf, then along the leaf chain: every row into dbr_lob_index. */
    private void storeLeafRows(IndexNode root, long ts, boolean altDecode, Connection conn) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(AppConfig.LOB_INDEX_TABLE_SQL.replace("create table", "create table if not exists"));
            st.execute(AppConfig.LOB_INDEX_INDEX_SQL.replace("create index", "create index if not exists"));
        }
        IndexNode node = root;
        while (node instanceof BranchIndexNode) {
            node = readNode(ts, ((BranchIndexNode) node).blockHeader, altDecode);
        }
        conn.setAutoCommit(false);
        try (PreparedStatement ins = conn.prepareStatement("insert into dbr_lob_index(lobID, pageNO, lobContentRdbaGroup) "
                 + "select ?, ?, ? where not exists (select 1 from dbr_lob_index where lobID = ? and pageNO = ?)")) {
            int leaves = 0;
            while (node instanceof LeafIndexNode && leaves++ < 1_000_000) {
                LeafIndexNode leaf = (LeafIndexNode) node;
                for (Object o : leaf.entries) {
                    IndexListEntry e = (IndexListEntry) o;
                    ins.setString(1, e.name);
                    ins.setLong(2, e.blockOffset);
                    ins.setString(3, e.indexName);
                    ins.setString(4, e.name);
                    ins.setLong(5, e.blockOffset);
                    ins.executeUpdate();
                }
                if (leaf.nextRdba == null || leaf.nextRdba.equals("00000000")) {
                    break;
                }
                node = readNode(ts, leaf.nextRdba, altDecode);
            }
        }
        conn.commit();
        conn.setAutoCommit(true);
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

    /**
     * The LOB column being read (RowKey(currentLobObjectId, currentLobColumnNo)) gets its settings and LOB index
     * root from dbr_lob_info, as readBlockIndexes gives them, and the dbr_lob_index query is opened,
     * when its root is not kept yet.
     */
    void prepareIndexState() {
        if (AppConfig.currentLobColumnNo < 1 || owner.rootIndexNodes.containsKey(new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo))) {
            return;
        }
        int[] colTypes = new int[AppConfig.currentLobColumnNo];
        colTypes[AppConfig.currentLobColumnNo - 1] = 112; // a LOB type code, which only selects the column
        try {
            readBlockIndexes(colTypes);
        } catch (Exception e) {
            LOG.error("Cannot read the LOB index of column {} of object {}: {}", AppConfig.currentLobColumnNo, AppConfig.currentLobObjectId, e.getMessage());
        }
        owner.canUseLobIndex();
    }

    /** The dbr_lob_index query of an earlier column is closed when this column's root is not kept yet. */
    void resetIndexState() {
        if (!owner.rootIndexNodes.containsKey(new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo))) {
            owner.prepareLobIndex();
        }
    }
}
