/*
 * Accumulates what is known about one table being unloaded and renders it as an UNLOAD TABLE
 * statement. It holds the object, tablespace, file and block numbers, a growable column list, and
 * success and error state. Columns are created on demand by index, then finished together, and
 * toUnloadStatement reads them in index order.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

public class UnloadTableBuilder {
    
    /** Table object number */
    private long tableObjectNo;
    
    /** Segment object number, written as OBJNO and SEGOBJNO */
    private long objectNo;
    
    /** Tablespace number */
    private long tablespaceNo;
    
    /** Data file number */
    private long fileNo;
    
    /** Block number */
    private long blockNo;

    
    /** TAB NO, written only when useTabNo is set */
    private int tabNo = 0;
    /**
     * Set and read independently of useTabNo; toUnloadStatement consults only useTabNo.
     */
    private boolean hasTabNo = false;
    
    /** Whether to use TAB NO in the UNLOAD TABLE statement */
    private boolean useTabNo = false;
    
    /** Segment type */
    private int segmentType = 0;
    
    /** Count of errors */
    private int errorCount = 0;
    
    /** Column information */
    private final List<ColumnInfo> columns = new ArrayList<>();
    
    /** Count of rows */
    private long rowCount = 0;
    
    /** Whether the table unload was successful */
    private boolean success = true;
    
    /** Error message if unload failed */
    private String errorMessage;
    
    /**
     * Leaves every number at 0 until setters fill them in.
     */
    public UnloadTableBuilder() {}
    
    /**
     * The table object number is not among these and stays 0.
     */
    public UnloadTableBuilder(long objectNo, long tablespaceNo, long fileNo, long blockNo) {
        this.objectNo = objectNo;
        this.tablespaceNo = tablespaceNo;
        this.fileNo = fileNo;
        this.blockNo = blockNo;
    }
    
    /**
     * Gets a column by index, creating it if necessary.
     */
    public ColumnInfo getColumn(int index) {
        // Fills every missing index up to the requested one, so on an empty list getColumn(2) adds
        // columns 0, 1 and 2, each created with its own index; a negative index adds nothing and
        // fails in get.
        while (columns.size() <= index) {
            columns.add(new ColumnInfo(columns.size()));
        }
        return columns.get(index);
    }
    
    /**
     * Gets the number of columns.
     */
    public int getColumnCount() {
        return columns.size();
    }
    
    /**
     * Finishes all columns.
     */
    public void finishColumns() {
        // Calls finish on every column in index order, including columns created only to fill
        // gaps.
        for (ColumnInfo column : columns) {
            column.finish();
        }
    }
    
    /**
     * Generates the UNLOAD TABLE SQL statement for this table.
     */
    public String toUnloadStatement() {
        StringBuilder str = new StringBuilder();
        
        // No space is written between OBJNO and the number. Example: object 42 with two columns,
        // no TAB NO, tablespace 4, file 7 and block 130 gives UNLOAD TABLE OBJNO42 ( COL1 t1, COL2
        // t2 ) STORAGE ( SEGOBJNO 42 TABLESPACE 4 FILE 7 BLOCK 130 ); where t1 and t2 are the type
        // names.
        str.append("UNLOAD TABLE OBJNO").append(this.objectNo).append(" (");
        
        // Output column definitions
        for (int col = 0; col < columns.size(); col++) {
            if (col > 0) {
                str.append(",");
            }
            // Column labels are one-based, so index 0 prints as COL1.
            str.append(" COL").append(col + 1).append(' ');
            str.append(ColumnInfo.getTypeName(columns.get(col).getColumnType()));
        }
        
        str.append(" ) ");
        
        // Output storage information
        if (this.useTabNo) {
            // With useTabNo set, TABNO comes before the segment object number inside the same
            // STORAGE clause.
            str.append("STORAGE ( TABNO ").append(this.tabNo);
            str.append(" SEGOBJNO ").append(this.objectNo);
        } else {
            str.append("STORAGE ( SEGOBJNO ").append(this.objectNo);
        }
        
        str.append(" TABLESPACE ").append(this.tablespaceNo);
        str.append(" FILE ").append(this.fileNo);
        str.append(" BLOCK ").append(this.blockNo);
        str.append(" );");
        
        return str.toString();
    }
    
    // Getters and Setters
    
    public long getTableObjectNo() {
        // Not used by toUnloadStatement, which writes objectNo for both OBJNO and SEGOBJNO.
        return tableObjectNo;
    }
    
    public void setTableObjectNo(long tableObjectNo) {
        this.tableObjectNo = tableObjectNo;
    }
    
    public long getObjectNo() {
        return objectNo;
    }
    
    public void setObjectNo(long objectNo) {
        this.objectNo = objectNo;
    }
    
    public long getTablespaceNo() {
        return tablespaceNo;
    }
    
    public void setTablespaceNo(long tablespaceNo) {
        this.tablespaceNo = tablespaceNo;
    }
    
    public long getFileNo() {
        return fileNo;
    }
    
    public void setFileNo(long fileNo) {
        this.fileNo = fileNo;
    }
    
    public long getBlockNo() {
        return blockNo;
    }
    
    public void setBlockNo(long blockNo) {
        this.blockNo = blockNo;
    }
    
    public int getTabNo() {
        return tabNo;
    }
    
    public void setTabNo(int tabNo) {
        this.tabNo = tabNo;
    }
    
    public boolean isHasTabNo() {
        return hasTabNo;
    }
    
    public void setHasTabNo(boolean hasTabNo) {
        this.hasTabNo = hasTabNo;
    }
    
    public boolean isUseTabNo() {
        return useTabNo;
    }
    
    public void setUseTabNo(boolean useTabNo) {
        this.useTabNo = useTabNo;
    }
    
    public int getSegmentType() {
        return segmentType;
    }
    
    public void setSegmentType(int segmentType) {
        this.segmentType = segmentType;
    }
    
    public int getErrorCount() {
        return errorCount;
    }
    
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
    
    public void incrementErrors() {
        this.errorCount++;
    }
    
    public List<ColumnInfo> getColumns() {
        // Returns the live list, so changes made through it affect getColumn, finishColumns and
        // the statement.
        return columns;
    }
    
    public long getRowCount() {
        return rowCount;
    }
    
    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        // Recording a message always marks the unload failed; a later setSuccess(true) clears the
        // flag but keeps the message.
        this.success = false;
    }
}
