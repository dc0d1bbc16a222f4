package solsara;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of column templates, kept in memory. A template is registered under (schema, table),
 * lower-cased; a template path "./Template/&lt;schema&gt;.&lt;table&gt;.template" names the same
 * key. initAll adds the system templates the bootstrap unload needs: bootstrap$ and the sys
 * dictionary tables, whose columns follow the dbr_* tables they are loaded into.
 */
public final class ColumnTemplateFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ColumnTemplateFactory.class);

    private static final String TEMPLATE_DIR = "./Template/";
    private static final String TEMPLATE_EXT = ".template";

    private static final ColumnTemplateFactory INSTANCE = new ColumnTemplateFactory();

    private final Map<String, ColumnTemplate> templates = new ConcurrentHashMap<>();

    private ColumnTemplateFactory() {
    }

    public static ColumnTemplateFactory getInstance() {
        return INSTANCE;
    }

    /** Registers the system templates and returns the registry. */
    public static ColumnTemplateFactory initAll() {
        INSTANCE.registerSystem("bootstrap$", null, null,
                "LINE# number, OBJ# number, SQL_TEXT varchar2");
        INSTANCE.registerSystem("obj$", null, null,
                "OBJ# number, DATAOBJ# number, OWNER# number, NAME varchar2, NAMESPACE number,"
                + " SUBNAME varchar2, TYPE# number, CTIME ignore, MTIME ignore, STIME ignore,"
                + " STATUS number, REMOTEOWNER varchar2, LINKNAME varchar2, FLAGS number, OID$ hexraw,"
                + " SPARE1 number, SPARE2 number, SPARE3 number, SPARE4 varchar2, SPARE5 varchar2,"
                + " SPARE6 ignore");
        INSTANCE.registerSystem("user$", "c_user#", "USER# number",
                "NAME varchar2, TYPE# number, PASSWORD varchar2, DATATS# number, TEMPTS# number,"
                + " CTIME ignore, PTIME ignore, EXPTIME ignore, LTIME ignore, RESOURCE$ number,"
                + " AUDIT$ varchar2, DEFROLE number, DEFGRP# number, DEFGRP_SEQ# number, ASTATUS number,"
                + " LCOUNT number, DEFSCHCLASS varchar2, EXT_USERNAME varchar2, SPARE1 number,"
                + " SPARE2 number, SPARE3 number, SPARE4 varchar2, SPARE5 varchar2, SPARE6 ignore");
        INSTANCE.registerSystem("tab$", "c_obj#", "OBJ# number",
                "DATAOBJ# number, TS# number, FILE# number, BLOCK# number, BOBJ# number, TAB# number,"
                + " COLS number, CLUCOLS number, PCTFREE$ number, PCTUSED$ number, INITRANS number,"
                + " MAXTRANS number, FLAGS number, AUDIT$ varchar2, ROWCNT number, BLKCNT number,"
                + " EMPCNT number, AVGSPC number, CHNCNT number, AVGRLN number, AVGSPC_FLB number,"
                + " FLBCNT number, ANALYZETIME ignore, SAMPLESIZE number, DEGREE number,"
                + " INSTANCES number, INTCOLS number, KERNELCOLS number, PROPERTY number,"
                + " TRIGFLAG number, SPARE1 number, SPARE2 number, SPARE3 number, SPARE4 varchar2,"
                + " SPARE5 varchar2, SPARE6 ignore");
        INSTANCE.registerSystem("col$", "c_obj#", "OBJ# number",
                "COL# number, SEGCOL# number, SEGCOLLENGTH number, OFFSET number, NAME varchar2,"
                + " TYPE# number, LENGTH number, FIXEDSTORAGE number, PRECISION# number, SCALE number,"
                + " NULL$ number, DEFLENGTH number, DEFAULT$ ignore, INTCOL# number, PROPERTY number,"
                + " CHARSETID number, CHARSETFORM number, SPARE1 number, SPARE2 number, SPARE3 number,"
                + " SPARE4 varchar2, SPARE5 varchar2, SPARE6 ignore");
        return INSTANCE;
    }

    /**
     * A sys template from "NAME type, ..." lists: the cluster key section first when the table
     * lives in a cluster. bootstrap$ is registered under its bare name as well.
     */
    private void registerSystem(String table, String cluster, String keyColumns, String columns) {
        ColumnTemplate t = new ColumnTemplate("sys", table);
        if (cluster != null) {
            List<String>[] key = parseColumns(keyColumns);
            t.addSection(cluster, key[0], key[1]);
        }
        List<String>[] cols = parseColumns(columns);
        t.addSection(table, cols[0], cols[1]);
        templates.put(key("sys", table), t);
        if (table.equals("bootstrap$")) {
            templates.put(table, t);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String>[] parseColumns(String list) {
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String def : list.split(",")) {
            String[] parts = def.trim().split("\\s+", 2);
            names.add(parts[0]);
            types.add(parts[1]);
        }
        return new List[] {names, types};
    }

    private static String key(String schema, String table) {
        return (schema == null ? "" : schema.toLowerCase(Locale.ROOT)) + "."
                + table.toLowerCase(Locale.ROOT);
    }

    /** A system template by name (bootstrap$). */
    public ColumnTemplate getTemplate(String name) {
        return templates.get(name.toLowerCase(Locale.ROOT));
    }

    /** The template of schema.table, or null. */
    public ColumnTemplate findTemplate(String schema, String table) {
        if (table == null) {
            return null;
        }
        return templates.get(key(schema, table));
    }

    /**
     * Creates and registers a template with one section. The first argument is a template path
     * (the template is registered under the schema and table the path names, and the section is
     * called {@code table}) or a schema (registered under schema.table). Returns null when the
     * names and types do not pair up.
     */
    public ColumnTemplate createTemplate(String schemaOrPath, String table, ArrayList names,
            ArrayList types, String nlsVersion) {
        if (names == null || types == null || names.size() != types.size() || table == null) {
            LOG.error("Cannot create template {}: names and types do not pair up", table);
            return null;
        }
        String[] parsed = parseSchemaTable(schemaOrPath);
        String schema = parsed != null ? parsed[0] : schemaOrPath;
        String name = parsed != null ? parsed[1] : table;
        ColumnTemplate t = new ColumnTemplate(schema, name);
        t.addSection(table, toStrings(names), toStrings(types));
        templates.put(key(schema, name), t);
        return t;
    }

    /**
     * Appends a section named {@code table} to the template the path names, as the member table
     * after the cluster key. False when that template does not exist.
     */
    public boolean writeTemplate(String templatePath, String table, ArrayList<String> names,
            ArrayList<String> types) {
        String[] parsed = parseSchemaTable(templatePath);
        ColumnTemplate t = parsed == null ? null : findTemplate(parsed[0], parsed[1]);
        if (t == null || names.size() != types.size()) {
            LOG.error("Cannot append {} to template {}", table, templatePath);
            return false;
        }
        t.addSection(table, names, types);
        return true;
    }

    private static List<String> toStrings(List<?> list) {
        List<String> out = new ArrayList<>(list.size());
        for (Object o : list) {
            out.add(o == null ? null : o.toString());
        }
        return out;
    }

    /** "./Template/scott.emp.template" for schema SCOTT and table EMP. */
    public static String buildTemplatePath(String schema, String table) {
        return TEMPLATE_DIR + schema.toLowerCase(Locale.ROOT) + "." + table.toLowerCase(Locale.ROOT)
                + TEMPLATE_EXT;
    }

    /**
     * {schema, table} from a template path: the file name without ".template", split at its first
     * dot. Null when the argument is not such a path.
     */
    public static String[] parseSchemaTable(String path) {
        if (path == null || !path.endsWith(TEMPLATE_EXT)) {
            return null;
        }
        String file = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        file = file.substring(0, file.length() - TEMPLATE_EXT.length());
        int dot = file.indexOf('.');
        if (dot <= 0 || dot == file.length() - 1) {
            return null;
        }
        return new String[] {file.substring(0, dot), file.substring(dot + 1)};
    }
}
