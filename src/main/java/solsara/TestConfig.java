/*
 * Holds the settings of a test run, with defaults, and fills them from a control file of KEY=value
 * lines. loadConfig reads the file line by line and hands each pair to applySetting. applySetting
 * maps known keys onto typed fields, turns DATAFILE and DATADIR entries into a list of existing
 * file paths, and keeps any other key in a map of extra settings. Path settings are checked
 * against the file system as they are read, and a rejected path only produces a warning, so a
 * config can load with fewer data files than were listed. After loading, the setters can override
 * any value, and printConfiguration reports the result together with file sizes.
 */
package solsara;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestConfig
{
    /**
     * isDictMode matches this value exactly; values read from a control file are lowercased, but
     * values given to setTestMode are not.
     */
    private String testMode = "nondictmode";
    /**
     * Stays null unless a SYSTEM_FILE entry names a file that exists.
     */
    private String systemFile = null;
    private String characterSet = "UTF8";
    private String ncharacterSet = "UTF16";
    private String bootstrapCharset = null;
    private boolean bigEndian = false;
    private String dbName = "TESTDB";
    /**
     * Kept in the order the entries are read; the same path given twice is added twice.
     */
    private List<String> dataFiles = new ArrayList<>();
    private String outputDir = "./test_output";
    private boolean verbose = true;
    /**
     * printConfiguration reports a value of 0 as unlimited, and the same holds for
     * maxRowsPerTable.
     */
    private int maxTables = 10;
    private int maxRowsPerTable = 100;
    private boolean processDeleted = false;
    private boolean skipScan = false;
    private boolean skipUnload = false;
    private boolean skipValidation = false;
    /**
     * Keys here are the uppercased keys from the control file, so lookups through getExtraSetting
     * must use upper case.
     */
    private Map<String, String> extraSettings = new HashMap<>();
    
    public TestConfig()
    {
    }
    
    public static TestConfig loadConfig(String controlFilePath) throws IOException
    {
        File controlFile = new File(controlFilePath);
        // The existence check gives a clearer message before the reader is opened; a file that
        // exists but cannot be opened still fails with an IOException from the reader.
        if (!controlFile.exists())
        {
            throw new IOException("Control file not found: " + controlFilePath);
        }
        
        TestConfig config = new TestConfig();
        try (BufferedReader reader = new BufferedReader(new FileReader(controlFile, StandardCharsets.UTF_8)))
        {
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null)
            {
                // Counted before the skip checks, so the line numbers in warnings match the
                // physical lines of the file, blank and comment lines included.
                lineNum++;
                line = line.trim();
                
                // A # starts a comment only at the beginning of the trimmed line; a # inside a
                // value is kept.
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                
                int eqPos = line.indexOf('=');
                // Rejects lines with no '=' (index -1) and lines whose key would be empty (index
                // 0).
                if (eqPos <= 0)
                {
                    System.err.println("Warning: Invalid line " + lineNum + ": " + line);
                    continue;
                }
                
                // Only the first '=' splits the line, so for 'OUTPUT_DIR = a=b' the key is
                // OUTPUT_DIR and the value is a=b. The uppercasing makes keys case-insensitive.
                String key = line.substring(0, eqPos).trim().toUpperCase();
                String value = line.substring(eqPos + 1).trim();
                
                // A non-numeric value for MAX_TABLES or MAX_ROWS_PER_TABLE throws
                // NumberFormatException here, which leaves loadConfig unwrapped rather than as an
                // IOException.
                config.applySetting(key, value);
            }
        }
        
        return config;
    }
    
    /**
     * For single-valued keys a later line overrides an earlier one, while DATAFILE and DATADIR
     * entries accumulate.
     */
    private void applySetting(String key, String value)
    {
        switch (key)
        {
            case "TEST_MODE":
            case "MODE":
                testMode = value.toLowerCase();
                break;
            case "SYSTEM_FILE":
            case "SYSTEMFILE":
                // A missing file leaves any previously set systemFile unchanged.
                if (!new File(value).exists())
                {
                    System.err.println("Warning: SYSTEM tablespace file not found: " + value);
                }
                else
                {
                    systemFile = value;
                    System.out.println("SYSTEM tablespace: " + value);
                }
                break;
            case "CHARACTER_SET":
                characterSet = value;
                break;
            case "NCHARACTER_SET":
                ncharacterSet = value;
                break;
            case "BOOTSTRAP_CHARSET":
                bootstrapCharset = value;
                break;
            case "BIG_ENDIAN":
                // Boolean.parseBoolean gives true only for 'true' in any letter case; every other
                // value, including 'yes' or '1', gives false. The same rule applies to every
                // boolean key below.
                bigEndian = Boolean.parseBoolean(value);
                break;
            case "DB_NAME":
                dbName = value;
                break;
            case "OUTPUT_DIR":
                outputDir = value;
                break;
            case "VERBOSE":
                verbose = Boolean.parseBoolean(value);
                break;
            case "MAX_TABLES":
                maxTables = Integer.parseInt(value);
                break;
            case "MAX_ROWS_PER_TABLE":
                maxRowsPerTable = Integer.parseInt(value);
                break;
            case "PROCESS_DELETED":
                processDeleted = Boolean.parseBoolean(value);
                break;
            case "SKIP_SCAN":
                skipScan = Boolean.parseBoolean(value);
                break;
            case "SKIP_UNLOAD":
                skipUnload = Boolean.parseBoolean(value);
                break;
            case "SKIP_VALIDATION":
                skipValidation = Boolean.parseBoolean(value);
                break;
            case "DATAFILE":
                addDataFile(value);
                break;
            case "DATADIR":
                addDataFilesFromDir(value);
                break;
            default:
                // Keys that match no case above, misspelled known keys included, land here
                // silently instead of producing a warning.
                extraSettings.put(key, value);
                break;
        }
    }
    
    public void addDataFile(String path)
    {
        File f = new File(path);
        // The path is stored as given, relative or absolute, while addDataFilesFromDir stores
        // absolute paths.
        if (!f.exists())
        {
            System.err.println("Warning: Data file not found: " + path);
        }
        else
        {
            dataFiles.add(path);
        }
    }
    
    public void addDataFilesFromDir(String dirPath)
    {
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            System.err.println("Warning: Data directory not found: " + dirPath);
            return;
        }
        if (!dir.isDirectory())
        {
            System.err.println("Warning: Not a directory: " + dirPath);
            return;
        }
        
        // The filter keeps regular files only, so subdirectories are not searched. listFiles
        // returns null on an I/O error, hence the null check, and it does not specify an order, so
        // the order in which files are added may vary.
        File[] files = dir.listFiles(java.io.File::isFile);
        if (files != null && files.length > 0)
        {
            System.out.println("Scanning directory: " + dirPath);
            for (File f : files)
            {
                dataFiles.add(f.getAbsolutePath());
                System.out.println("  Found: " + f.getName());
            }
        }
        else
        {
            System.err.println("Warning: No files found in: " + dirPath);
        }
    }
    
    public String getTestMode()
    {
        return testMode;
    }
    
    public void setTestMode(String mode)
    {
        this.testMode = mode;
    }
    
    public boolean isDictMode()
    {
        // Three spellings select dictionary mode; any other value, including null, means
        // non-dictionary mode.
        return "dictmode".equals(testMode) || "dict".equals(testMode) || "dm".equals(testMode);
    }
    
    public String getSystemFile()
    {
        return systemFile;
    }
    
    public void setSystemFile(String file)
    {
        this.systemFile = file;
    }
    
    public String getBootstrapCharset()
    {
        return bootstrapCharset;
    }
    
    public void setBootstrapCharset(String charset)
    {
        this.bootstrapCharset = charset;
    }
    
    public String getCharacterSet()
    {
        return characterSet;
    }
    
    public void setCharacterSet(String charset)
    {
        this.characterSet = charset;
    }
    
    public String getNcharacterSet()
    {
        return ncharacterSet;
    }
    
    public void setNcharacterSet(String ncharset)
    {
        this.ncharacterSet = ncharset;
    }
    
    public boolean isBigEndian()
    {
        return bigEndian;
    }
    
    public void setBigEndian(boolean bigEndian)
    {
        this.bigEndian = bigEndian;
    }
    
    public String getDbName()
    {
        return dbName;
    }
    
    public void setDbName(String dbName)
    {
        this.dbName = dbName;
    }
    
    public List<String> getDataFiles()
    {
        // Returns the live list; changes the caller makes affect what getDataFileArray and
        // printConfiguration see.
        return dataFiles;
    }
    
    public String[] getDataFileArray()
    {
        return dataFiles.toArray(new String[0]);
    }
    
    public String getOutputDir()
    {
        return outputDir;
    }
    
    public void setOutputDir(String outputDir)
    {
        this.outputDir = outputDir;
    }
    
    public boolean isVerbose()
    {
        return verbose;
    }
    
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }
    
    public int getMaxTables()
    {
        return maxTables;
    }
    
    public void setMaxTables(int maxTables)
    {
        this.maxTables = maxTables;
    }
    
    public int getMaxRowsPerTable()
    {
        return maxRowsPerTable;
    }
    
    public void setMaxRowsPerTable(int maxRowsPerTable)
    {
        this.maxRowsPerTable = maxRowsPerTable;
    }
    
    public boolean isProcessDeleted()
    {
        return processDeleted;
    }
    
    public void setProcessDeleted(boolean processDeleted)
    {
        this.processDeleted = processDeleted;
    }
    
    public boolean isSkipScan()
    {
        return skipScan;
    }
    
    public void setSkipScan(boolean skipScan)
    {
        this.skipScan = skipScan;
    }
    
    public boolean isSkipUnload()
    {
        return skipUnload;
    }
    
    public void setSkipUnload(boolean skipUnload)
    {
        this.skipUnload = skipUnload;
    }
    
    public boolean isSkipValidation()
    {
        return skipValidation;
    }
    
    public void setSkipValidation(boolean skipValidation)
    {
        this.skipValidation = skipValidation;
    }
    
    public String getExtraSetting(String key)
    {
        return extraSettings.get(key);
    }
    
    public void setExtraSetting(String key, String value)
    {
        extraSettings.put(key, value);
    }
    
    /**
     * Besides answering, prints an error to stderr when the list is empty.
     */
    public boolean hasDataFiles()
    {
        if (dataFiles.isEmpty())
        {
            System.err.println("Error: No data files configured");
            return false;
        }
        return true;
    }
    
    public void printConfiguration()
    {
        System.out.println("Configuration:");
        System.out.println("  TEST_MODE          = " + testMode + (isDictMode() ? " (Dictionary Mode)" : " (Non-Dict Mode)"));
        // The system file is listed only in dictionary mode, even when it has been set.
        if (isDictMode() && systemFile != null)
        {
            System.out.println("  SYSTEM_FILE        = " + systemFile);
        }
        System.out.println("  CHARACTER_SET      = " + characterSet);
        System.out.println("  NCHARACTER_SET     = " + ncharacterSet);
        if (bootstrapCharset != null)
        {
            System.out.println("  BOOTSTRAP_CHARSET  = " + bootstrapCharset);
        }
        System.out.println("  BIG_ENDIAN         = " + bigEndian);
        System.out.println("  OUTPUT_DIR         = " + outputDir);
        System.out.println("  DB_NAME            = " + dbName);
        System.out.println("  MAX_TABLES         = " + (maxTables == 0 ? "unlimited" : maxTables));
        System.out.println("  MAX_ROWS_PER_TABLE = " + (maxRowsPerTable == 0 ? "unlimited" : maxRowsPerTable));
        System.out.println("  VERBOSE            = " + verbose);
        System.out.println();
        System.out.println("Data files (" + dataFiles.size() + "):");
        long totalSize = 0;
        for (String df : dataFiles)
        {
            File f = new File(df);
            // File.length returns 0 for a path that no longer exists, so such a file adds nothing
            // to the total.
            long size = f.length();
            totalSize += size;
            System.out.println("  - " + df + " (" + formatSize(size) + ")");
        }
        System.out.println("Total size: " + formatSize(totalSize));
    }
    
    /**
     * Uses 1024-based units; example: 1536 bytes is not below 1024 but is below 1048576, so it
     * prints as 1.50 KB.
     */
    private String formatSize(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " B";
        }
        else if (bytes < 1024 * 1024)
        {
            return String.format("%.2f KB", bytes / 1024.0);
        }
        else if (bytes < 1024 * 1024 * 1024)
        {
            return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
        }
        else
        {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
