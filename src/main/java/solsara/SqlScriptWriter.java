/*
 * Writes a commented SQL script through a single buffered writer, using a default-configured
 * SqlFormatter for line endings and statement terminators. Every output method funnels into
 * writeLine, so changes made through getFormatter apply to all later lines. The usual order is
 * header, then sections, transactions or statements, then footer. The footer reports the running
 * statement count, which only writeStatement increments. Close flushes the buffer and closes the
 * underlying writer.
 */
package solsara;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes SQL scripts to a file or output stream.
 * Handles formatting of header, body, and footer sections.
 */
public class SqlScriptWriter implements Closeable {

    /**
     * Output stays buffered here until flush or close, so the destination may be incomplete before
     * then.
     */
    private final Writer writer;
    private final SqlFormatter formatter;
    private boolean headerWritten;
    /**
     * Counts calls to writeStatement only, including the COMMIT that writeTransaction adds;
     * comments and blank lines are not counted.
     */
    private int statementCount;

    public SqlScriptWriter(String path) throws IOException {
        this(new FileWriter(path));
    }

    public SqlScriptWriter(String path, String encoding) throws IOException {
        this(openWriter(path, encoding));
    }

    private static Writer openWriter(String path, String encoding) throws IOException {
        // The stream is opened first so it can be closed if building the encoding writer fails.
        FileOutputStream out = new FileOutputStream(path);
        try {
            // An unknown encoding name makes this throw UnsupportedEncodingException, which is an
            // IOException; the catch below then closes the file stream before rethrowing.
            return new OutputStreamWriter(out, encoding);
        } catch (IOException | RuntimeException e) {
            out.close();
            throw e;
        }
    }

    public SqlScriptWriter(Writer writer) {
        // Because the given writer is wrapped, closing this object also closes the caller's
        // writer.
        this.writer = new BufferedWriter(writer);
        // Setting changes such as setNewline or setTerminateStatements must go through
        // getFormatter before writing, since lines already written are not reformatted.
        this.formatter = new SqlFormatter();
        this.headerWritten = false;
        this.statementCount = 0;
    }

    public SqlFormatter getFormatter() {
        return formatter;
    }

    /**
     * Write the script header.
     *
     * @param header redo log header information (optional)
     */
    public void writeHeader(RedoLogHeader header) throws IOException {
        writeLine("-- ===========================================");
        writeLine("-- SolsaRa for Oracle - Redo Log Extraction");
        // SimpleDateFormat formats the generation time in the JVM's default time zone.
        writeLine("-- Generated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        writeLine("-- ===========================================");
        writeLine("");

        if (header != null) {
            writeLine("-- Source File Information:");
            writeLine("--   Database: " + header.getDatabaseName());
            writeLine("--   DBID: " + header.getDbid());
            writeLine("--   Sequence: " + header.getSequence());
            writeLine("--   First SCN: " + header.getFirstScn());
            writeLine("--   Next SCN: " + header.getNextScn());
            writeLine("--   Block Size: " + header.getBlockSize());
            writeLine("");
        }

        headerWritten = true;
    }

    /**
     * Write a section header.
     */
    public void writeSection(String title) throws IOException {
        writeLine("");
        writeLine("-- -------------------------------------------");
        writeLine("-- " + title);
        writeLine("-- -------------------------------------------");
        writeLine("");
    }

    /**
     * Write a transaction's statements.
     */
    public void writeTransaction(Transaction transaction, List<String> statements) throws IOException {
        writeLine("");
        writeLine("-- Transaction: " + transaction.getXid());
        writeLine("-- State: " + transaction.getState());
        writeLine("-- Operations: " + transaction.getOperations().size());
        writeLine("");

        for (String stmt : statements) {
            writeStatement(stmt);
        }

        // Only COMMITTED adds a statement; for example, a committed transaction with three
        // statements raises the count by four. A rolled-back transaction gets a comment only, and
        // any other state adds nothing after its statements.
        if (transaction.getState() == Transaction.TransactionState.COMMITTED) {
            writeStatement("COMMIT");
        } else if (transaction.getState() == Transaction.TransactionState.ROLLED_BACK) {
            writeLine("-- (Transaction was rolled back)");
        }

        writeLine("");
    }

    /**
     * Write a single SQL statement.
     */
    public void writeStatement(String sql) throws IOException {
        // Under default settings terminate adds ';' only when the trimmed text does not already
        // end with one, so "COMMIT" becomes "COMMIT;" and "X;" is unchanged.
        writeLine(formatter.terminate(sql));
        statementCount++;
    }

    /**
     * Write a comment.
     */
    public void writeComment(String comment) throws IOException {
        writeLine(formatter.sqlComment(comment));
    }

    /**
     * Write an empty line.
     */
    public void writeBlankLine() throws IOException {
        writeLine("");
    }

    /**
     * Write the script footer.
     */
    public void writeFooter() throws IOException {
        writeLine("");
        writeLine("-- ===========================================");
        writeLine("-- End of Script");
        writeLine("-- Total Statements: " + statementCount);
        writeLine("-- ===========================================");
    }

    /**
     * Write a line of text.
     */
    public void writeLine(String line) throws IOException {
        writer.write(line);
        // The line ending comes from the formatter and defaults to "\n".
        writer.write(formatter.getNewline());
    }

    /**
     * Flush the writer.
     */
    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Get the number of statements written.
     */
    public int getStatementCount() {
        return statementCount;
    }

    @Override
    public void close() throws IOException {
        // Closing the BufferedWriter flushes pending text before closing the wrapped writer.
        writer.close();
    }

    // ========== Static Utility Methods ==========

    /**
     * Write statements to a script file.
     */
    public static void writeScriptFile(String path, List<String> statements) throws IOException {
        // The try-with-resources close flushes the file even if a later write throws.
        try (SqlScriptWriter writer = new SqlScriptWriter(path)) {
            writer.writeHeader(null);
            for (String stmt : statements) {
                writer.writeStatement(stmt);
            }
            writer.writeFooter();
        }
    }

    /**
     * Generate SQL script content as a string.
     */
    public static String toScriptString(List<String> statements) {
        StringWriter sw = new StringWriter();
        try (SqlScriptWriter writer = new SqlScriptWriter(sw)) {
            writer.writeHeader(null);
            for (String stmt : statements) {
                writer.writeStatement(stmt);
            }
            writer.writeFooter();
        } catch (IOException e) {
            // Should not happen with StringWriter
            throw new RuntimeException(e);
        }
        // The text is read only after the try block because close has flushed the buffer into the
        // StringWriter by then.
        return sw.toString();
    }
}
