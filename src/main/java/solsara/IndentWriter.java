package solsara;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * IndentWriter - Output writer with indent support
 * 
 */
public class IndentWriter implements Closeable {
    
    private final PrintWriter writer;
    /**
     * True only for file output. close closes the stream only in that case, so System.out is
     * flushed and left open.
     */
    private final boolean ownsWriter;
    private int indentLevel = 0;
    /**
     * Each indent level adds one space.
     */
    private static final String INDENT = " ";
    
    /**
     * Create writer for file output
     */
    public IndentWriter(String path) throws IOException {
        // The file is truncated if it exists. There is no auto-flush, so text reaches the file
        // only on flush or close.
        this.writer = new PrintWriter(
            new BufferedWriter(
                new OutputStreamWriter(
                    new FileOutputStream(path), 
                    StandardCharsets.UTF_8
                )
            )
        );
        this.ownsWriter = true;
    }
    
    /**
     * Create writer for stdout
     */
    public IndentWriter() {
        this.writer = new PrintWriter(
            new BufferedWriter(
                new OutputStreamWriter(System.out, StandardCharsets.UTF_8)
            ),
            true  // auto-flush for console
        );
        this.ownsWriter = false;
    }
    
    /**
     * Print line with current indent
     */
    public void println(String s) {
        // Indent is added only at the start of this call; print and println() add none.
        if (indentLevel > 0) {
            writer.print(INDENT.repeat(indentLevel));
        }
        writer.println(s);
    }
    
    /**
     * Printf with current indent
     */
    public void printf(String format, Object... args) {
        if (indentLevel > 0) {
            writer.print(INDENT.repeat(indentLevel));
        }
        // No newline is added, so a following println is not indented on the same line.
        writer.printf(format, args);
    }
    
    /**
     * Print empty line
     */
    public void println() {
        writer.println();
    }
    
    /**
     * Print without newline
     */
    public void print(String s) {
        writer.print(s);
    }
    
    /**
     * Increase indent level
     */
    public void indent() {
        indentLevel++;
    }
    
    /**
     * Decrease indent level
     */
    public void outdent() {
        // Extra outdent calls never drive the level below zero.
        if (indentLevel > 0) {
            indentLevel--;
        }
    }
    
    /**
     * Reset indent to 0
     */
    public void resetIndent() {
        indentLevel = 0;
    }
    
    /**
     * Flush buffer
     */
    public void flush() {
        writer.flush();
    }
    
    /**
     * Check if writing to file
     */
    public boolean isFileOutput() {
        return ownsWriter;
    }
    
    @Override
    public void close() {
        if (ownsWriter) {
            writer.close();
        } else {
            writer.flush();
        }
    }
}
