/*
 * Opens and closes the two SQLite statements a LobExtractor runs, and switches that extractor
 * between BLOB and CLOB mode; every bit of state lives in the owner's fields, not here. Each
 * canUse method first calls its prepare method to close whatever pair is already open, then opens
 * a fresh connection to the same file and prepares one statement. Calling it again therefore
 * replaces the earlier pair. After a batch is written, flushBatchRows frees each record's
 * temporary LOBs.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite look-ups and temporary-LOB state of a {@link LobExtractor}: the LOB index query
 * (dbr_lob_index) and the scanned page query (dbr_scanned_lob_page) on the local SQLite file.
 */
class LobSession {
    private static final Logger LOG = LoggerFactory.getLogger(LobSession.class);

    private final LobExtractor owner;

    LobSession(LobExtractor owner) {
        this.owner = owner;
    }

    /**
     * Built from AppConfig.sqlitePath on every call, so a path changed between calls takes effect
     * on the next open; for example, path "work/case1" gives jdbc:sqlite:work/case1.db.
     */
    private static String sqliteUrl() {
        return "jdbc:sqlite:" + AppConfig.sqlitePath + ".db";
    }

    /**
     * Returns false instead of throwing when the driver or file cannot be opened; on success
     * owner.lobIndexQuery waits for a LOB id to be bound and yields content address groups in page
     * order.
     */
    boolean canUseLobIndex() {
        try {
            prepareLobIndex();
            owner.metaConnection = DriverManager.getConnection(sqliteUrl());
            owner.lobIndexQuery = owner.metaConnection.prepareStatement(
                "select lobContentRdbaGroup from dbr_lob_index where lobID = ? order by pageNO");
            return true;
        } catch (Exception e) {
            LOG.error("Cannot open the LOB index table: {}", e.getMessage());
            return false;
        }
    }

    void prepareLobIndex() {
        try {
            if (owner.lobIndexQuery != null) {
                owner.lobIndexQuery.close();
            }
            if (owner.metaConnection != null) {
                owner.metaConnection.close();
            }
        } catch (Exception e) {
            LOG.warn("Closing the LOB index query: {}", e.getMessage());
        }
        // The fields are nulled even when closing threw, and close errors are only logged, so the
        // next open always starts from null fields.
        owner.lobIndexQuery = null;
        owner.metaConnection = null;
    }

    boolean canUseScanQuery() {
        try {
            prepareScanQuery();
            // A connection separate from metaConnection, so either query can be reopened without
            // touching the other.
            owner.queryConnection = DriverManager.getConnection(sqliteUrl());
            owner.scannedPageQuery = owner.queryConnection.prepareStatement(
                "select ts, rFile, blockNO from dbr_scanned_lob_page where lobID = ? order by pageNO");
            return true;
        } catch (Exception e) {
            LOG.error("Cannot open the scanned LOB page table: {}", e.getMessage());
            return false;
        }
    }

    void prepareScanQuery() {
        try {
            if (owner.scannedPageQuery != null) {
                owner.scannedPageQuery.close();
            }
            if (owner.queryConnection != null) {
                owner.queryConnection.close();
            }
        } catch (Exception e) {
            LOG.warn("Closing the scanned LOB page query: {}", e.getMessage());
        }
        owner.scannedPageQuery = null;
        owner.queryConnection = null;
    }

    BLOB getBlob() {
        return owner.blobTemp;
    }

    CLOB getClob() {
        return owner.clobTemp;
    }

    void openBlobTemp() {
        owner.useBlobMode = true;
        owner.lobType = "BLOB";
    }

    /** CLOB bytes are UTF-16 (big-endian from version 10 or on big-endian files); the override is on unless lastSchemaSource is "false". */
    void openClobTemp() {
        owner.useBlobMode = false;
        owner.lobType = "CLOB";
        owner.charsetName = (AppConfig.dbVersion >= 10 || AppConfig.bigEndian) ? "UTF-16BE" : "UTF-16LE";
        owner.useCharsetOverride = !"false".equalsIgnoreCase(AppConfig.lastSchemaSource);
    }

    void setConnection(Connection conn) {
        owner.connection = conn;
    }

    void setLobStatement(OraclePreparedStatement statement) {
        owner.batchInsert = statement;
    }

    /** Frees the temporary LOBs of a written batch and empties the list. */
    void flushBatchRows(List<LobRecord> lobList) {
        for (LobRecord rec : lobList) {
            // A failure freeing one record is logged and the loop goes on, so the list is still
            // cleared afterwards.
            try {
                if (rec.blob != null) {
                    rec.blob.freeTemporary();
                }
                if (rec.clob != null) {
                    rec.clob.freeTemporary();
                }
            } catch (Exception e) {
                LOG.warn("Cannot free temporary LOB: {}", e.getMessage());
            }
        }
        lobList.clear();
    }
}
