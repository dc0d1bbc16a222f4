/*
 * Buffers text in memory and appends it to a file, either as raw text and CRLF-terminated lines or
 * as CSV rows whose fields are all quoted. Writes go into a StringBuilder; when a piece would push
 * it past MAX_CACHED characters, flushBuffer hands its contents to the BufferedWriter and clear
 * empties it before the piece is added, while flush and close push both layers to disk. The writer
 * stays null until a path constructor or openFile succeeds, and the write methods return false
 * while it is null. In dry-run mode they report success without storing anything.
 */
package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvWriter2 {

   private static final Logger LOG = LoggerFactory.getLogger(CsvWriter2.class);

   /** 输出流 */
   private BufferedWriter writer;

   /** 数据写入内存缓存 */
   private StringBuilder buffer;

   /** 可写状态标志 */
   private boolean enabled = false;
   /** 当前行是否已写入字段 */
   private boolean fieldWritten = false;
   /** 是否只打开文件而不写入数据 */
   private boolean dryRun = false;

   /** 最大缓存为 8K */
   private static final int MAX_CACHED = 1024 * 8;

   /** 构造函数
    *
    * @param strFileName 文件路径
    */
    public CsvWriter2(String strFileName){
        try{
            this.buffer=new StringBuilder(MAX_CACHED);
            // The file is opened in append mode, so existing contents are kept and new output
            // follows them.
            this.writer=new BufferedWriter(new FileWriter(new File(strFileName),true),8192);
        }catch(Exception ex){
            this.writer=null;
            LOG.error("Cannot generate the required file: {}", strFileName);
        }
    }

    /**
     * 默认构造函数
     */
    public CsvWriter2() {
        try{
            // With no file open, every write returns false until open or openFile is called.
            this.writer=null;
            this.buffer=new StringBuilder(MAX_CACHED);
        }catch(Exception ex){
            this.writer=null;
            LOG.error("Cannot generate the required file.");
        }
    }

    /**
     * 保存文本信息
     * @param strValue 待保存的文本
     * @return 保存成功是否
     */
    public boolean appendRaw(String strValue){
        if(this.writer==null){
            return false;
        }
        if (this.dryRun) {
            return true;
        }
        try{
            // For example, with 8190 characters buffered a 2-character piece still fits at exactly
            // 8192, while a 3-character piece forces a flush first; a single piece longer than
            // MAX_CACHED is still held whole after the clear, so the builder grows past its
            // initial capacity.
            if((strValue.length()+buffer.length())<=MAX_CACHED){
                this.buffer.append(strValue);
            }else{
                boolean boolRet=this.flushBuffer();
                if(!boolRet){
                    return false;
                }
                // flushBuffer does not empty the builder, so without this clear the same text
                // would be written again on the next flush.
                this.clear();
                this.buffer.append(strValue);
            }
            return true;
        }catch(Exception ex){
            LOG.error("Error when store output info.! {}", ex.getMessage());
            return false;
        }
    }

    /**
     * 保存一行文本信息
     * @param strValue 待保存的文本
     * @return 保存成功是否
     */
    public boolean appendLine(String strValue){
        if(this.writer==null){
            return false;
        }
        if (this.dryRun) {
            return true;
        }
        try{
            // The 2 counts the CRLF added after the text; this method leaves fieldWritten
            // untouched.
            if((strValue.length()+2+buffer.length())<=MAX_CACHED){
                this.buffer.append(strValue);
                this.buffer.append("\r\n");
            }else{
                boolean boolRet=this.flushBuffer();
                if(!boolRet){
                    return false;
                }
                this.clear();
                this.buffer.append(strValue);
                this.buffer.append("\r\n");
            }
            return true;
        }catch(Exception ex){
             LOG.error("Error when store output info.! {}", ex.getMessage());
            return false;
        }
    }

    /**
     * 关闭文件
     */
    public void close() {
        if(this.writer!=null){
            try{
                // The buffer is cleared only once its contents reached the writer; the writer is
                // closed and set to null in finally even if its own flush throws, and any
                // exception is then swallowed.
                if (!this.dryRun && this.flushBuffer()) {
                    this.clear();
                }
                try{
                    this.writer.flush();
                }finally{
                    this.writer.close();
                    this.writer=null;
                }
                this.enabled = false;
                this.fieldWritten = false;
            }catch(Exception ex){
                //未处理
            }
        }
    }

    /**
     * 刷新文件
     */
    public void flush() {
        if(this.writer!=null){
            try{
                if (!this.dryRun && this.flushBuffer()) {
                    this.clear();
                }
                this.writer.flush();
            }catch(Exception ex){
                //未处理
            }
        }
    }

    /**
     * 选择可写状态
     * @param boolValue 可写状态
     */
    public void setEnabled(boolean boolValue){
        this.enabled=boolValue;
        // Resetting fieldWritten makes the next writeValue start a fresh row without a leading
        // comma.
        this.fieldWritten = false;
    }

    /**
     *
     * @return 可写状态
     */
    public boolean isEnabled(){
        return this.enabled;
    }

    /**
     * 以 CSV 字段形式添加值
     *
     * @param strValue 待添加的文本
     * @return <code>true</code> 如果成功
     */
    public boolean writeValue(String strValue) {
        if (this.writer == null) {
            return false;
        }
        if (this.dryRun) {
            return true;
        }
        // A comma goes before every field except the first in a row; fieldWritten carries that
        // state across calls until endRow.
        if (this.fieldWritten && !this.appendRaw(",")) {
            return false;
        }
        if (!this.appendRaw(this.quote(strValue))) {
            return false;
        }
        this.fieldWritten = true;
        return true;
    }

    /**
     * 以 CSV 行形式添加一行值
     *
     * @param strValues 行值数组
     * @return <code>true</code> 如果成功
     */
    public boolean writeRow(String... strValues) {
        if (strValues != null) {
            for (String strValue : strValues) {
                if (!this.writeValue(strValue)) {
                    return false;
                }
            }
        }
        // A null or empty argument writes nothing, because endRow adds a line break only after at
        // least one field.
        return this.endRow();
    }

    /**
     * 结束当前行
     *
     * @return <code>true</code> 如果成功
     */
    public boolean endRow() {
        if (this.writer == null) {
            return false;
        }
        if (this.dryRun) {
            this.fieldWritten = false;
            return true;
        }
        // Ending a row that has no fields does nothing, so the CSV methods never produce blank
        // lines.
        if (!this.fieldWritten) {
            return true;
        }
        if (!this.appendRaw("\r\n")) {
            return false;
        }
        this.fieldWritten = false;
        return true;
    }

    /**
     * RFC 4180 CSV 字段转义。
     */
    private String quote(String value) {
        String strValue = value == null ? "" : value;
        // Every value is quoted even without special characters; for example a"b becomes "a""b"
        // and null becomes an empty quoted pair.
        return "\"" + strValue.replace("\"", "\"\"") + "\"";
    }

    /**
     * 清除缓冲区
     */
    private void clear(){
        this.buffer.setLength(0);
    }

    /**
     * 将数据缓存刷新到文件系统中
     * @return 刷新成功是否
     */
    private boolean flushBuffer(){
        if (this.buffer.length() == 0) {
            return true;
        }
        try{
            this.writer.write(this.buffer.toString());
            return true;
        }catch(Exception ex){
            LOG.error("Error when writing output info for DBR-0001 {}", ex.getMessage());
            return false;
        }
    }

    /**
     * 打开或创建文件
     * @param strFileName 文件路径
     * @return 打开文件是否成功
     */
    public boolean open(String strFileName){
        return this.openFile(strFileName, false);
    }

    /**
     * 打开或创建文件；boolDryRun 为 true 时只打开文件而不写入数据。
     */
    public boolean openFile(String strFileName, boolean boolDryRun){
        try{
            // Closing first sends pending text to the previously opened file; clear then drops
            // anything a failed flush left behind so it cannot reach the new file.
            this.close();
            this.clear();
            this.writer=null;
            this.dryRun = boolDryRun;
            this.enabled = false;
            this.fieldWritten = false;
            this.writer=new BufferedWriter(new FileWriter(new File(strFileName),true),8192);
            return true;
        }catch(Exception ex){
            // After a failed open the writer is null, so later writes return false instead of
            // throwing.
            this.writer=null;
            LOG.error("Cannot generate the required file: {}", strFileName);
            return false;
        }
    }
}
