/*
 * Recovers one table or cluster-table segment through a SQLite catalog named by dbName. prepare
 * validates column overrides, reads column types from schema-specific catalog tables, writes a
 * template file (and a control file when asked) and fetches the registered template. export reads
 * the segment's extents ordered by file and block and passes them in per-file batches to a
 * BatchHandler along with the matching data file. Each call opens the shared connection and closes
 * it in finally.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRecovery
{
	private static final Logger LOG = LoggerFactory.getLogger( TableRecovery.class );

	private final String schema;
	private final String dbName;
	private final List<FileSettings> dataFiles;
	/**
	 * Copied onto each template that loadTemplate returns; null until setOutputDir is called.
	 */
	private String outputDir;

	private long rowCount = 0;
	private long dataSize = 0;

	/**
	 * Consumer of extent batches: export calls handle once per batch, stops reading once isDone is
	 * true, and takes the final count from getRowsWritten.
	 */
	public interface BatchHandler
	{
		long handle(
			ArrayList<Record> batch,
			long relFileNo,
			long tbsNo,
			long clusterNo,
			ColumnTemplate template,
			int partNo,
			FileSettings dataFile )
			throws Exception;

		long getRowsWritten();

		boolean isDone();
	}

	/**
	 * Caller-filled settings; colNames and colTypes must be both null or both set with equal
	 * lengths, and a non-null templatePath skips template generation.
	 */
	public static class ExportOptions
	{
		public long objectId;
		public long clusterNo;
		public int partitionNo;
		public String templateName;
		public String controlFile;
		public boolean isClusterTable;
		public String[] colNames;
		public String[] colTypes;
		public String templatePath;
		public boolean forceReload = false;
		public OracleTableWriter cache = null;
		public boolean dryRun = false;
	}

	/**
	 * success turns true only after every step has completed; otherwise error carries the reason.
	 */
	public static class ExportResult
	{
		public boolean success = false;
		public long rowCount = 0;
		public long dataSize = 0;
		public String error;
		public ColumnTemplate template;
		public String templatePath;
		public String objName;
	}

	private Connection connection;

	private static final int BATCH_SIZE = 40000;
	/**
	 * Catalog tables are named prefix_schema plus a suffix, e.g. dbr_non_bts_ext_HR_st_obj_info
	 * for schema HR.
	 */
	private static final String TABLE_PREFIX = "dbr_non_bts_ext";

	public TableRecovery( String schema, String dbName, List<FileSettings> dataFiles )
	{
		this.schema = schema;
		this.dbName = dbName;
		this.dataFiles = dataFiles;
	}

	public TableRecovery setOutputDir( String outputDir )
	{
		this.outputDir = outputDir;
		return this;
	}

	/**
	 * Each failing step leaves success false and sets error; a failing control-file write is only
	 * logged and does not stop preparation.
	 */
	public ExportResult prepare( ExportOptions options )
	{
		ExportResult result = new ExportResult();

		if( !validateOptions( options, result ) )
		{
			return result;
		}

		try
		{
			openConnection();

			ColumnSet columns = loadColumns( options );
			if( columns == null )
			{
				result.error = "Failed to load column information";
				return result;
			}

			applyColumnOverrides( columns, options.colNames, options.colTypes );

			// For example, clusterNo 12 with partitionNo 3 gives obj12_3, and partitionNo 0 gives
			// obj12.
			String objName = buildObjectName( options.clusterNo, options.partitionNo );
			result.objName = objName;

			String templatePath = writeTemplateFile( options, columns, objName );
			if( templatePath == null )
			{
				result.error = "Failed to generate template file";
				return result;
			}
			result.templatePath = templatePath;

			if( options.controlFile != null )
			{
				writeControlFile( options, columns, objName );
			}

			// With a user-supplied templatePath nothing was written, so this lookup succeeds only
			// if that path was registered earlier.
			ColumnTemplate template = loadTemplate( templatePath, options.templateName );
			if( template == null )
			{
				result.error = "Failed to load column template from registry: " + templatePath;
				return result;
			}
			result.template = template;
			result.success = true;
		}
		catch( Exception e )
		{
			result.error = "Exception during prepare: " + e.getMessage();
			LOG.error( "Unexpected error", e );
		}
		finally
		{
			closeConnection();
		}

		return result;
	}

	public ExportResult export(
		ExportOptions options,
		ColumnTemplate template,
		String objName,
		BatchHandler batchHandler )
	{
		ExportResult result = new ExportResult();
		result.objName = objName;

		try
		{
			openConnection();

			// Extents are joined to the object row by data object id and tablespace and ordered by
			// file, then block, so each file's extents arrive together.
			String query = String.format(
				"SELECT a.rfile, a.blockno, a.blockcount FROM dbr_extent_info a, %s_%s%s b WHERE a.dataobjid = b.dataobjid AND a.tablespaceno = b.tablespace AND b.id = %d ORDER BY a.rfile ASC, a.blockno ASC",
				TABLE_PREFIX,
				schema,
				"_st_obj_info",
				options.objectId );

			// If the object has no row, the tablespace is 0 here rather than an error.
			long tbsNo = queryTablespace( options.objectId );
			int partNo = options.partitionNo == 0 ? -1 : options.partitionNo;

			ArrayList<Record> batch = new ArrayList<>( BATCH_SIZE + 5 );
			// -1 means no record has been read yet; the empty-batch check keeps it from causing a
			// flush.
			long prevRelNo = -1;

			try( Statement stmt = connection.createStatement();
			     ResultSet rs = stmt.executeQuery( query ) )
			{

				int cnt = 0;
				boolean printed1stExtent = false;

				while( rs.next() )
				{
					// Record fields hold the extent columns: state takes the relative file number,
					// length the block number and timestamp the block count.
					Record rec = new Record();
					rec.state = rs.getInt( 1 );
					rec.length = rs.getLong( 2 );
					rec.timestamp = rs.getLong( 3 );

					if( !printed1stExtent )
					{
						LOG.error(
							"\nSegment {} first extent tablespaceNo {} rFileNO {} blockNO {} blockCount {}",
							objName.toUpperCase(),
							tbsNo,
							rec.state,
							rec.length,
							rec.timestamp );
						printed1stExtent = true;
					}

					// A batch is flushed when the file number changes or BATCH_SIZE is reached,
					// e.g. files 4,4,5 flush both file-4 records when the 5 arrives, and that
					// record starts the next batch.
					if( !batch.isEmpty() && (rec.state != prevRelNo || cnt >= BATCH_SIZE) )
					{
						flushBatch( batch, prevRelNo, tbsNo, options.clusterNo, template, partNo, batchHandler );
						batch.clear();
						cnt = 0;

						// Once the handler reports done, the remaining rows are left unread.
						if( batchHandler.isDone() )
						{
							break;
						}
					}

					batch.add( rec );
					prevRelNo = rec.state;
					cnt++;
				}

				// The last batch is flushed only if the handler has not finished.
				if( !batch.isEmpty() && !batchHandler.isDone() )
				{
					flushBatch( batch, prevRelNo, tbsNo, options.clusterNo, template, partNo, batchHandler );
				}
			}

			// After loop, get final counts
			this.rowCount = batchHandler.getRowsWritten();

			// Batches with no data file are skipped without failing, and rowCount holds the
			// handler's total rather than the number of extent rows read.
			result.success = true;
			result.rowCount = this.rowCount;

			LOG.error( "TABLE {} {} rows unloaded", objName.toUpperCase(), rowCount );
		}
		catch( Exception e )
		{
			result.error = "Exception during export: " + e.getMessage();
			LOG.error( "Unexpected error", e );
		}
		finally
		{
			closeConnection();
		}

		return result;
	}

	private void flushBatch(
		ArrayList<Record> batch,
		long prevRelNo,
		long tbsNo,
		long clusterNo,
		ColumnTemplate template,
		int partNo,
		BatchHandler batchHandler )
		throws Exception
	{

		if( batch.isEmpty() ) return;

		// The data file is found from the flushed batch's file number and the object's tablespace.
		FileSettings dataFile = findDataFile( prevRelNo, tbsNo );

		// A batch without a data file is logged and dropped; export continues with the next batch.
		if( dataFile == null )
		{
			LOG.error( "SOLSARA: Cannot find dbf file for rFile# {}, TS# {}", prevRelNo, tbsNo );
			return;
		}

		batchHandler.handle(
			batch,
			prevRelNo,
			tbsNo,
			clusterNo,
			template,
			partNo,
			dataFile );
	}

	/**
	 * For example, three names with two types fail, and names without types fail; both null
	 * passes.
	 */
	private boolean validateOptions( ExportOptions options, ExportResult result )
	{
		if( options.colNames != null && options.colTypes != null )
		{
			if( options.colNames.length != options.colTypes.length )
			{
				result.error = "User specified column quantity of column names and types are not the same.";
				return false;
			}
		}
		else if( options.colNames != null || options.colTypes != null )
		{
			result.error = "Column names and types must be specified together.";
			return false;
		}

		return true;
	}

	private void openConnection() throws SQLException
	{
		connection = DriverManager.getConnection( "jdbc:sqlite:" + dbName + ".db" );
		connection.setAutoCommit( false );
	}

	private void closeConnection()
	{
		if( connection != null )
		{
			try
			{
				// Close failures are swallowed, and nulling the field afterwards turns repeat
				// calls into no-ops.
				connection.close();
			}
			catch( SQLException e )
			{
				// Ignore
			}
			connection = null;
		}
	}

	/**
	 * Only the cluster path can return null; the table path gives an empty set when no rows match.
	 */
	private ColumnSet loadColumns( ExportOptions options ) throws SQLException
	{
		if( options.isClusterTable )
		{
			return loadClusterColumns( options.objectId );
		}
		else
		{
			return loadTableColumns( options.objectId );
		}
	}

	/**
	 * Cluster columns come first, named cluster_col1 onward, then the table's columns named col1
	 * onward; catalog names only set the order.
	 */
	private ColumnSet loadClusterColumns( long objectId ) throws SQLException
	{
		ColumnSet cols = new ColumnSet();

		// Get cluster ID first
		String sql = String.format(
			"SELECT a.id FROM %s_%s%s a, %s_%s%s b WHERE b.id = %d AND b.dataobjid = a.dataobjid AND b.tablespace = a.tablespace AND a.tabno = 0",
			TABLE_PREFIX,
			schema,
			"_st_obj_info",
			TABLE_PREFIX,
			schema,
			"_st_obj_info",
			objectId );

		// The cluster is the object-info row with tabno 0 that shares this table's data object id
		// and tablespace.
		long clusterId;

		try( Statement stmt = connection.createStatement();
		     ResultSet rs = stmt.executeQuery( sql ) )
		{

			// Only the first matching row is used; no row makes prepare fail with the
			// column-loading error.
			if( rs.next() )
			{
				clusterId = rs.getLong( 1 );
			}
			else
			{
				LOG.error( "SOLSARA: Couldn't find cluster info for the cluster table." );
				return null;
			}
		}

		// Get cluster columns
		String clusterSql = String.format(
			"SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
			TABLE_PREFIX,
			schema,
			"_st_col_types",
			clusterId );

		int counter = 0;
		try( Statement stmt = connection.createStatement();
		     ResultSet rs = stmt.executeQuery( clusterSql ) )
		{

			while( rs.next() )
			{
				cols.colNames.add( "cluster_col" + (++counter) );
				cols.colTypes.add( rs.getString( 2 ) );
			}
		}
		// For example, 2 cluster columns make clusterColCount 2, so the table columns start at
		// index 2.
		cols.clusterColCount = cols.colTypes.size();

		// Get table columns
		String tableSql = String.format(
			"SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
			TABLE_PREFIX,
			schema,
			"_st_col_types",
			objectId );

		counter = 0;
		try( Statement stmt = connection.createStatement();
		     ResultSet rs = stmt.executeQuery( tableSql ) )
		{

			while( rs.next() )
			{
				cols.colNames.add( "col" + (++counter) );
				cols.colTypes.add( rs.getString( 2 ) );
			}
		}

		return cols;
	}

	private ColumnSet loadTableColumns( long objectId ) throws SQLException
	{
		ColumnSet cols = new ColumnSet();

		String sql = String.format(
			"SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
			TABLE_PREFIX,
			schema,
			"_st_col_types",
			objectId );

		int counter = 0;
		try( Statement stmt = connection.createStatement();
		     ResultSet rs = stmt.executeQuery( sql ) )
		{

			while( rs.next() )
			{
				cols.colNames.add( "col" + (++counter) );
				cols.colTypes.add( rs.getString( 2 ) );
			}
		}

		return cols;
	}

	/**
	 * Overrides replace entries by position from index 0 and append any extra, e.g. 3 loaded and 5
	 * given replace all 3 and add 2.
	 */
	private void applyColumnOverrides( ColumnSet cols, String[] userColNames, String[] userColTypes )
	{
		if( userColTypes == null || userColNames == null )
		{
			return;
		}

		int length = cols.colTypes.size();

		for( int i = 0; i < userColTypes.length; i++ )
		{
			if( i < length )
			{
				cols.colNames.set( i, userColNames[i] );
				cols.colTypes.set( i, userColTypes[i] );
			}
			else
			{
				cols.colNames.add( userColNames[i] );
				cols.colTypes.add( userColTypes[i] );
			}
		}
	}

	private String buildObjectName( long clusterNo, int partNo )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "obj" ).append( clusterNo );
		if( partNo != 0 )
		{
			sb.append( '_' ).append( partNo );
		}
		return sb.toString();
	}

	/**
	 * Writes to ./Template/<schema>.<objName>.template unless a path was supplied; returns that
	 * path, or null on failure.
	 */
	private String writeTemplateFile( ExportOptions options, ColumnSet cols, String objName )
	{
		if( options.templatePath != null )
		{
			// User-specified template path is used as is, nothing is written
			return options.templatePath;
		}

		// Use default Template directory
		String templatePath = "./Template/" + schema + "." + objName + ".template";

		String[] colNamesArr = cols.colNames.toArray( new String[0] );
		String[] colTypesArr = cols.colTypes.toArray( new String[0] );

		try
		{
			// Cluster tables get two sections: the first call rewrites the file with the cluster
			// columns, the second appends the rest, e.g. [cluster7] then [obj7].
			if( options.isClusterTable )
			{
				TemplateWriter.writeTemplate(
					templatePath,
					"cluster" + options.clusterNo,
					colNamesArr,
					colTypesArr,
					false,
					0,
					cols.clusterColCount );

				TemplateWriter.writeTemplate(
					templatePath,
					objName,
					colNamesArr,
					colTypesArr,
					true,
					cols.clusterColCount,
					colTypesArr.length - cols.clusterColCount );
			}
			else
			{
				TemplateWriter.writeTemplate(
					templatePath,
					objName,
					colNamesArr,
					colTypesArr,
					false,
					0,
					colTypesArr.length );
			}

			return templatePath;
		}
		catch( Exception e )
		{
			LOG.error( "SOLSARA: Error generating template file: {}", e.getMessage() );
			return null;
		}
	}

	private void writeControlFile( ExportOptions options, ColumnSet cols, String objName )
	{
		String[] colNamesArr = cols.colNames.toArray( new String[0] );
		String[] colTypesArr = cols.colTypes.toArray( new String[0] );
		String tableFullName = schema + "." + objName;

		try
		{
			ControlFileWriter.write(
				options.controlFile,
				options.templateName,
				tableFullName,
				colNamesArr,
				colTypesArr );
		}
		catch( Exception e )
		{
			LOG.error( "SOLSARA: Error generating SQLLoader control file: {}", e.getMessage() );
		}
	}

	/**
	 * Schema and table parsed from the path select the registry entry; the object withPath returns
	 * gets the output directory, and any miss gives null.
	 */
	private ColumnTemplate loadTemplate( String templatePath, String templateName )
	{
		String[] parts = ColumnTemplateFactory.parseSchemaTable( templatePath );
		if( parts != null )
		{
			ColumnTemplate tpl = ColumnTemplateFactory.getInstance().findTemplate( parts[0], parts[1] );
			if( tpl != null )
			{
				tpl = tpl.withPath( templateName );
				tpl.setOutputDir( outputDir );
				return tpl;
			}

		}

		return null;
	}

	private long queryTablespace( long objectId ) throws SQLException
	{
		String sql = String.format(
			"SELECT tablespace FROM %s_%s%s WHERE id = %d",
			TABLE_PREFIX,
			schema,
			"_st_obj_info",
			objectId );

		try( Statement stmt = connection.createStatement();
		     ResultSet rs = stmt.executeQuery( sql ) )
		{

			if( rs.next() )
			{
				return rs.getLong( 1 );
			}
		}

		return 0;
	}

	/**
	 * Prefers a match on both file and tablespace numbers, then the first match on file number
	 * alone; null means none.
	 */
	private FileSettings findDataFile( long relFileNo, long tbsNo )
	{
		// First try exact match
		for( FileSettings file : dataFiles )
		{
			// An exact match is tried first: rfileNo against the rfile and tablespaceNo against the
			// tablespace.
			if( file.rfileNo == relFileNo && file.tablespaceNo == tbsNo )
			{
				return file;
			}
		}

		// Try without tablespace match
		for( FileSettings file : dataFiles )
		{
			if( file.rfileNo == relFileNo )
			{
				return file;
			}
		}

		return null;
	}

	public long getRowCount()
	{
		return rowCount;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	private static class ColumnSet
	{
		List<String> colNames = new ArrayList<>();
		List<String> colTypes = new ArrayList<>();
		int clusterColCount = 0;
	}
}
