package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnExtractorTest {

    @TempDir
    Path dir;

    @Test
    void oracleNumbers() {
        assertEquals("7369", ColumnExtractor.formatNumber(new byte[] {(byte) 0xC2, 0x4A, 0x46}));
        assertEquals("-5", ColumnExtractor.formatNumber(new byte[] {0x3E, 0x60, 0x66}));
        assertEquals("0", ColumnExtractor.formatNumber(new byte[] {(byte) 0x80}));
        assertEquals("0.5", ColumnExtractor.formatNumber(new byte[] {(byte) 0xC0, 0x33}));
        assertTrue(ColumnExtractor.formatNumber(new byte[] {(byte) 0xC2, 0x00}).startsWith("0x"));
    }

    /** Row images and changed columns of the sample log's insert, its undo of the update, and the update. */
    @Test
    void insertRowAndUpdateColumnsFromTheParsedLog() throws Exception {
        Path log = dir.resolve("t.log");
        RedoLogWriter.sample().write(log);
        List<String> seen = new ArrayList<>();
        try (DumpFileReader reader = new DumpFileReader()) {
            reader.open(log.toString());
            reader.readHeader();
            ByteOrderCodec codec = reader.getByteReader();
            RedoLogParser parser = new RedoLogParser(codec, reader);
            parser.setListener((record, member, previous) -> {
                List<ColumnExtractor.ColumnData> columns;
                if (record.opCode == 0x0B02) {
                    IndexHandler.parse(codec, record);
                    columns = ColumnExtractor.extractRowColumns(codec, record);
                } else if (record.opCode == 0x0B05) {
                    TableHandler.parse(codec, record);
                    columns = ColumnExtractor.extractUpdateColumns(codec, record);
                } else if (record.opCode == 0x0501 && record.scn.getValue() == RedoLogWriter.FIRST_SCN + 1) {
                    columns = ColumnExtractor.extractUpdateColumns(codec, record);
                } else {
                    return;
                }
                StringBuilder sb = new StringBuilder(String.format("%04X slot %d:", record.opCode, record.slot));
                for (ColumnExtractor.ColumnData c : columns) {
                    String v = new String(c.getData());
                    sb.append(' ').append(c.getColumnIndex()).append('=')
                        .append(c.getData()[0] == (byte) 0xC2 ? ColumnExtractor.formatNumber(c.getData()) : v.substring(0, Math.min(5, v.length())));
                }
                seen.add(sb.toString());
            });
            parser.parse();
        }
        assertEquals(List.of("0B02 slot 5: 0=7369 1=SMITH", "0501 slot 5: 1=SMITH", "0B05 slot 5: 1=JONES",
            "0B02 slot 6: 0=7369 1=XXXXX"), seen);
    }
}
