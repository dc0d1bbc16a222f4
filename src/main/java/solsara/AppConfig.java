/*
 * Holds the program's shared settings as static members: fixed codes and flag bits, SQL text that
 * creates and indexes the dbr_ catalog tables, the _st_ statistics tables and the x_ and asm_
 * tables, and mutable globals that other classes read and set at run time. Static initialisation
 * builds three derived values: the 1002-column sample-data column list, the table join query and
 * the map from type name to numeric code. Licence state passes from setLicenceKeys, which fills
 * activeLicenceKeys and confirmedDbName, to checkLicenceLevel, which looks one active key up in
 * licenceRecords and maps the verified licence type to a number. A per-thread code falls back to a
 * shared default when a thread has set none.
 */
package solsara;

import com.solsara.DBRConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so each mutable field below holds one process-wide value shared by every
 * thread; only threadCode keeps a separate value per thread.
 */
public class AppConfig {
    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    /**
     * checkLicenceLevel returns the literals 10000 and 100000 rather than reading these two
     * fields, so changing a value here does not change that method's result.
     */
    private static final int LICENCE_NONE_LIMIT = 10000;
    private static final int LICENCE_STANDARD_LIMIT = 100000;
    /**
     * Same value that checkLicenceLevel returns for an Enterprise licence, so callers can compare
     * that method's result against this constant.
     */
    public static final int LICENCE_UNLIMITED = -1;
    private static final int DEFAULT_NONE = -1;
    /**
     * getBatchSize and getSentinelCode return the literals 100 and -6449 instead of reading these
     * private fields; keep both places equal when changing either.
     */
    private static final int BATCH_SIZE = 100;
    private static final int SENTINEL_CODE = -6449;
    public static final int FLAG_NONE = 0;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    /**
     * Equal to Long.MAX_VALUE, the largest value a long can hold (2^63 - 1).
     */
    public static final long MAX_LONG_VALUE = 9223372036854775807L;
    /**
     * Each FLAG_BIT value is a single power of two, so several can be combined with | and tested
     * with (value & FLAG_BIT_x) != 0; no bits between 128 and 2048 are defined. FLAG_BIT_32 and
     * FLAG_BIT_64 equal the bits that JOIN_QUERY_SQL tests in dbr_PROPERTY.
     */
    public static final int FLAG_BIT_1 = 1;
    public static final int FLAG_BIT_2 = 2;
    public static final int FLAG_BIT_4 = 4;
    public static final int FLAG_BIT_8 = 8;
    public static final int FLAG_BIT_16 = 16;
    public static final int FLAG_BIT_32 = 32;
    public static final int FLAG_BIT_64 = 64;
    public static final int FLAG_BIT_128 = 128;
    public static final int FLAG_BIT_2048 = 2048;
    public static final int FLAG_BIT_4096 = 4096;
    public static final int FLAG_BIT_8192 = 8192;
    public static final int FLAG_BIT_16384 = 16384;
    public static final int FLAG_BIT_32768 = 32768;
    /**
     * MASK_24 and MASK_24_ALT hold the same value 24, so a test against either one matches the
     * same input.
     */
    public static final int MASK_24 = 24;
    public static final int MASK_20 = 20;
    public static final int MASK_24_ALT = 24;
    public static final int MASK_14 = 14;
    public static final int CODE_FOUR = 4;
    public static final int CODE_TWO = 2;
    public static final int CODE_EIGHT = 8;
    public static final int CACHE_SIZE_8192 = 8192;
    public static final String ASSM_TAG = "ASSM";
    public static final String MSSM_TAG = "MSSM";
    public static final int CODE_TWO_B = 2;
    public static final int CODE_ZERO_B = 0;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR_B = 4;
    public static final int CODE_TWO_C = 2;
    public static final int CODE_THREE_B = 3;
    public static final int CODE_MINUS_ONE = -1;
    /**
     * -2 is the code buildTypeMap stores for IGNORE, and 1 is the code it stores for VARCHAR2,
     * VARCHAR and LONG.
     */
    public static final int CODE_MINUS_TWO = -2;
    public static final int CODE_ONE = 1;
    /**
     * 10000 and 10001 match the codes buildTypeMap stores for NVARCHAR2 and NCHAR.
     */
    public static final int CODE_10000 = 10000;
    public static final int CODE_10001 = 10001;
    public static final int CODE_TWO_D = 2;
    public static final int CODE_EIGHT_B = 8;
    public static final int CODE_NINE = 9;
    /**
     * From CODE_TWELVE to CODE_112, the values 12, 23, 96, 180, 181, 231, 113 and 112 match the
     * codes buildTypeMap stores for DATE, RAW, CHAR, TIMESTAMP, TIMESTAMP WITH TIME ZONE,
     * TIMESTAMP WITH LOCAL TIME ZONE, BLOB and CLOB. The value 24 has no entry there.
     */
    public static final int CODE_TWELVE = 12;
    public static final int CODE_TWENTY_THREE = 23;
    public static final int CODE_TWENTY_FOUR = 24;
    public static final int CODE_NINETY_SIX = 96;
    public static final int CODE_180 = 180;
    public static final int CODE_181 = 181;
    public static final int CODE_231 = 231;
    public static final int CODE_113 = 113;
    public static final int CODE_112 = 112;
    /**
     * Each of these column lists gives a name followed by a type word, one descriptor per line
     * after each embedded newline. The type words number, varchar2, char and ignore, without their
     * lengths, are keys of typeMap, while hexraw and the clean prefix have no entry there.
     */
    public static final String OBJ_TABLE_DEF = "OBJ$( OBJ# number, DATAOBJ# number, OWNER# number,\n    NAME clean varchar2(30), NAMESPACE ignore, SUBNAME varchar2(30),\n    TYPE# number, CTIME ignore, MTIME ignore, STIME ignore,\n    STATUS ignore, REMOTEOWNER ignore, LINKNAME ignore,\n    FLAGS ignore, OID$ hexraw)";
    public static final String TAB_TABLE_DEF = "TAB$( OBJ# number, DATAOBJ# number,\n    TS# number, FILE# number, BLOCK# number,\n    BOBJ# number, TAB# number, COLS number, CLUCOLS number,\n    PCTFREE$ ignore, PCTUSED$ ignore, INITRANS ignore, MAXTRANS ignore,\n    FLAGS ignore, AUDIT$ ignore, ROWCNT ignore, BLKCNT ignore,\n    EMPCNT ignore, AVGSPC ignore, CHNCNT ignore, AVGRLN ignore,\n    AVGSPC_FLB ignore, FLBCNT ignore,\n    ANALYZETIME ignore, SAMPLESIZE ignore,\n    DEGREE ignore, INSTANCES ignore,\n    INTCOLS ignore, KERNELCOLS number, PROPERTY number)";
    public static final String COL_TABLE_DEF = "COL$( OBJ# number, COL# number , SEGCOL# number,\n    SEGCOLLENGTH ignore, OFFSET ignore, NAME char(30),\n    TYPE# number, LENGTH number, FIXEDSTORAGE ignore,\n    PRECISION# number, SCALE number, NULL$ ignore, DEFLENGTH ignore,\n    DEFAULT$ ignore, INTCOL# number, PROPERTY number,\n    CHARSETID number, CHARSETFORM number)";
    public static final String USER_TABLE_DEF = "USER$( USER# number, NAME varchar2(30))";
    /**
     * These are plain create table statements without if not exists, so running one twice against
     * the same database fails on the second run. The statements from SOURCE_TABLE_SQL through
     * CCOL_INDEX_SQL use if not exists and can be rerun.
     */
    public static final String USER_TABLE_SQL = "create table dbr_user (dbr_user integer, dbr_name varchar(40), dbr_type bigint, dbr_PASSWORD varchar(40), dbr_DATATS bigint, dbr_TEMPTS bigint, dbr_CTIME timestamp, dbr_PTIME timestamp, dbr_EXPTIME timestamp, dbr_LTIME timestamp, dbr_RESOURCE bigint, dbr_AUDIT varchar(60), dbr_DEFROLE bigint, dbr_DEFGRP bigint, dbr_DEFGRP_SEQ bigint, dbr_ASTATUS bigint, dbr_LCOUNT bigint, dbr_DEFSCHCLASS varchar(40), dbr_EXT_USERNAME varchar(100), dbr_SPARE1 bigint, dbr_SPARE2 bigint, dbr_SPARE3 bigint, dbr_SPARE4 varchar(100), dbr_SPARE5 varchar(100), dbr_SPARE6 timestamp)";
    public static final String OBJ_TABLE_SQL = "create table dbr_obj (dbr_obj bigint, dbr_dataobj bigint, dbr_owner integer, dbr_name varchar(200), dbr_namespace bigint, dbr_subname varchar(200), dbr_type integer, dbr_ctime timestamp, dbr_mtime timestamp, dbr_stime timestamp, dbr_status bigint, dbr_remoteowner varchar(200), dbr_linkname varchar(128), dbr_flags bigint, dbr_oid varchar(200), dbr_spare1 bigint, dbr_spare2 bigint, dbr_spare3 bigint, dbr_spare4 varchar(1000), dbr_spare5 varchar(1000), dbr_spare6 timestamp)";
    public static final String TAB_TABLE_SQL = "create table dbr_tab (dbr_obj bigint, dbr_dataobj bigint, dbr_ts bigint, dbr_file integer, dbr_block bigint, dbr_bobj bigint, dbr_tab integer, dbr_cols bigint, dbr_CLUCOLS bigint, dbr_PCTFREE bigint, dbr_PCTUSED bigint, dbr_INITRANS bigint, dbr_MAXTRANS bigint, dbr_flags bigint, dbr_AUDIT varchar(60), dbr_rowcnt bigint, dbr_blkcnt bigint, dbr_EMPCNT bigint, dbr_AVGSPC bigint, dbr_CHNCNT bigint, dbr_AVGRLN bigint, dbr_AVGSPC_FLB bigint, dbr_FLBCNT bigint, dbr_ANALYZETIME timestamp, dbr_SAMPLESIZE bigint, dbr_DEGREE bigint, dbr_INSTANCES bigint, dbr_INTCOLS bigint, dbr_KERNELCOLS bigint, dbr_property bigint, dbr_TRIGFLAG bigint, SPARE1 bigint, SPARE2 bigint, SPARE3 bigint, SPARE4 varchar(100), SPARE5 varchar(100), SPARE6 timestamp)";
    public static final String COL_TABLE_SQL = "create table dbr_col (dbr_obj bigint, dbr_col bigint, dbr_segcol bigint, dbr_segcollength bigint, dbr_offset bigint, dbr_name varchar(999), dbr_type bigint, dbr_length bigint, dbr_FIXEDSTORAGE bigint, dbr_precision bigint, dbr_scale bigint, dbr_null bigint, dbr_DEFLENGTH bigint, dbr_SPARE6 timestamp, dbr_intcol bigint, dbr_property bigint, dbr_charsetid bigint, dbr_charsetform bigint, dbr_spare1 bigint, dbr_spare2 bigint, dbr_spare3 bigint, dbr_SPARE4 varchar(100), dbr_SPARE5 varchar(100), dbr_DEFAULT varchar(100))";
    public static final String PROPS_TABLE_SQL = "create table dbr_props (dbr_name varchar(30), dbr_value varchar(4000), dbr_comment varchar(4000))";
    public static final String EXTENT_INFO_TABLE_SQL = "create table dbr_extent_info (dataType int, dataobjid bigint, tablespaceNO bigint, rFile int, blockNO bigint, blockCount bigint, rdba varchar(10))";
    public static final String TABPART_TABLE_SQL = "create table dbr_tabpart (OBJ BIGINT, DATAOBJ BIGINT, BO BIGINT, PART BIGINT, TS BIGINT, FILE INT, BLOCK BIGINT, FLAGS BIGINT, ROWCNT BIGINT, BLKCNT BIGINT)";
    public static final String TABSUBPART_TABLE_SQL = "create table dbr_tabsubpart (OBJ BIGINT, DATAOBJ BIGINT,POBJ BIGINT, SUBPART BIGINT, FLAGS BIGINT, TS BIGINT, FILE INT, BLOCK BIGINT, ROWCNT BIGINT, BLKCNT BIGINT)";
    /**
     * The (ts, file, block) indexes here and below let a lookup by those three columns find
     * partition rows without scanning the whole table.
     */
    public static final String TABPART_INDEX_SQL = "create index ind_tabpart on dbr_tabpart (ts, file, block)";
    public static final String TABSUBPART_INDEX_SQL = "create index ind_tabsubpart on dbr_tabsubpart (ts, file, block)";
    /**
     * Returns only users whose dbr_type is 1, sorted by name in ascending order.
     */
    public static final String USER_NAMES_QUERY = "select dbr_name from dbr_user where dbr_type=1 order by dbr_name asc";
    /**
     * Its five columns line up with the five columns JOIN_QUERY_SQL selects, in the same order, so
     * that query's rows can be inserted here column for column.
     */
    public static final String TABLES_COLLECTION_TABLE_SQL = "create table dbr_tables_collection ( user_name varchar(30), table_name varchar(999), property TEXT, PARTITIONED TEXT, IOT TEXT)";
    public static final String LOB_TABLE_SQL = "create table dbr_lob ( obj bigint, col int, intcol int, lobj bigint, part bigint, ind bigint, ts bigint, file int, block bigint, chunk int,  pctversion bigint, flags int, property int, retention bigint, freepools bigint,  spare1 bigint, spare2 bigint, spare3 varchar(255))";
    public static final String IND_TABLE_SQL = "create table dbr_ind ( obj bigint, dataobj bigint, ts bigint, file int, block bigint, bo bigint, INDMETHOD bigint, cols int, PCTFREE int, INITRANS int, MAXTRANS int, PCTTHRES bigint, type int, flags bigint, property bigint, BLEVEL int, LEAFCNT bigint, DISTKEY bigint, LBLKKEY bigint, DBLKKEY bigint, CLUFAC bigint, ANALYZETIME date, SAMPLESIZE bigint, ROWCNT bigint, INTCOLS int, DEGREE bigint, INSTANCES bigint, TRUNCCNT bigint, SPARE1 bigint, SPARE2 bigint, SPARE3 bigint, SPARE4 varchar(1000), SPARE5 varchar(1000), SPARE6 date)";
    public static final String IND_INDEX_SQL = "create index ind_dbr_ind on dbr_ind (obj)";
    public static final String IND_INDEX2_SQL = "create index ind_dbr_ind_2 on dbr_ind (ts, file, block)";
    public static final String TAB_INDEX_SQL = "create index ind_dbr_tab on dbr_tab (dbr_obj, dbr_property)";
    public static final String LOBFRAG_TABLE_SQL = "create table dbr_lobfrag (FRAGOBJ bigint, PARENTOBJ bigint, TABFRAGOBJ bigint, INDFRAGOBJ bigint, FRAG bigint, FRAGTYPE varchar(4), ts bigint, file int, BLOCK bigint, CHUNK int, PCTVERSION bigint, FRAGFLAGS bigint, FRAGPRO bigint, SPARE1 bigint, SPARE2 bigint, SPARE3 bigint)";
    public static final String INDPART_TABLE_SQL = "create table dbr_indpart (OBJ bigint, DATAOBJ bigint, BO bigint, PART bigint, HIBOUNDLEN bigint, HIBOUNDVAL varchar(255), FLAGS bigint, ts bigint, file int, block bigint, PCTFREE int, PCTTHRES bigint, INITRANS int, MAXTRANS int, ANALYZETIME date, SAMPLESIZE bigint, ROWCNT bigint, BLEVEL int, LEAFCNT bigint, DISTKEY bigint, LBLKKEY bigint, DBLKKEY bigint, CLUFAC bigint, SPARE1 bigint, SPARE2 bigint, SPARE3 bigint, INCLCOL bigint, BHIBOUNDVAL varchar(255))";
    public static final String INDSUBPART_TABLE_SQL = "create table dbr_indsubpart (obj bigint, DATAOBJ bigint, POBJ bigint, SUBPART bigint, FLAGS bigint, TS bigint, file int, block bigint, PCTFREE int)";
    public static final String LOBFRAG_INDEX1_SQL = "create index ind_dbr_lobfrag_1 on dbr_lobfrag (parentobj, FRAG)";
    public static final String LOBFRAG_INDEX2_SQL = "create index ind_dbr_lobfrag_2 on dbr_lobfrag (FRAGOBJ)";
    public static final String INDPART_INDEX_SQL = "create index ind_dbr_indpart on dbr_indpart (obj)";
    public static final String INDSUBPART_INDEX_SQL = "create index ind_dbr_indsubpart on dbr_indsubpart (obj)";
    public static final String INDPART_INDEX2_SQL = "create index ind_dbr_indpart_2 on dbr_indpart (ts, file, block)";
    public static final String INDSUBPART_INDEX2_SQL = "create index ind_dbr_indsubpart_2 on dbr_indsubpart (ts, file, block)";
    public static final String OBJ_INDEX_SQL = "create index ind_dbr_obj on dbr_obj (dbr_obj)";
    public static final String OBJ_INDEX2_SQL = "create index ind_dbr_obj_2 on dbr_obj (dbr_OWNER, dbr_NAME, dbr_NAMESPACE, dbr_REMOTEOWNER, dbr_LINKNAME, dbr_SUBNAME)";
    public static final String OBJ_INDEX3_SQL = "create index ind_dbr_obj_3 on dbr_obj (dbr_OID)";
    public static final String USER_INDEX_SQL = "create index ind_dbr_user on dbr_user (dbr_name)";
    public static final String COL_INDEX1_SQL = "create index ind_dbr_col_1 on dbr_col (dbr_obj, dbr_name)";
    public static final String COL_INDEX2_SQL = "create index ind_dbr_col_2 on dbr_col (dbr_obj, dbr_segcol)";
    public static final String COL_INDEX3_SQL = "create index ind_dbr_col_3 on dbr_col (dbr_col, dbr_intcol)";
    public static final String LOB_INDEX_SQL = "create index ind_dbr_lob on dbr_lob (lobj)";
    public static final String TAB_INDEX2_SQL = "CREATE index ind_dbr_tab_2 on dbr_tab (dbr_ts, dbr_file, dbr_block)";
    public static final String SOURCE_TABLE_SQL = "create table if not exists dbr_source (obj bigint, line integer, source text)";
    public static final String SOURCE_INDEX_SQL = "create index if not exists ind_dbr_source on dbr_source (obj, line)";
    /**
     * order is double-quoted because ORDER is an SQL keyword; "user" in SEG_TABLE_SQL and "index"
     * in STATS_UNKNOWN_TABLE_SQL are quoted for the same reason.
     */
    public static final String SEQ_TABLE_SQL = "create table if not exists dbr_seq (obj bigint, increment bigint, minvalue text, maxvalue text, cycle integer, \"order\" integer, cache bigint, highwater text, audit varchar(60), flags bigint)";
    public static final String SEQ_INDEX_SQL = "create index if not exists ind_dbr_seq on dbr_seq (obj)";
    public static final String VIEW_TABLE_SQL = "create table if not exists dbr_view (obj bigint, audit varchar(60), cols integer, textlength bigint, text text, property bigint, flags bigint)";
    public static final String VIEW_INDEX_SQL = "create index if not exists ind_dbr_view on dbr_view (obj)";
    public static final String SYN_TABLE_SQL = "create table if not exists dbr_syn (obj bigint, node varchar(128), owner varchar(128), name varchar(128))";
    public static final String SYN_INDEX_SQL = "create index if not exists ind_dbr_syn on dbr_syn (obj)";
    public static final String LINK_TABLE_SQL = "create table if not exists dbr_link (owner bigint, name varchar(128), ctime timestamp, host varchar(2000), userid varchar(128), password varchar(128), flag bigint, authusr varchar(128), authpwd varchar(128), passwordx varchar(512), authpwdx varchar(512))";
    public static final String LINK_INDEX_SQL = "create index if not exists ind_dbr_link on dbr_link (owner, name)";
    public static final String TS_TABLE_SQL = "create table if not exists dbr_ts (ts bigint, name varchar(128), owner bigint, online integer, contents integer, undoretention bigint, blocksize bigint, dflinit bigint, dflincr bigint, dflminext bigint, dflmaxext bigint, dflextpct bigint, dflminlen bigint, dflogging bigint, bitmapped bigint, plugged bigint, flags bigint)";
    public static final String TS_INDEX_SQL = "create index if not exists ind_dbr_ts on dbr_ts (ts)";
    public static final String SEG_TABLE_SQL = "create table if not exists dbr_seg (file bigint, block bigint, type bigint, ts bigint, blocks bigint, extents bigint, minexts bigint, maxexts bigint, iniexts bigint, extsize bigint, extpct bigint, \"user\" bigint, lists bigint, groups bigint, bitmapranges bigint, cachehint bigint, scanhint bigint, hwmincr bigint, spare1 bigint, spare2 bigint)";
    public static final String SEG_INDEX_SQL = "create index if not exists ind_dbr_seg on dbr_seg (ts, file, block)";
    public static final String FILE_TABLE_SQL = "create table if not exists dbr_file (file bigint, status bigint, ts bigint, relfile bigint, maxextend bigint, inc bigint, blocks bigint, name varchar(513), crscnbas bigint, crscnwrp bigint)";
    public static final String FILE_INDEX_SQL = "create index if not exists ind_dbr_file on dbr_file (file)";
    public static final String TRIGGER_TABLE_SQL = "create table if not exists dbr_trigger (obj bigint, type integer, baseobject bigint, basetype integer, refoldname varchar(128), refnewname varchar(128), refprtname varchar(128), update integer, insert integer, delete integer, enabled integer, property bigint, sys_evts bigint, nttrigcol integer, nttrigatt integer, refingname varchar(128), whenclause text, definition text, action text)";
    public static final String TRIGGER_INDEX_SQL = "create index if not exists ind_dbr_trigger on dbr_trigger (obj)";
    public static final String ICOL_TABLE_SQL = "create table if not exists dbr_icol (obj bigint, bo bigint, col bigint, pos bigint, segcol bigint, segcollength bigint, offset bigint)";
    public static final String ICOL_INDEX_SQL = "create index if not exists ind_dbr_icol on dbr_icol (obj, pos)";
    public static final String ICOL_INDEX2_SQL = "create index if not exists ind_dbr_icol_2 on dbr_icol (bo, col)";
    public static final String CON_TABLE_SQL = "create table if not exists dbr_con (owner bigint, name varchar(128), con bigint, spare1 bigint, spare2 bigint, spare3 bigint)";
    public static final String CON_INDEX_SQL = "create index if not exists ind_dbr_con on dbr_con (con)";
    public static final String CDEF_TABLE_SQL = "create table if not exists dbr_cdef (rowid_c text, con bigint, obj bigint, cols bigint, type integer, robj bigint, rcon bigint, rrules text, match bigint, refact bigint, enabled bigint, condlength bigint, condition text, defer bigint, mtime timestamp, spare1 bigint, spare2 bigint, spare3 bigint, intcols bigint)";
    public static final String CDEF_INDEX_SQL = "create index if not exists ind_dbr_cdef on dbr_cdef (con)";
    public static final String CDEF_INDEX2_SQL = "create index if not exists ind_dbr_cdef_2 on dbr_cdef (obj)";
    public static final String CCOL_TABLE_SQL = "create table if not exists dbr_ccol (con bigint, obj bigint, col bigint, pos bigint, intcol bigint, spare1 bigint, spare2 bigint, spare3 bigint, spare4 varchar(1000), spare5 varchar(1000), spare6 timestamp)";
    public static final String CCOL_INDEX_SQL = "create index if not exists ind_dbr_ccol on dbr_ccol (con)";
    public static final String CHARSET_UTF8 = "UTF8";
    public static final String CHARSET_UTF16 = "UTF16";
    public static final int STATS_CODE_FIVE = 5;
    /**
     * Unlike the dbr_ statements, the _st_ definitions start at the table name and leave out the
     * create keyword, so a complete statement needs a prefix such as create table. Each one has a
     * matching _NAME constant that holds the bare table name.
     */
    public static final String STATS_OBJ_INFO_TABLE_SQL = "_st_obj_info (id bigint, dataobjid bigint, tablespace bigint, rfile bigint, block bigint, tabno int)";
    public static final String STATS_OBJ_INFO_TABLE_NAME = "_st_obj_info";
    public static final int STATS_CODE_ONE = 1;
    public static final String STATS_ANALYSIS_TABLE_SQL = "_st_analysis_results (id bigint, colno int, rowCounter int, maxSize int, pctNULL int, stringNice int, numberNice int, dateNice int, timestampNice int, timestampWithTZNice int, nstringNice int , clobNice int, blobNice int)";
    public static final String STATS_ANALYSIS_TABLE_NAME = "_st_analysis_results";
    public static final int STATS_CODE_TWO = 2;
    public static final String STATS_COL_TYPES_TABLE_SQL = "_st_col_types (id bigint, colName int, colType varchar(80) )";
    public static final String STATS_COL_TYPES_TABLE_NAME = "_st_col_types";
    public static final int STATS_CODE_THREE = 3;
    public static final String STATS_UNKNOWN_TABLE_SQL = "_st_unknown_analysis (id bigint, \"index\" int, colName int, date_analy varchar(100), number_analy varchar(100), string_analy varchar(100), timestamp_analy varchar(100), timestamp_with_tz_analy varchar(100), nstring_analy varchar(100) )";
    public static final String STATS_UNKNOWN_TABLE_NAME = "_st_unknown_analysis";
    public static final int STATS_CODE_FIVE_B = 5;
    /**
     * Built once when the class initialises. It holds id and colCount, then col1 to col1000, each
     * varchar(512), for 1002 columns in all.
     */
    public static final String SAMPLE_DATA_TABLE_SQL = buildSampleDataSql();
    public static final String SAMPLE_DATA_TABLE_NAME = "_st_sample_data";
    public static final int STATS_CODE_FOUR = 4;
    public static final int CODE_ONE_B = 1;
    public static final int CODE_ZERO_C = 0;
    public static final int CODE_ZERO_D = 0;
    /**
     * CODE_64, CODE_512 and CODE_536870912 are the same bit values that JOIN_QUERY_SQL tests to
     * fill its IOT column.
     */
    public static final int CODE_64 = 64;
    public static final int CODE_512 = 512;
    public static final int CODE_536870912 = 536870912;
    public static final int CODE_19 = 19;
    public static final int CODE_34 = 34;
    /**
     * Static fields initialise in text order, but buildSampleDataSql, buildJoinQuerySql and
     * buildTypeMap read no static fields, so moving these declarations does not change their
     * values.
     */
    public static final String JOIN_QUERY_SQL = buildJoinQuerySql();
    public static final int CODE_ONE_C = 1;
    public static final int CODE_TWO_E = 2;
    public static final int CODE_32_B = 32;
    public static final int CODE_36 = 36;
    public static final int CODE_76 = 76;
    public static final String X_KFFXP_TABLE_SQL = "create table x_kffxp (group_kffxp int, file_number_kffxp bigint, COMPOUND_KFFXP bigint, INCARN_KFFXP bigint, PXN_KFFXP bigint, XNUM_KFFXP bigint, LXN_KFFXP int, DISK_KFFXP bigint, AU_KFFXP bigint, flags_kffxp int, CHK_KFFXP int, size_kffxp int, isDirectExtent smallint)";
    public static final String X_KFFXP_INDEX_SQL = " create index ind_x_kffxp on x_kffxp(group_kffxp,file_number_kffxp,incarn_kffxp,xnum_kffxp,au_kffxp)";
    public static final String ASM_DISK_INFO_TABLE_SQL = "create table asm_disk_info (diskNO bigint, diskPath varchar(128), diskName varchar(64), dgNO int, dgName varchar(64), auSize bigint, metaDataBlockSize int, diskSize bigint, fileDirBlk1AUNO bigint, diskFailoverGroupName varchar(64))";
    public static final String X_KFFIL_TABLE_SQL = "create table x_kffil (group_kffil int, file_number_kffil bigint, compound_kffil bigint, incarn_kffil bigint, blksize_kffil bigint, blkcnt_kffil bigint, filsiz_kffil bigint, filspc_kffil bigint, ftype_kffil int, sftype_kffil varchar(32))";
    public static final String ASM_DIRECTORY_TABLE_SQL = "create table asm_directory_structure (dgno int, blkno bigint, parentNO bigint, fstblk bigint, referNO_kfade bigint, referIncarn_kfade bigint, fnum_kfade bigint, finc_kfade bigint, flags_kfade int, name_kfade varchar(64), full_path_kfade varchar(1024))";
    public static final String ASM_EXTENT_AU_TABLE_SQL = "create table asm_extent_au_relation (dgNO int, file_number bigint, dxsiz0 bigint, dxsiz1 bigint, dxsiz2 bigint, dasz0 int, dasz1 int, dasz2 int, dasz3 int, attribute1 bigint, attribute2 bigint, attribute3 bigint)";
    /**
     * 1048576 equals 1024 * 1024.
     */
    public static final int BUFFER_SIZE_1M = 1048576;
    /**
     * Held as strings, so loading this class does not require either driver to be on the class
     * path.
     */
    public static final String SQLITE_DRIVER_CLASS = "org.sqlite.JDBC";
    public static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
    public static final int CODE_4000 = 4000;
    /**
     * Queries the dba_tablespaces dictionary view, which exists in an Oracle database rather than
     * among the dbr_ tables created here. It keeps only ONLINE, PERMANENT tablespaces, sorted by
     * name.
     */
    public static final String TABLESPACE_QUERY = "select tablespace_name from dba_tablespaces where status='ONLINE' and contents='PERMANENT' order by TABLESPACE_NAME";
    public static final int CODE_10000_B = 10000;
    /**
     * Concurrent map that starts empty with room for 64 entries, separate from typeMap.
     */
    public static final Map typeCache = new ConcurrentHashMap<>(64);
    public static final String DBR_FILES_TABLE_SQL = "create table dbr_files(fileNO integer, rFileNO bigint, tablespaceNO bigint, blockSize integer, offset integer, fileSize bigint, filePath varchar(1000), systemDBFileHeaderBlockNO bigint)";
    /**
     * isBootstrap, isASM and isBigEndian are one-character columns. DBR_WORK_MODE_QUERY
     * upper-cases them and selects all eight columns in definition order, so result column 1 is
     * isBootstrap and column 8 is asmDictPath.
     */
    public static final String DBR_WORK_MODE_TABLE_SQL = "create table dbr_work_mode(isBootstrap varchar(1), isASM varchar(1), isBigEndian varchar(1), dbName varchar(100), dbVersion integer, charEncoding varchar(100), nCharEncoding varchar(100), asmDictPath varchar(1000))";
    /**
     * Selects all eight dbr_files columns in the order they are defined.
     */
    public static final String DBR_FILES_QUERY = "select fileNO, rFileNO, tablespaceNO, blockSize, offset, fileSize, filePath, systemDBFileHeaderBlockNO from dbr_files";
    public static final String DBR_WORK_MODE_QUERY = "select upper(isBootstrap), upper(isASM), upper(isBigEndian), dbName, dbVersion, charEncoding, nCharEncoding, asmDictPath from dbr_work_mode";
    public static final String NON_BTS_EXT_TABLE_NAME = "dbr_non_bts_ext";
    public static final int CODE_ONE_D = 1;
    public static final int CODE_TWO_F = 2;
    /**
     * dbr_lob_info and dbr_lob_info_page_scan share the same eight columns, and each gets an
     * (objectid, colpos) index.
     */
    public static final String LOB_INFO_TABLE_SQL = "create table dbr_lob_info(objectID bigint, colPos integer, dataTS bigint, datarFile integer, chunk integer, indTS bigint, indrFile integer, indSegmentBlockNO bigint)";
    public static final String LOB_INFO_INDEX_SQL = "create index ind_lob_info on dbr_lob_info(objectid, colpos)";
    /**
     * licenceKeys, licenceKeySet and scannedLobKeys are concurrent sets that threads can add to
     * and read without a lock. checkLicenceLevel and setLicenceKeys work on activeLicenceKeys, not
     * on these.
     */
    public static final Set licenceKeys = ConcurrentHashMap.newKeySet();
    public static final Set licenceKeySet = ConcurrentHashMap.newKeySet();
    public static final String LOB_INFO_PAGE_SCAN_TABLE_SQL = "create table dbr_lob_info_page_scan(objectID bigint, colPos integer, dataTS bigint, datarFile integer, chunk integer, indTS bigint, indrFile integer, indSegmentBlockNO bigint)";
    public static final String LOB_INFO_PAGE_SCAN_INDEX_SQL = "create index ind_lob_info_ps on dbr_lob_info_page_scan(objectid, colpos)";
    /**
     * Same seven columns as dbr_scanned_lob_page below, and each table is indexed on (lobID,
     * pageNO, blockNO).
     */
    public static final String SCANNED_LOB_SYSTEM_TS_TABLE_SQL = "create table dbr_scanned_lob_page_system_ts(lobID varchar(256), pageNO bigint, segObjNO bigint, ts bigint, rFile integer, blockNO bigint, version varchar(128))";
    public static final String SCANNED_LOB_SYSTEM_TS_INDEX_SQL = "create index ind_scanned_lob_system_ts on dbr_scanned_lob_page_system_ts(lobID, pageNO, blockNO)";
    public static final Set scannedLobKeys = ConcurrentHashMap.newKeySet();
    public static final String LOB_INDEX_TABLE_SQL = "create table dbr_lob_index(lobID varchar(256), pageNO bigint, lobContentRdbaGroup varchar(512))";
    public static final String LOB_INDEX_INDEX_SQL = "create index ind_lob_ind on dbr_lob_index(lobID, pageNO, lobContentRdbaGroup)";
    public static final String SCANNED_LOB_PAGE_TABLE_SQL = "create table dbr_scanned_lob_page(lobID varchar(256), pageNO bigint, segObjNO bigint, ts bigint, rFile integer, blockNO bigint, version varchar(128))";
    public static final String SCANNED_LOB_PAGE_INDEX_SQL = "create index ind_scanned_lob on dbr_scanned_lob_page(lobID, pageNO, blockNO)";
    public static final int CODE_ZERO_E = 0;
    public static final int CODE_ONE_E = 1;
    public static final int CODE_ZERO_F = 0;
    public static final int CODE_FIVE = 5;
    public static final int CODE_SIX = 6;
    /**
     * Not final, so its value can be changed at run time, unlike CACHE_SIZE_8192, which holds the
     * same starting value.
     */
    public static int CHUNK_BUFFER_SIZE = 8192;
    /**
     * Initialised from buildTypeMap and refilled by resetTypeMap only when empty. Its keys are
     * type names in lower case and in upper case.
     */
    public static final Map typeMap = buildTypeMap();
    public static int DEFAULT_THREAD_CODE = -1;
    public static String fallbackLicence = null;
    public static int SCAN_DELAY_MS = 5000;
    public static int SCAN_BATCH_LIMIT = 500;
    /**
     * Keyed by the same strings held in activeLicenceKeys. checkLicenceLevel returns 10000 for an
     * active key that has no entry here.
     */
    public static final Map<String, LicenceRecord> licenceRecords = new ConcurrentHashMap<>(4);
    /**
     * Copy-on-write lists: each add copies the backing array, and an iteration sees the contents
     * as they were when it started, so entries may be added or removed while another thread loops
     * over the list.
     */
    public static final CopyOnWriteArrayList auditListeners = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList shutdownHooks = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by setLicenceKeys. Its iteration order follows ConcurrentHashMap
     * hashing, not the order in which the keys were given.
     */
    public static final Set activeLicenceKeys = ConcurrentHashMap.newKeySet();
    /**
     * Starts null, so readers must handle null until a list is assigned.
     */
    public static ArrayList dataFiles = null;
    /**
     * Defaults to 10 until reassigned.
     */
    public static int dbVersion = 10;
    public static boolean scanEnabled;
    /** Charset of CLOB bytes when the UTF-16 override is off (LobExtractor). */
    public static String defaultClobCharset = "UTF-8";
    public static int currentLobColumnNo;
    /**
     * Starts at -1, while currentLobColumnNo starts at 0, the default for an int field.
     */
    public static long currentLobObjectId = -1L;
    public static String sqlitePath = null;
    public static String lastLicenceType = null;
    public static String lastLicenceOwner = null;
    public static int loadedCount;
    public static boolean debugMode = false;
    public static String dataDirPath = null;
    public static String quoteChar = null;
    public static String lastSchemaCharset = null;
    public static boolean strictMode = false;
    public static boolean verboseMode = false;
    public static int defaultCodeA = -1;
    /**
     * DEFAULT_THREAD_CODE, defaultCodeA and defaultCodeB all start at -1. getThreadCode returns
     * defaultCodeB only for threads that have no code of their own.
     */
    public static int defaultCodeB = -1;
    /**
     * Each thread sees only the value it set itself. The ThreadLocal keeps that value until
     * clearThreadCode removes it, so a pooled thread keeps its last code across tasks unless it is
     * cleared.
     */
    private static final ThreadLocal<Integer> threadCode = new ThreadLocal<>();
    public static String lastSchemaSource = null;
    public static boolean bigEndian = false;
    /** The database name from the datafile headers: the first name set by setLicenceKeys. */
    public static String confirmedDbName = null;
    /** File size in bytes per datafile path, from the file header's block count. */
    public static final Map<String, Long> fileEndOffsets = new ConcurrentHashMap<>();
    @Deprecated
    public static boolean legacyMode = false;
    /**
     * Filled on the first call to getEncodedData and returned by every later call.
     */
    private static String encodedDataCache = null;

    /**
     * Copies the given set into a list before taking the lock, so the caller's set is iterated
     * once and outside the critical section. The clear and addAll then run together under the
     * activeLicenceKeys monitor, so two concurrent calls of this method cannot mix their keys.
     */
    public static void setLicenceKeys(Set keys) {
        ArrayList backup = keys == null ? null : new ArrayList<>(keys);
        synchronized (activeLicenceKeys) {
            activeLicenceKeys.clear();
            // A null argument leaves activeLicenceKeys empty, so checkLicenceLevel afterwards
            // returns 10000.
            if (backup != null) {
                activeLicenceKeys.addAll(backup);
            }
        }
        // Set from the copy's first element, which is the first key in the given set's iteration
        // order; null or empty input sets it to null. The cast throws ClassCastException when that
        // first element is not a String, and by then the keys are already stored.
        confirmedDbName = backup == null || backup.isEmpty() ? null : (String) backup.get(0);
    }

    /**
     * Writes both the shared default and the calling thread's own value, so a thread that never
     * set a code reads this one through getThreadCode. Example: thread A calls setThreadCode(3).
     * Thread B, with no value of its own, then gets 3, while a thread that earlier set 5 still
     * gets 5.
     */
    public static void setThreadCode(int code) {
        defaultCodeB = code;
        threadCode.set(code);
    }

    /**
     * Unboxes the thread's own Integer when there is one; otherwise it falls back to defaultCodeB,
     * which is -1 until some thread calls setThreadCode.
     */
    public static int getThreadCode() {
        Integer val = threadCode.get();
        return val != null ? val : defaultCodeB;
    }

    /**
     * Drops only the calling thread's value and leaves defaultCodeB as it is. A later
     * getThreadCode on this thread therefore returns the last code any thread set, not -1.
     */
    public static void clearThreadCode() {
        threadCode.remove();
    }

    /**
     * Builds a fresh map on each call. Each local Integer is declared a few lines before it is
     * used, so its name does not match the code it carries: int_three holds 12 for date, int_four
     * holds 96 for char, and int_two_b holds 10000 for nvarchar2. Each type is stored only in
     * lower case and upper case, so a mixed-case key such as Varchar2 finds nothing.
     */
    private static Map buildTypeMap() {
        Map type_map = new ConcurrentHashMap<>(32);
        Integer int_one = 1;
        type_map.put("varchar2", int_one);
        type_map.put("VARCHAR2", int_one);
        // long shares code 1 with varchar2 and varchar.
        type_map.put("long", int_one);
        type_map.put("LONG", int_one);
        type_map.put("varchar", int_one);
        type_map.put("VARCHAR", int_one);
        Integer int_two = 2;
        Integer int_two_b = 10000;
        type_map.put("nvarchar2", int_two_b);
        type_map.put("NVARCHAR2", int_two_b);
        Integer int_three = 12;
        // number maps to int_two, which is 2; int_two_b, which is 10000, goes to nvarchar2
        // instead.
        type_map.put("number", int_two);
        type_map.put("NUMBER", int_two);
        Integer int_four = 96;
        type_map.put("date", int_three);
        type_map.put("DATE", int_three);
        Integer int_five = 10001;
        type_map.put("char", int_four);
        type_map.put("CHAR", int_four);
        Integer int_six = 23;
        type_map.put("nchar", int_five);
        type_map.put("NCHAR", int_five);
        Integer int_seven = 180;
        type_map.put("raw", int_six);
        type_map.put("RAW", int_six);
        // long raw shares code 23 with raw.
        type_map.put("long raw", int_six);
        type_map.put("LONG RAW", int_six);
        Integer int_eight = 181;
        type_map.put("timestamp", int_seven);
        type_map.put("TIMESTAMP", int_seven);
        Integer int_nine = 231;
        type_map.put("timestamp with time zone", int_eight);
        type_map.put("TIMESTAMP WITH TIME ZONE", int_eight);
        Integer int_ten = -2;
        type_map.put("timestamp with local time zone", int_nine);
        type_map.put("TIMESTAMP WITH LOCAL TIME ZONE", int_nine);
        Integer int_eleven = 113;
        // ignore maps to int_ten, which is -2.
        type_map.put("ignore", int_ten);
        type_map.put("IGNORE", int_ten);
        Integer int_twelve = 112;
        type_map.put("blob", int_eleven);
        type_map.put("BLOB", int_eleven);
        type_map.put("clob", int_twelve);
        type_map.put("CLOB", int_twelve);
        // nclob shares 112 with clob, while nchar and nvarchar2 get their own codes, 10001 and
        // 10000.
        type_map.put("nclob", int_twelve);
        type_map.put("NCLOB", int_twelve);
        return type_map;
    }

    /**
     * Refills only when every entry has been removed; a map that still holds some entries is left
     * as it is, so any removed keys stay missing. putAll copies entries from a newly built map
     * into the existing final typeMap instead of replacing it.
     */
    public static void resetTypeMap() {
        // The lock stops two concurrent calls from both finding the map empty and both filling it.
        // ConcurrentHashMap's own methods do not take this lock.
        synchronized (typeMap) {
            if (typeMap.isEmpty()) {
                typeMap.putAll(buildTypeMap());
            }
        }
    }

    /**
     * Returns a new 17-element array on each call, so callers may change it freely. The first 16
     * names are upper-case keys of typeMap; UNKNOWN, the last, has no typeMap entry, and VARCHAR
     * is not listed.
     */
    public static String[] getTypeNames() {
        String[] names = new String[17];
        int idx = 0;
        names[idx++] = "VARCHAR2";
        names[idx++] = "NUMBER";
        names[idx++] = "DATE";
        names[idx++] = "CHAR";
        names[idx++] = "NCHAR";
        names[idx++] = "NVARCHAR2";
        names[idx++] = "TIMESTAMP";
        names[idx++] = "TIMESTAMP WITH TIME ZONE";
        names[idx++] = "TIMESTAMP WITH LOCAL TIME ZONE";
        names[idx++] = "BLOB";
        names[idx++] = "CLOB";
        names[idx++] = "NCLOB";
        names[idx++] = "LONG";
        names[idx++] = "RAW";
        names[idx++] = "LONG RAW";
        names[idx++] = "IGNORE";
        names[idx++] = "UNKNOWN";
        return names;
    }

    private static String buildSampleDataSql() {
        // 8192 is only the starting capacity. The finished text is longer, and the builder grows
        // as needed.
        StringBuilder sb = new StringBuilder(8192);
        sb.append("_st_sample_data (id bigint, colCount int, ");
        // Runs for i = 1 to 999; for example, i = 1 appends "col1 varchar(512), ". col1000 is
        // appended separately after the loop, so the list ends without a trailing comma.
        for (int i = 1; i < 1000; i++) {
            sb.append("col");
            sb.append(i);
            sb.append(" varchar(512), ");
        }
        sb.append("col1000 varchar(512) )");
        return sb.toString();
    }

    private static String buildJoinQuerySql() {
        // PARTITIONED is 1 when bit 32 of dbr_PROPERTY is set. IOT takes the first match among bit
        // 64 of dbr_PROPERTY, bit 512 of dbr_PROPERTY and bit 536870912 of dbr_FLAGS, and is 0
        // when none is set. Example: property 608 (512 + 64 + 32) gives PARTITIONED 1 and IOT 64,
        // because bit 64 is tested before bit 512.
        String query = "select SU.dbr_NAME, SO.dbr_NAME, ST.dbr_PROPERTY, " + "( case when BITAND(ST.dbr_PROPERTY, 32) = 32 then 1 else 0 end )  \"PARTITIONED\", " + "( case when BITAND(ST.dbr_PROPERTY, 64) = 64 then  64 else ( case when BITAND(ST.dbr_PROPERTY, 512) = 512 then 512 else ( case when BITAND(ST.dbr_FLAGS, 536870912) = 536870912 then 536870912 else 0 end ) end ) end )  \"IOT\" from  dbr_TAB ST,  dbr_OBJ SO, dbr_USER SU";
        // Joins each dbr_TAB row to its object by dbr_OBJ and each object to its owning user by
        // dbr_OWNER = dbr_USER, then sorts by user name and then by object name. These are inner
        // joins, so a table whose object row or owner row is missing does not appear in the
        // result.
        query = query + " where ST.dbr_OBJ = SO.dbr_OBJ and SO.dbr_OWNER = SU.dbr_USER order by SU.dbr_NAME " + "ASC" + ", so.dbr_name " + "ASC";
        return query;
    }

    // Row limit for the active licence: 10000 without a valid licence, 100000 for Standard,
    // -1 for Enterprise, and 1 if the check fails.
    public static int checkLicenceLevel() {
        try {
            // An empty set gives 10000 without touching licenceRecords.
            if (activeLicenceKeys.isEmpty()) {
                return 10000;
            }
            // Only one key is examined: whichever the set's iterator yields first. With several
            // active keys, hash order decides which one that is, not the order in which they were
            // added.
            Iterator it = activeLicenceKeys.iterator();
            String licFile = null;
            if (it.hasNext()) {
                licFile = (String) it.next();
                Object rec_obj = licenceRecords.get(licFile);
                if (rec_obj == null) {
                    return 10000;
                }
                LicenceRecord record = (LicenceRecord) rec_obj;
                // A new verifier is made on each call, so nothing parsed on an earlier call
                // carries over. The stored encodedContent goes through decode, and the decoded
                // text goes to parseLicenceKey with the key as its second argument.
                LicenceVerifier verifier = new LicenceVerifier();
                String enc = verifier.decode(record.encodedContent);
                boolean parsed = verifier.parseLicenceKey(enc, licFile, false);
                if (!parsed) {
                    return 10000;
                }
                String type = verifier.getLicenceType();
                // startsWith makes the match case-sensitive and prefix-only, so Standard followed
                // by any suffix counts, while standard in lower case or a null type falls through
                // to 10000.
                if (type != null && type.startsWith("Standard")) {
                    return 100000;
                }
                if (type != null && type.startsWith("Enterprise")) {
                    return -1;
                }
                return 10000;
            }
            // Reached only when the set was not empty at the check above but the iterator found no
            // element, which can happen if another thread emptied the set in between. The catch
            // below turns this into 1.
            throw new Exception();
        } catch (Exception ex) {
            // Any exception in the block, including a ClassCastException from a non-String key or
            // a failure inside the verifier, yields 1 instead of propagating to the caller.
            return 1;
        }
    }

    public static int getBatchSize() {
        return 100;
    }

    public static int getSentinelCode() {
        return -6449;
    }

    public static int getUnloadRowCountForView() {
        // Passes DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY through unchanged.
        return DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY;
    }

    public static String getEncodedData() {
        // Builds the text on the first call only; later calls skip this block and return the same
        // cached String.
        if (encodedDataCache == null) {
            StringBuilder sb = new StringBuilder(4930);
            sb.append("86C271A19990D98D1757B2CF37E8F8A70197849B254DA9CEB6BEF4518204970A552D02292C5BC3B70CFCBF2F3D81914201F61C46CA606A44AEBB475C2C0F0A9A2A161D9BBCBE1D50DEACC5FE3696EC45E46A0136DCEA7B4099B16762FE0D69B41C8B2DDD96E9CE6D9F001A811ED1D81AB5E0392A994FB9C7EA4D07AB0E87766D29CB0023935908CDB399BAFEC58E0812E1693C54D76AA0408B56976A9850956752E1E34ED0481713CE5771F72C9022BB6EF74B62BB316C38A92A1B401CC5E9AF4802AA1025BAC17A9354983EE4AC57D5D098D6F838BFE218B339A2CA5B52D3DD0790FE9BD4B774269A9940C7402E1409C2F5EEEA6F358EB4DA11C7057F0B27F6E590B8644088264DBAD1478AACC905A172B9319F3E9274B6108093BF924D7102B94E47A172A8B21B0B052B0C095B4B8CAFD38602CFEFD3F8032CF7B0BFD183600BCB8C83115E125D7C3F7208C6A5DCB071CC1201873EC34CA3F1B9F5057039B902242333D90A97C666EF2B870210F766DF1CB89CB85B73702504E022112893937AE422D230BD631B80A05F656898C2BA1EA3B06DACB05AEE4A0348E20D568E9006ED1D45B2096F239749A2182B238B07922662BD526C9955548BE01AD5F2FC64C4E5DADE65772842E621BDEE0C9B95310DB9968E2CC29401D194352FDF412BD3F845930BB814163951A0D227CB7D5DD3281DBA651EADE6A61A13E1AB187B884C68A4E2D3A947C2856B54313C1CD8EE9226133056964EEC4450CDCD0060BC81E3951B7414F2D0B094E1DCF811CA8B053AA472C8BA5825224B5FD35CC25246789EB678935EF81E170EB302A166BC21F2134A240E8C9727139C816B87929271B47F30DA3927BFBB6E8DC913C7E64099A5F92066C36389F431AF0CED14641B0D7177B4D792877930E0306D569EF39A08666EC9EB2E828C5FBEDFFEF891AA750E40256B9C2CE9EAFA572B440478479D4DC967BAE9F425888BB0BEE825D3E4B8A5CC4D2798C6379AA39D06C9810F8074EF7F74DA6A28AA14C523E436EA3148515D17B5D7880B7364CECDF0CF0C871B79EA31D6632A5743F97A9ED654DC5F4A0871F8538BADE6BEFE78324C33D66AAB4C40A7DB2C0598DD183047B411F474D46F4663CFB300D908E0AFD442AD1D0E0603ED20DDE603B7EDDCAAB78B9FEB4B1D1302F0CCCAD905D9CD4932180ECC32EC03F61FAC87AAA68C5D0978732F620FA5EC621593CA5529C55774F3E886727ACAA146AD2C995B7B785B1B9965DF03C2C760840CEC1A7E31E9EDBAC9E62B45AF9406480D260FDB580558B049952D8FCFCB6BF345C2073FB93918BD54B9874B982FD2B769032BBC98D1883D465C49FD8B7C930ABBF8280D0FC1B28EF8287758AD4CA747824385C613E104DB2E35EBB6D797814EC4F313A5B53543682295525ACE8BAC3622146753C964C0B711507802521055CBDE103B6209025FE7572540BD3C1C7479CEAD1A8A0601ADBBC0AD1406526F14A1C3C0F800DAF53F17209D78C0817E1BABF94A53AA0BCE794308E0F37E52F3C687CAA9C3776F1245AFE2576253D5EBE0C7073809F19651543BE683F2CDB1C0C8F4910AA5F9CC25D03BB116CF52929FE691C6252A758744065B82FDE2BCF3DC215B03ED17C38FC446D9B21D5A79257C0EFAFF0995A01E90979466F6BA2881EF7CD58FC29FB92B4CA106601F46F1FED55D0AFAB121568D2DE7141DD7D4C5876471F3C85B87BB3A839444531836CF94FE49B977889203F20A525BFAEF6406E7D921503D1273A52A01954F6995B57B66C3989F3AA7E55C7C6A84DDA7BA84B60A5726813A4C2968B235DB18059562C857BCA16F6FBD90F87A22648DC0CF2E3AF679641904BF79780CF24EECEBC0EBF9D2D1BE02E9DA9DA6DFABD4698B7ACAA0A22FF8DCB0CF1AFBD438749C5DF1E4E717933DDE83DB140691472AE40116D47BE3C8156B41A75B48D0A0DC96773B26364E86D53B59988B32C0A50B8DA8FB086FDDE3470B8DD7636D0A6459A37D02C49FCE95987502AB0A1FA118EA2B1AE11A69AD5D3C5FA4EB0F0921DD73950D36CBC95122F968BEBA7006DC2413C2EB6E0301D10A15EE9CE5CF863D3CE0A3DE5D8A5ED7B605DBC69528806476BBD681351B8ACF4CDBB2FD3D9AFEC65FFEE6F08070F968B914E6A666515DE640CDAF99CC109C51B3B9FDE8E65090963D014E3B88A8E070857EA2A94DBEB673F4C8727694C657B676B6CE6A4A4926DE2D010EEFF5A6BAD33F42499B4823E3566082C50E6DAE3AD18C0500ACCCE55BAFD576FD38EA1123B44087F206EF2DB98B77A0FE23578A9B28E4251D7CF6816D03A0B8B95239D891F59391BE3E1E7E5BDD2BC555E7DD4DF5D29B32F2C1032C7EEC0BDBC496DFC31396114F406547910437627FC0FE2975A8A51379C2790E23F83C671056BD3E75F5A4D125C79FDFC0D855257AA721FCAFBC9987F38C6B661260E20A950FC82B8E2604A0ECE3BADC9698A5F9518B076F1C9E2462F103779B1F65182410D30C6804C4E3CCCDF84A51625CB8DEDA5A3B712415A109479949A2759B13133FC6F90C2D23427B353631113F9EE73E14A5626B49184AC3EB5C3A2A2C7E8083F7EE468CD3D32764A2A85307CDCEE7E319755D1CDEE76077066B99FCC838D14441D8FF404BC8CA2F0B8AD6DFCDCCF9C4984144D2B7E5A0653FAD335973E731AE25F0B4386921ABBE87D6F58D3A58315296F7ABF4F00B9436445A7C6F32D5B00E7F869714C28663071DC6E206DF055D8BCC271AAB34080454190ECBA0D73C3FAC82D603CA049EB673E889D460A3D5B91D635DF4BCF8BDF99316827F170D97945B5F8A729FB35E58645B4553261A0621325686E0462D47B8C63811325D38EC137A1AD085DA68B47EBAA6C9F863A47BB6F3675DC148F68E9FF7B76D1A2378B4665A271CF0A21405FD66DF2EF3BC326BDF759E9F347B2EB1199D73F081B74610766776B2B1CDF811B2710573ADA3F8C5996412C2B0BDB684028FBFBAB89977ED5C6BA7A57CF7CDD562C102E47AEF6A327BEE246D87E6107C98BBA326DC225D3CA5A51933EE110070B8E9CA8B9E6A6F583FF90FFE2D0B5465618074C37DF1137110B68D84A676026F8B7902CE68DEF08BAD895C65BB37F2C33090961C7E05E3457F94333A3CA460E4DE51CA3C79481BB4B8BFCC72383C443CDF02FBC52DE2C11B0FB5B53085BE3CBDA340BFF6496A94AB454EC5D57FDF3E12E81197A8065E2941E91D37FD2152D7C2FB0E4543D0EF8A803CF74992C159D7468B6899998FB86201DA029E5D8794BF95FEC5954E3A8C53D75B542A3A763A6E23CD4CCC048BD424E951861FBDDD150DBD4C3F06AE6AD6C6133852D1AE3580AAD28BC19AE7230717B641E2F4DD9380763DF9A680AB70E1CD3BC4964B865EDFEA770908675D641582A4621A6808639A824B1778B23E66B7EF436011CB9217AF636FBA2D16E85A73BC6000DC605CED633F276F6122E3F49833FEAEAB7457D12EF7CBE345DE668F34");
            encodedDataCache = sb.toString();
            // Clearing the builder afterwards does not affect the cached String, because toString
            // already copied the characters.
            sb.setLength(0);
        }
        return encodedDataCache;
    }
}
