/*
 * Checks that LogMinerOptions setters reach getters that often carry other names, that the flags
 * word holds five bits for the options set here, and that the SCN range and the owner, table, xid
 * and operation filters accept or reject records. The row helper builds bare records so that each
 * filter can be tried alone.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogMinerOptionsTest {

    /**
     * Sets only the four fields the filters look at; every other field keeps its default.
     */
    private static LogMinerContentsRecord row(String owner, String table, String xid, String operation) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.tableOwner = owner;
        r.tableName = table;
        r.xid = xid;
        r.operation = operation;
        return r;
    }

    @Test
    void eachOptionSetByTheDemoReachesItsReader() {
        // Each setter returns the options object, so one chained expression configures them all.
        LogMinerOptions o = new LogMinerOptions().setOutputDatabase("out.db").setStoreRawData(true)
            .setCommittedDataOnly(true).setGenerateUndoSql(false).setNoRowId(true).setNoSqlDelimiter(true)
            .setDdlDictTracking(true).setIncludeInternal(true).setSkipCorruption(true)
            .setSystemDataFiles(new String[] {"system01.dbf"}).setDictionaryBigEndian(true).setDictionaryName("DICT")
            .setMaxSqlLength(4000).setDbVersion(0x13000000);
        assertEquals("out.db", o.getDatabaseName());
        // The pairs are renamed: raw data becomes track-redo-values, committed-only becomes
        // buffer-transactions, no-rowid becomes disable-rowid, no-delimiter becomes
        // strip-semicolons, DDL tracking becomes track-dictionary, include-internal becomes
        // include-all and skip-corruption becomes continue-on-error; isStrict is also expected
        // true although no setter of that name is called.
        assertTrue(o.isTrackRedoValues() && o.isBufferTransactions() && !o.isGenerateUndo() && o.isDisableRowid()
            && o.isStripSemicolons() && o.isTrackDictionary() && o.isIncludeAll() && o.isContinueOnError() && o.isStrict());
        assertArrayEquals(new String[] {"system01.dbf"}, o.getDataFiles());
        assertEquals("DICT", o.getDbName());
        assertEquals(4000, o.getChunkSize());
        assertEquals(0x13000000, o.getVersion());
        // Five of the options above set bits in the flags word, which sums to 2126 here; the other
        // options leave it untouched.
        assertEquals(2 | 4 | 8 | 64 | 2048, o.getOptionsFlags());
        // A fresh options object gives an empty array, not null, for the data files.
        assertEquals(0, new LogMinerOptions().getDataFiles().length);
    }

    @Test
    void scnRangeAndRecordFilters() {
        LogMinerOptions range = new LogMinerOptions().setStartScn(10).setEndScn(20);
        // The range is inclusive at both ends, so 10 and 20 pass while 9 and 21 fail.
        assertTrue(range.isWithinScnRange(new Uint64Value(10)) && range.isWithinScnRange(new Uint64Value(20)));
        assertFalse(range.isWithinScnRange(new Uint64Value(9)) || range.isWithinScnRange(new Uint64Value(21)));
        // A missing SCN is not rejected by the range check.
        assertTrue(range.isWithinScnRange(null));
        // No flag-setting option was used, so "options" is 0 next to the two range ends.
        assertEquals("{\"options\":0,\"startScn\":10,\"endScn\":20}", range.getOptionsString());

        LogMinerOptions filter = new LogMinerOptions().setOwnerFilter("scott").setTableFilter("emp")
            .setXidFilter("0x0003.00a.00002605").setOperationsFilter("INSERT, delete");
        // Matching ignores case: lower-case owner and table filters, "00a" in the filter against
        // "00A" in the record, and the space after the comma in the operation list.
        assertTrue(filter.acceptsRecord(row("SCOTT", "EMP", "0x0003.00A.00002605", "DELETE")));
        assertFalse(filter.acceptsRecord(row("SCOTT", "EMP", "0x0003.00A.00002605", "UPDATE")));
        assertFalse(filter.acceptsRecord(row("SCOTT", "DEPT", "0x0003.00A.00002605", "INSERT")));
        assertFalse(filter.acceptsRecord(row("SCOTT", "EMP", "0x0004.001.00000010", "INSERT")));
        // Once an owner or table filter is set, a record with null owner and table fails even
        // though its xid matches.
        assertFalse(filter.acceptsRecord(row(null, null, "0x0003.00A.00002605", "COMMIT")));
        // With no filters set, even a record whose owner, table and xid are all null is accepted.
        assertTrue(new LogMinerOptions().acceptsRecord(row(null, null, null, "COMMIT")));
    }
}
