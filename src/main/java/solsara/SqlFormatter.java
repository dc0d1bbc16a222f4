package solsara;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SQL formatting utilities for generating valid Oracle SQL.
 * Handles quoting, escaping, and formatting of values and identifiers.
 */
public class SqlFormatter {

    // Configuration options
    private boolean upperCase;
    private String indent;
    private int maxLineLength;
    private boolean terminateStatements;
    private String newline;

    /**
     * Create a SQL formatter with default settings.
     */
    public SqlFormatter() {
        this.upperCase = true;
        this.indent = "  ";
        this.maxLineLength = 120;
        this.terminateStatements = true;
        this.newline = "\n";
    }

    // ========== Configuration ==========

    public SqlFormatter setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
        return this;
    }

    public SqlFormatter setIndent(String indent) {
        this.indent = indent;
        return this;
    }

    public SqlFormatter setMaxLineLength(int maxLineLength) {
        this.maxLineLength = maxLineLength;
        return this;
    }

    public SqlFormatter setTerminateStatements(boolean terminate) {
        this.terminateStatements = terminate;
        return this;
    }

    public SqlFormatter setNewline(String newline) {
        this.newline = newline;
        return this;
    }

    // ========== Keywords and Tokens ==========

    /**
     * Apply case transformation to a keyword.
     */
    public String applyCase(String text) {
        return upperCase ? text.toUpperCase() : text.toLowerCase();
    }

    /**
     * Get the INSERT keyword.
     */
    public String keywordInsert() {
        return applyCase("INSERT");
    }

    /**
     * Get the INTO keyword.
     */
    public String keywordInto() {
        return applyCase("INTO");
    }

    /**
     * Get the VALUES keyword.
     */
    public String keywordValues() {
        return applyCase("VALUES");
    }

    /**
     * Get the UPDATE keyword.
     */
    public String keywordUpdate() {
        return applyCase("UPDATE");
    }

    /**
     * Get the SET keyword.
     */
    public String keywordSet() {
        return applyCase("SET");
    }

    /**
     * Get the DELETE keyword.
     */
    public String keywordDelete() {
        return applyCase("DELETE");
    }

    /**
     * Get the FROM keyword.
     */
    public String keywordFrom() {
        return applyCase("FROM");
    }

    /**
     * Get the WHERE keyword.
     */
    public String keywordWhere() {
        return applyCase("WHERE");
    }

    /**
     * Get the AND keyword.
     */
    public String keywordAnd() {
        return applyCase("AND");
    }

    /**
     * Get the OR keyword.
     */
    public String keywordOr() {
        return applyCase("OR");
    }

    /**
     * Get the IS NULL keyword.
     */
    public String keywordIsNull() {
        return applyCase("IS NULL");
    }

    /**
     * Get the IS NOT NULL keyword.
     */
    public String keywordIsNotNull() {
        return applyCase("IS NOT NULL");
    }

    /**
     * Get the NULL keyword.
     */
    public String keywordNull() {
        return applyCase("NULL");
    }

    /**
     * Get the COMMIT keyword.
     */
    public String keywordCommit() {
        return applyCase("COMMIT");
    }

    /**
     * Get the ROLLBACK keyword.
     */
    public String keywordRollback() {
        return applyCase("ROLLBACK");
    }

    // ========== Value Quoting ==========

    /**
     * Quote a string value for SQL.
     * Escapes single quotes.
     */
    public String quoteString(String value) {
        if (value == null) {
            // Null yields the bare NULL keyword, never a quoted string.
            return keywordNull();
        }
        // Escape single quotes by doubling them
        String escaped = value.replace("'", "''");
        return "'" + escaped + "'";
    }

    /**
     * Format a numeric value for SQL.
     */
    public String formatNumber(Number value) {
        if (value == null) {
            return keywordNull();
        }
        return value.toString();
    }

    /**
     * Format a date value for SQL.
     */
    public String formatDate(Date date) {
        if (date == null) {
            return keywordNull();
        }
        // A new formatter is made per call because SimpleDateFormat keeps mutable state. The Java
        // pattern and the Oracle mask must stay in step: yyyy matches YYYY, HH matches HH24, and
        // mm matches MI.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return applyCase("TO_DATE") + "('" + sdf.format(date) + "', 'YYYY-MM-DD HH24:MI:SS')";
    }

    /**
     * Format a timestamp (epoch seconds) for SQL.
     */
    public String formatTimestamp(long epochSeconds) {
        // Converts seconds to milliseconds, so 90 becomes 90000. The text is rendered in the
        // default time zone.
        Date date = new Date(epochSeconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return applyCase("TO_TIMESTAMP") + "('" + sdf.format(date) + "', 'YYYY-MM-DD HH24:MI:SS')";
    }

    /**
     * Format raw/binary data as hex string.
     */
    public String formatRawHex(byte[] data) {
        if (data == null) {
            return keywordNull();
        }
        String prefix = applyCase("HEXTORAW");
        // Capacity is the prefix, plus two hex digits per byte, plus four for the quotes and
        // parentheses. For three bytes and HEXTORAW that is 8 + 6 + 4 = 18.
        StringBuilder sb = new StringBuilder(prefix.length() + data.length * 2 + 4);
        sb.append(prefix).append("('");
        sb.append(ByteUtils.toHex(data));
        sb.append("')");
        return sb.toString();
    }

    /**
     * Format a string value as a quoted literal, or NULL.
     */
    public String formatString(String value) {
        if (value == null) {
            return keywordNull();
        }
        // Gives the same result as quoteString, which already maps null to NULL.
        return quoteString(value);
    }

    // ========== Identifier Quoting ==========

    /**
     * Quote an identifier (table, column, schema name).
     * Only quotes if necessary (contains special characters or is reserved word).
     */
    public String formatIdentifier(String identifier) {
        if (needsQuoting(identifier)) {
            // Quoted identifiers keep their exact case, so a lower-case reserved word such as
            // order stays lower case inside the double quotes.
            return "\"" + identifier + "\"";
        }
        // When upper case is off, the identifier is returned as given, not lower-cased as keywords
        // are.
        return upperCase ? identifier.toUpperCase() : identifier;
    }

    /**
     * Format a qualified name (schema.table).
     */
    public String qualifiedName(String schema, String name) {
        // A null or empty schema yields the bare name with no dot.
        if (schema != null && !schema.isEmpty()) {
            return formatIdentifier(schema) + "." + formatIdentifier(name);
        }
        return formatIdentifier(name);
    }

    /**
     * Check if identifier needs quoting.
     */
    private boolean needsQuoting(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return true;
        }
        // Must start with letter or underscore
        char first = identifier.charAt(0);
        // A name must begin with a letter or underscore; a leading digit, as in 1ABC, forces
        // quoting.
        if (!Character.isLetter(first) && first != '_') {
            return true;
        }
        // Check for special characters
        for (int i = 1; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            // After the first character, only letters, digits, _, $ and # may appear unquoted, so
            // EMP# passes but EMP-ID is quoted. Character.isLetterOrDigit also accepts non-ASCII
            // letters.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return true;
            }
        }
        // Check for reserved words (common ones)
        if (isReservedWord(identifier.toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * Check if a word is an Oracle reserved word.
     */
    private boolean isReservedWord(String word) {
        // Common Oracle reserved words
        String[] reserved = {
            "SELECT", "INSERT", "UPDATE", "DELETE", "FROM", "WHERE",
            "TABLE", "INDEX", "VIEW", "CREATE", "DROP", "ALTER",
            "AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "BETWEEN",
            "EXISTS", "ALL", "ANY", "ORDER", "BY", "GROUP", "HAVING",
            "UNION", "INTERSECT", "MINUS", "AS", "ON", "JOIN", "LEFT",
            "RIGHT", "INNER", "OUTER"
        };
        // Words not in this list are never treated as reserved here and stay unquoted.
        for (String r : reserved) {
            if (r.equals(word)) {
                return true;
            }
        }
        return false;
    }

    // ========== Comments ==========

    /**
     * Format a comment as SQL comment.
     */
    public String sqlComment(String text) {
        // A line break inside text ends the comment, and anything after it is no longer commented.
        return "-- " + text;
    }

    /**
     * Format a block comment.
     */
    public String blockComment(String text) {
        return "/* " + text + " */";
    }

    /**
     * Format a record comment with object, SCN, and XID info.
     */
    public String recordComment(String opCode, int objectId, Uint64Value scn, Xid xid) {
        StringBuilder sb = new StringBuilder();
        // SCN and XID are left out when null, while the object id is always printed.
        sb.append("-- ").append(opCode);
        sb.append(" | obj=").append(objectId);
        if (scn != null) {
            sb.append(" | scn=").append(scn.toString());
        }
        if (xid != null) {
            sb.append(" | xid=").append(xid.toString());
        }
        return sb.toString();
    }

    // ========== Statement Helpers ==========

    /**
     * Terminate a statement if configured.
     */
    public String terminate(String sql) {
        // Trimming is only for the check. Trailing spaces are kept and the semicolon goes after
        // them, so "x  " becomes "x  ;".
        if (terminateStatements && !sql.trim().endsWith(";")) {
            return sql + ";";
        }
        return sql;
    }

    /**
     * Get the newline string.
     */
    public String getNewline() {
        return newline;
    }

    /**
     * Get the indent string.
     */
    public String getIndent() {
        return indent;
    }

    /**
     * Indent a line.
     */
    public String indentLine(String line) {
        return indent + line;
    }
}
