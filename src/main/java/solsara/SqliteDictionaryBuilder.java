/*
 * Turns Oracle SYSTEM data files into a SQLite dictionary file and returns that file's canonical
 * path. buildDictionary checks and canonicalizes every input path and asks a factory for a
 * DictionaryBuild. It then drives the build in a fixed order: readiness check, naming, choice of
 * source file, build, and lookup of the resulting file, throwing IOException at the first step
 * that fails. The default factory wraps DbRecoverer in an adapter, and the package-private
 * overload accepts any other factory.
 */
package solsara;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * Builds a SolsaRa SQLite dictionary from Oracle SYSTEM data files.
 */
public final class SqliteDictionaryBuilder {

    /**
     * Used for the default dictionary name: LOGMINER_DICT_ followed by local time down to the
     * second as 14 digits.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Holds static methods only; no instance is ever created.
     */
    private SqliteDictionaryBuilder() {
    }

    public static String buildDictionary(String[] systemDbfs, boolean bigEndian, String dictName)
            throws IOException, SQLException {
        return buildDictionary(systemDbfs, bigEndian, dictName, SystemDictionaryAdapter::new);
    }

    static String buildDictionary(String[] systemDbfs, boolean bigEndian, String dictName,
                                  DictionaryFactory factory) throws IOException, SQLException {
        // Path checks run before the factory is called, so a bad path fails before any builder
        // exists. The factory receives canonical paths in input order.
        String[] resolvedSystemFiles = resolveDataFiles(systemDbfs);
        DictionaryBuild builder = factory.create(resolvedSystemFiles, bigEndian);
        if (!builder.isReady()) {
            throw new IOException("SolsaRa failed to initialize SYSTEM data files: "
                    + Arrays.toString(resolvedSystemFiles));
        }

        String effectiveDictName = dictName;
        // A null or blank name is replaced by the timestamped default.
        if (effectiveDictName == null || effectiveDictName.isBlank()) {
            effectiveDictName = "LOGMINER_DICT_" + TIMESTAMP_FORMAT.format(LocalDateTime.now());
        }
        builder.setDictionaryName(effectiveDictName);

        String sourceDataFile = builder.getPrimaryDataFile();
        // If the builder reports no primary file, the first SYSTEM file given is used instead.
        if (sourceDataFile == null || sourceDataFile.isBlank()) {
            sourceDataFile = resolvedSystemFiles[0];
        }
        if (!builder.buildFrom(sourceDataFile)) {
            throw new IOException("Failed to build dictionary from SYSTEM data file: " + sourceDataFile);
        }

        File dictionaryFile = dictionaryFile(builder.getDictionaryPath());
        // A true result from buildFrom is not enough: the .db file must also exist as a regular
        // file.
        if (!dictionaryFile.isFile()) {
            throw new IOException("Dictionary SQLite database was not created: " + dictionaryFile.getCanonicalPath());
        }
        return dictionaryFile.getCanonicalPath();
    }

    private static String[] resolveDataFiles(String[] systemDbfs) throws IOException {
        // Every entry must name an existing regular file. For a null entry, the message shows
        // null.
        if (systemDbfs == null || systemDbfs.length == 0) {
            throw new IOException("No SYSTEM data files supplied for dictionary build");
        }

        String[] resolved = new String[systemDbfs.length];
        for (int i = 0; i < systemDbfs.length; i++) {
            if (systemDbfs[i] == null || systemDbfs[i].isBlank()) {
                throw new IOException("SYSTEM data file not found: " + systemDbfs[i]);
            }

            File file = new File(systemDbfs[i]);
            if (!file.isFile()) {
                throw new IOException("SYSTEM data file not found: " + systemDbfs[i]);
            }
            resolved[i] = file.getCanonicalPath();
        }
        return resolved;
    }

    private static File dictionaryFile(String dictionaryPath) {
        // Appends .db unless the path already ends with it, so dict becomes dict.db and dict.db
        // stays unchanged. A null or blank path maps to .db relative to the working directory.
        if (dictionaryPath == null || dictionaryPath.isBlank()) {
            return new File(".db");
        }
        if (dictionaryPath.endsWith(".db")) {
            return new File(dictionaryPath);
        }
        return new File(dictionaryPath + ".db");
    }

    /**
     * Creates a builder from canonical SYSTEM paths. An IOException thrown here propagates out of
     * buildDictionary.
     */
    interface DictionaryFactory {
        DictionaryBuild create(String[] systemDbfs, boolean bigEndian) throws IOException;
    }

    /**
     * buildDictionary calls these once each, in declaration order, and reads getDictionaryPath
     * only after buildFrom has returned true.
     */
    interface DictionaryBuild {
        boolean isReady();

        void setDictionaryName(String dictName);

        String getPrimaryDataFile();

        boolean buildFrom(String dataFilePath) throws SQLException;

        String getDictionaryPath();
    }

    /**
     * Forwards each DictionaryBuild call to one DbRecoverer method. The DbRecoverer is created in
     * the constructor, so any IOException it raises surfaces from factory.create.
     */
    private static final class SystemDictionaryAdapter implements DictionaryBuild {
        private final DbRecoverer builder;

        private SystemDictionaryAdapter(String[] systemDbfs, boolean bigEndian) throws IOException {
            this.builder = new DbRecoverer(systemDbfs, bigEndian);
        }

        @Override
        public boolean isReady() {
            return builder.isRecovered();
        }

        @Override
        public void setDictionaryName(String dictName) {
            builder.startCapture(dictName);
        }

        @Override
        public String getPrimaryDataFile() {
            return builder.getErrorPath();
        }

        @Override
        public boolean buildFrom(String dataFilePath) {
            return builder.recoverDatabase(dataFilePath);
        }

        @Override
        public String getDictionaryPath() {
            return builder.getSqlitePath();
        }
    }
}
