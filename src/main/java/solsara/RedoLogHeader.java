package solsara;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Filled in through package-private setters. Until then sequence and firstScn are zero and nextScn
 * is all ones, which the summary shows as the current log.
 */
public class RedoLogHeader {

    // Database identification
    private String databaseName;      // Database name
    private long dbid;                // Database ID

    // Version information
    private int versionCode;          // Packed version number
    private String versionString;     // Human-readable version

    // Log identification
    private int group;                // Log group number
    private Uint32Value sequence;     // Sequence number
    private int thread;               // Thread number

    // SCN information
    private Uint64Value firstScn;          // First SCN in this log
    private Uint64Value nextScn;           // Next SCN (or "ones" if current)
    private Uint64Value lastScn;           // Last known SCN

    // Time information
    private long firstTime;           // First time (Oracle internal format)
    private long nextTime;            // Next time (Oracle internal format)

    // File layout
    private int blockSize;            // Redo block size
    private long blockCount;          // Number of blocks
    private long fileSize;            // Total file size in bytes

    // Activation/RESETLOGS
    private long resetlogsId;         // RESETLOGS ID
    private long activationId;        // Activation ID

    // Status
    private boolean valid = false;    // True if header was successfully parsed
    private String errorMessage;      // Error message if parsing failed
    private boolean bigEndian;

    // ==================== CONSTRUCTOR ====================

    public RedoLogHeader() {
        // Initialize with empty values
        this.sequence = Uint32Value.zero();
        this.firstScn = Uint64Value.zero();
        this.nextScn = Uint64Value.maxValue();
    }

    // ==================== GETTERS ====================

    public String getDatabaseName() {
        return databaseName;
    }

    public long getDbid() {
        return dbid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionString() {
        return versionString;
    }

    public int getGroup() {
        return group;
    }

    public Uint32Value getSequence() {
        return sequence;
    }

    public int getThread() {
        return thread;
    }

    public Uint64Value getFirstScn() {
        return firstScn;
    }

    public Uint64Value getNextScn() {
        return nextScn;
    }

    public Uint64Value getLastScn() {
        return lastScn;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public long getNextTime() {
        return nextTime;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getResetlogsId() {
        return resetlogsId;
    }

    public long getActivationId() {
        return activationId;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    // ==================== SETTERS (package-private for parser) ====================

    void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    void setDbid(long dbid) {
        this.dbid = dbid;
    }

    void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        // versionString is derived here and has no setter of its own, so it stays in step with
        // versionCode.
        this.versionString = BlockAddress.formatVersion(versionCode);
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setSequence(Uint32Value sequence) {
        this.sequence = sequence;
    }

    void setThread(int thread) {
        this.thread = thread;
    }

    void setFirstScn(Uint64Value firstScn) {
        this.firstScn = firstScn;
    }

    void setNextScn(Uint64Value nextScn) {
        this.nextScn = nextScn;
    }

    void setLastScn(Uint64Value lastScn) {
        this.lastScn = lastScn;
    }

    void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    void setNextTime(long nextTime) {
        this.nextTime = nextTime;
    }

    void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    void setResetlogsId(long resetlogsId) {
        this.resetlogsId = resetlogsId;
    }

    void setActivationId(long activationId) {
        this.activationId = activationId;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    // ==================== UTILITY METHODS ====================

    /**
     * Converts Oracle's internal time to Instant.
     * Note: Oracle's internal timestamp format is not a standard Unix epoch.
     * This method provides a conversion based on the structure.
     *
     * @param oracleTime Oracle internal timestamp
     * @return Equivalent Instant
     */
    public static Instant toInstant(long oracleTime) {
        // The value is mixed-radix: seconds, minutes, hours, days of 31, months of 12, then years
        // from 1988. 90061 decodes to 1988-01-02 01:01:01, and 0 maps to the epoch.
        if (oracleTime == 0) {
            return Instant.EPOCH;
        }

        // Mixed-radix value: seconds, minutes, hours, days (31 per month),
        // months (12 per year) and years since 1988
        int seconds = (int) (oracleTime % 60);
        oracleTime /= 60;
        int minutes = (int) (oracleTime % 60);
        oracleTime /= 60;
        int hours = (int) (oracleTime % 24);
        oracleTime /= 24;
        // Every month has 31 days in this scheme, so a value can decode to a date such as February
        // 30. LocalDateTime rejects it and the epoch is returned.
        int day = (int) (oracleTime % 31) + 1;
        oracleTime /= 31;
        int month = (int) (oracleTime % 12) + 1;
        oracleTime /= 12;
        int year = (int) oracleTime + 1988;

        try {
            LocalDateTime dt = LocalDateTime.of(year, month, day, hours, minutes, seconds);
            // Read as local time in the JVM's default zone, so the Instant depends on where it
            // runs.
            return dt.atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception e) {
            return Instant.EPOCH;
        }
    }

    /**
     * Formats Oracle's internal time as a readable string.
     *
     * @param oracleTime Oracle internal timestamp
     * @return Formatted date/time string
     */
    public static String formatTime(long oracleTime) {
        if (oracleTime == 0) {
            return "-";
        }

        // Same decoding as toInstant but without validation, so impossible dates like 1988-02-30
        // are printed as they are. 0 prints "-".
        int seconds = (int) (oracleTime % 60);
        oracleTime /= 60;
        int minutes = (int) (oracleTime % 60);
        oracleTime /= 60;
        int hours = (int) (oracleTime % 24);
        oracleTime /= 24;
        int day = (int) (oracleTime % 31) + 1;
        oracleTime /= 31;
        int month = (int) (oracleTime % 12) + 1;
        oracleTime /= 12;
        int year = (int) oracleTime + 1988;

        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
            year, month, day, hours, minutes, seconds);
    }

    /**
     * Gets formatted first time string.
     */
    public String getFirstTimeText() {
        return formatTime(firstTime);
    }

    /**
     * Gets formatted next time string.
     */
    public String getNextTimeText() {
        return formatTime(nextTime);
    }

    /**
     * Checks if this is an archived log (group = 0).
     */
    public boolean isArchived() {
        // Group 0 marks an archived log; any other group is shown as online.
        return group == 0;
    }

    /**
     * Gets file size in megabytes.
     */
    public double getFileSizeMb() {
        // Divides by 1024 * 1024, so 3145728 bytes give 3.00.
        return fileSize / (1024.0 * 1024.0);
    }

    /**
     * Gets a summary string for display.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Database: ").append(databaseName);
        sb.append(", Version: ").append(versionString);
        sb.append(", Sequence: ").append(sequence);
        sb.append(", First SCN: ").append(firstScn.toHex48());
        // An all-ones nextScn means the log has no next SCN yet.
        sb.append(", Next SCN: ").append(nextScn.isAllOnes() ? "CURRENT" : nextScn.toHex48());
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RedoLogHeader {\n");
        sb.append("  Database Name: ").append(databaseName).append("\n");
        sb.append("  DBID: ").append(dbid).append("\n");
        sb.append("  Version: ").append(versionString).append(" (0x").append(Integer.toHexString(versionCode).toUpperCase()).append(")\n");
        sb.append("  Group: ").append(group).append(isArchived() ? " (Archived)" : " (Online)").append("\n");
        sb.append("  Sequence: ").append(sequence).append("\n");
        sb.append("  Thread: ").append(thread).append("\n");
        sb.append("  First SCN: ").append(firstScn.toHex48()).append("\n");
        sb.append("  Next SCN: ").append(nextScn.isAllOnes() ? "NONE (Current)" : nextScn.toHex48()).append("\n");
        sb.append("  First Time: ").append(getFirstTimeText()).append("\n");
        sb.append("  Next Time: ").append(getNextTimeText()).append("\n");
        sb.append("  Block Size: ").append(blockSize).append(" bytes\n");
        sb.append("  Num Blocks: ").append(blockCount).append("\n");
        sb.append("  File Size: ").append(String.format("%.2f", getFileSizeMb())).append(" MB\n");
        sb.append("  Resetlogs: ").append(resetlogsId).append("\n");
        sb.append("  Activation: ").append(activationId).append("\n");
        sb.append("  Big Endian: ").append(bigEndian).append("\n");
        sb.append("  Valid: ").append(valid);
        // The error message appears only for an invalid header that has one.
        if (!valid && errorMessage != null) {
            sb.append(" (").append(errorMessage).append(")");
        }
        sb.append("\n}");
        return sb.toString();
    }
}
