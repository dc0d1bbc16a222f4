package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the SQL*Loader control file that goes beside an unloaded data file.
 */
final class ControlFileWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ControlFileWriter.class);

    private ControlFileWriter() {
    }

    /**
     * With the unloader's default separator (a blank) and the current enclosure
     * (AppConfig.quoteChar, which setQuoteChar keeps, or a double quote).
     */
    static void write(String ctlFile, String dataFile, String tableName, String[] columnNames,
            String[] columnTypes) {
        String enclosure = AppConfig.quoteChar != null ? AppConfig.quoteChar : "\"";
        write(ctlFile, dataFile, tableName, columnNames, columnTypes, " ", enclosure);
    }

    /**
     * Writes an SQL*Loader control file for the given data file and columns.
     *
     * @param ctlFile     path of the control file to write
     * @param dataFile    the data file referenced by INFILE
     * @param tableName   the target table name
     * @param columnNames the column names
     * @param columnTypes the column types
     * @param separator   the field separator of the data file
     * @param enclosure   the quote around each field
     */
    static void write(String ctlFile, String dataFile, String tableName, String[] columnNames,
            String[] columnTypes, String separator, String enclosure) {
        // Names and types must pair up one to one; otherwise no file is written.
        if (columnNames.length != columnTypes.length) {
            LOG.error("Plz check column template file. The number of column names and types are not the same.");
            return;
        }

        StringBuilder sb = new StringBuilder(256);

        File file = new File(ctlFile);

        // Example for table "scott.emp", separator ',' and enclosure '"': LOAD DATA, INFILE
        // 'scott.emp.dat', APPEND, INTO TABLE scott.emp, FIELDS TERMINATED BY ',', OPTIONALLY
        // ENCLOSED BY '"', TRAILING NULLCOLS (, then one quoted column name per line. INFILE holds
        // only the file name, without its directory.
        sb.append("LOAD DATA\nINFILE  '");
        sb.append(new File(dataFile).getName());
        sb.append('\'');
        sb.append("\nAPPEND\nINTO TABLE ");
        sb.append(tableName);
        sb.append("\nFIELDS TERMINATED BY '");
        sb.append(separator);
        sb.append("'\nOPTIONALLY ENCLOSED BY '");

        if (enclosure.equals("'")) {
            sb.append("''");
        } else {
            sb.append(enclosure);
        }

        sb.append("'\nTRAILING NULLCOLS (\n");

        int count = columnTypes.length;

        for (int i = 0; i < count; i++) {
            sb.append("\"");
            sb.append(columnNames[i]);
            sb.append("\" ");

            // Types are compared ignoring case. Date, timestamp, long and long_raw columns get a
            // format or length clause; other types get none.
            if (columnTypes[i].equalsIgnoreCase("date")) {
                sb.append("DATE  \"DD-MON-YYYY HH24:MI:SS AD\"  ");
            }
            if (columnTypes[i].equalsIgnoreCase("TIMESTAMP")) {
                sb.append("TIMESTAMP  \"DD-MON-YYYY HH24:MI:SS.FF AD\" ");
            }
            if (columnTypes[i].equalsIgnoreCase("TIMESTAMP_WITH_TIME_ZONE")) {
                sb.append("TIMESTAMP WITH TIME ZONE  \"DD-MON-YYYY HH24:MI:SS.FF AD TZR\" ");
            }
            if (columnTypes[i].equalsIgnoreCase("TIMESTAMP_WITH_LOCAL_TIME_ZONE")) {
                sb.append("TIMESTAMP WITH LOCAL TIME ZONE  \"DD-MON-YYYY HH24:MI:SS.FF AD TZR\" ");
            }
            if (columnTypes[i].equalsIgnoreCase("long") || columnTypes[i].equalsIgnoreCase("long_raw")) {
                sb.append("CHAR (2100000000)  ");
            }

            // A comma follows every column except the last, which closes the list. With no columns
            // the loop does not run and the list is never closed.
            if (i != count - 1) {
                sb.append(",\n");
            } else {
                sb.append("\n)");
            }
        }

        // FileWriter replaces any existing file of that name.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file), 4096)) {
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        } catch (Exception e) {
            LOG.error("Error when generate sqlloader control file.  {}", e.getMessage());
        }
    }
}
