package solsara;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes UTF-8 CSV with a leading byte order mark. Fields are quoted only when they hold a comma,
 * quote, CR or LF, and null becomes an empty field.
 */
public final class CsvWriter {

    private CsvWriter() {
    }

    /**
     * Write the whole TextTable (header + rows) to {@code path} as CSV in one call.
     */
    public static void write(TextTable result, Path path) throws IOException {
        // The header row comes from result.getLines() and the data rows from result.getRows().
        try (CsvRowWriter writer = open(path, result.getLines())) {
            for (List<String> row : result.getRows()) {
                writer.writeRow(row);
            }
        }
    }

    /**
     * Open a streaming CSV writer that writes {@code header} immediately and accepts
     * data rows one at a time via {@link CsvRowWriter#writeRow(List)}.
     */
    public static CsvRowWriter open(Path path, List<String> header) throws IOException {
        return new CsvRowWriter(path, header);
    }

    private static void writeLine(BufferedWriter writer, List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(escape(values.get(i)));
        }
        // newLine() writes the platform line separator, so line endings differ between operating
        // systems.
        writer.newLine();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        boolean needsQuoting = value.indexOf(',') >= 0
                || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0;
        if (!needsQuoting) {
            return value;
        }
        // Embedded quotes are doubled: a"b is written as "a""b".
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /**
     * Streaming CSV writer. Writes the header on construction and accepts one row at
     * a time.
     */
    public static final class CsvRowWriter implements AutoCloseable {

        private final BufferedWriter writer;
        /**
         * Counts data rows only, not the header.
         */
        private int rowsWritten;

        private CsvRowWriter(Path path, List<String> header) throws IOException {
            // An existing file at path is truncated.
            this.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
            this.writer.write('\ufeff');
            CsvWriter.writeLine(writer, header);
        }

        public void writeRow(List<String> values) throws IOException {
            CsvWriter.writeLine(writer, values);
            rowsWritten++;
        }

        public int getRowCount() {
            return rowsWritten;
        }

        @Override
        public void close() throws IOException {
            writer.close();
        }
    }
}
