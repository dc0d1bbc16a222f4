/*
 * Runs one worker's share of a transfer on its own thread. run() walks the assigned table names in
 * order and checks the pause and stop flags between tables. For each table, processTable() fetches
 * the column template, transfers the rows, and records the outcome in tableStates, the atomic
 * counters and listener events. Database work uses a worker-local DbRecoverer that
 * acquireWorkerDb() builds once; when that is unavailable it uses the shared AppState.appModel
 * while holding the AppState.class lock. stop() and skipCurrentTable() arrive from other threads:
 * they set flags and call resetDbVersion() on whichever instance activeDb holds, which each
 * database call sets before use and clears afterwards.
 */
package com.solsara.gui.bridge;

import java.io.BufferedWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import solsara.AppConfig;
import solsara.AppState;
import solsara.ColumnTemplate;
import solsara.DbRecoverer;

public class DataBridgeWorker implements Runnable {
	
	private final int workerIndex;
	private final String workerName;
	
	private final String schemaName;
	private final String connectionName;
	private final String tableSuffix;
	private final String targetName;
	/**
	 * Fixed processing order; markRemainingStopped walks the same order to mark tables from the
	 * stopping point onward.
	 */
	private final ArrayList<String> tableNames;
	
	/**
	 * Polled only between tables, every 200 ms, so a pause never interrupts a table already in
	 * progress.
	 */
	private final AtomicBoolean paused = new AtomicBoolean(false);
	/**
	 * Only stop() sets this and nothing clears it, so once set, every remaining table is stopped.
	 */
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Cleared at the start of each table, so a skip aimed at one table never carries over to the
	 * next.
	 */
	private final AtomicBoolean skipRequested = new AtomicBoolean(false);
	
	/**
	 * Per-worker tallies; getProcessedCount sums the first three, and totalRows includes rows from
	 * skipped tables as well as completed ones.
	 */
	private final AtomicInteger completedCount = new AtomicInteger(0);
	private final AtomicInteger failedCount = new AtomicInteger(0);
	private final AtomicInteger skippedCount = new AtomicInteger(0);
	private final AtomicLong totalRows = new AtomicLong(0);
	/**
	 * Live value written by the row monitor thread; reset to 0 when a table starts and again when
	 * it ends.
	 */
	private final AtomicLong currentRowCount = new AtomicLong(0);
	
	/**
	 * Empty between tables. While it is empty, skipCurrentTable() does nothing, and the row
	 * monitor exits once this no longer equals its table.
	 */
	private volatile String currentTableName = "";
	private volatile String status = "Idle";
	private volatile long startTime = 0;
	private volatile long tableStartTime = 0;
	
	/**
	 * The constructor fills this for every assigned name, so get() never returns null for a listed
	 * table; a name listed twice shares one entry.
	 */
	private final ConcurrentHashMap<String, TableStatus> tableStates = new ConcurrentHashMap<>();
	
	/**
	 * Both may stay null, in which case events and log lines are dropped; they are set before
	 * run() starts.
	 */
	private WorkerListener listener;
	private BufferedWriter logWriter;
	/**
	 * Created lazily at most once; the fast path in acquireWorkerDb reads it without locking,
	 * which is why it is volatile.
	 */
	private volatile DbRecoverer workerDb;
	/**
	 * The instance a database call is using right now, or null between calls; interruptActiveDb
	 * reads it from the controlling thread.
	 */
	private volatile DbRecoverer activeDb;
	/**
	 * Set once a worker-local instance cannot be created, so later tables go
	 * straight to the shared instance without retrying.
	 */
	private volatile boolean dbUnavailable;
	/**
	 * Grouping plus three decimals, e.g. 1234.5 seconds prints as 1,234.500.
	 */
	private final DecimalFormat elapsedFormat = new DecimalFormat("#,##0.000");
	
	/**
	 * Mutable per-table record exposed through getTableStates(). Status goes from Pending to
	 * Processing and ends as Completed, Skipped, Failed or Stopped. Only the worker thread writes
	 * it.
	 */
	public static class TableStatus {
		public String tableName;
		public String status;
		public long rowsInserted;
		public double elapsedSeconds;
		public int workerIndex;
		public String errorMessage;
		
		public TableStatus(String tableName, int workerIndex) {
			this.tableName = tableName;
			this.workerIndex = workerIndex;
			this.status = "Pending";
			this.rowsInserted = 0;
			this.elapsedSeconds = 0;
		}
	}
	
	/**
	 * The worker thread calls these, except onRowCountUpdated, which comes from the row monitor
	 * thread; an implementation shared by several workers receives calls from many threads.
	 */
	public interface WorkerListener {
		void onTableStarted(int workerIndex, String tableName);
		void onTableCompleted(int workerIndex, String tableName, long rows, double elapsedSeconds);
		void onTableFailed(int workerIndex, String tableName, String error);
		void onTableSkipped(int workerIndex, String tableName, long rows, double elapsedSeconds);
		void onWorkerStatusChanged(int workerIndex, String status);
		void onWorkerCompleted(int workerIndex);
		void onRowCountUpdated(int workerIndex, long rowCount);
	}
	
	public DataBridgeWorker(int workerIndex, String schemaName, String connectionName,
			String tableSuffix, String targetName, ArrayList<String> tableNames) {
		this.workerIndex = workerIndex;
		// One-based for display: index 0 becomes Worker-1.
		this.workerName = "Worker-" + (workerIndex + 1);
		this.schemaName = schemaName;
		this.connectionName = connectionName;
		this.tableSuffix = tableSuffix;
		this.targetName = targetName;
		this.tableNames = tableNames;
		
		for (String tableName : tableNames) {
			tableStates.put(tableName, new TableStatus(tableName, workerIndex));
		}
	}
	
	public void setListener(WorkerListener listener) {
		this.listener = listener;
	}
	
	public void setLogWriter(BufferedWriter logWriter) {
		this.logWriter = logWriter;
	}
	
	@Override
	public void run() {
		// Marks when this worker began running, not when it was constructed.
		startTime = System.currentTimeMillis();
		status = "Running";
		if (listener != null) {
			listener.onWorkerStatusChanged(workerIndex, status);
		}
		
		// An exception here sets Error, but the finally block always replaces the status. The last
		// status reported is therefore Stopped or Completed, and onWorkerCompleted fires once per
		// run.
		try {
			processTables();
		} catch (Exception e) {
			status = "Error";
			log("Worker " + workerName + " encountered error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (stopRequested.get()) {
				status = "Stopped";
			} else {
				status = "Completed";
			}
			if (listener != null) {
				listener.onWorkerStatusChanged(workerIndex, status);
				listener.onWorkerCompleted(workerIndex);
			}
		}
	}
	
	/**
	 * Stop is checked both before and after waiting out a pause, so a stop issued while paused
	 * ends the loop without starting another table.
	 */
	private void processTables() {
		for (String tableName : tableNames) {
			if (stopRequested.get()) {
				// This table and every later one that is still Pending or Processing become
				// Stopped.
				markRemainingStopped(tableName);
				break;
			}
			
			// Re-sends Paused every 200 ms while waiting; an interrupt ends the wait, and the loop
			// then goes on to the table.
			while (paused.get() && !stopRequested.get()) {
				status = "Paused";
				if (listener != null) {
					listener.onWorkerStatusChanged(workerIndex, status);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			if (stopRequested.get()) {
				markRemainingStopped(tableName);
				break;
			}
			
			status = "Running";
			if (listener != null) {
				listener.onWorkerStatusChanged(workerIndex, status);
			}
			
			processTable(tableName);
		}
	}
	
	/**
	 * Each call ends in exactly one of Failed, Skipped, Stopped or Completed. Each outcome except
	 * Stopped bumps one counter and fires one listener event. A skipped table still counts the
	 * rows it inserted before the skip.
	 */
	private void processTable(String tableName) {
		currentTableName = tableName;
		// Reset per table so a skip flag or row count from the previous table cannot leak into
		// this one.
		skipRequested.set(false);
		currentRowCount.set(0);
		tableStartTime = System.currentTimeMillis();
		
		TableStatus tableStatus = tableStates.get(tableName);
		tableStatus.status = "Processing";
		
		if (listener != null) {
			listener.onTableStarted(workerIndex, tableName);
		}
		
		log("[" + workerName + "] Start to process table: " + tableName);
		
		try {
			ColumnTemplate columnTemplate = getColumnTemplate(tableName);
			// A null template, from a failed fetch or a missing shared model, counts as Failed,
			// and no transfer is attempted.
			if (columnTemplate == null) {
				log("[" + workerName + "] Couldn't fetch column info for " + tableName + ". Skip it.");
				tableStatus.status = "Failed";
				tableStatus.errorMessage = "Could not get column template";
				failedCount.incrementAndGet();
				if (listener != null) {
					listener.onTableFailed(workerIndex, tableName, "Could not get column template");
				}
				return;
			}
			
			long rows = transferTable(tableName, columnTemplate);
			
			double elapsed = (System.currentTimeMillis() - tableStartTime) / 1000.0;
			
			// Stop takes precedence over skip: with both flags set, the table is recorded as
			// Stopped, no counter moves and its rows are not added to totalRows.
			if (stopRequested.get()) {
				tableStatus.status = "Stopped";
				tableStatus.rowsInserted = rows;
				tableStatus.elapsedSeconds = elapsed;
				log("[" + workerName + "] Table " + tableName + " stopped. Rows inserted: " + rows);
			} else if (skipRequested.get()) {
				tableStatus.status = "Skipped";
				tableStatus.rowsInserted = rows;
				tableStatus.elapsedSeconds = elapsed;
				skippedCount.incrementAndGet();
				totalRows.addAndGet(rows);
				log("[" + workerName + "] Table " + tableName + " skipped. Rows inserted: " + rows);
				if (listener != null) {
					listener.onTableSkipped(workerIndex, tableName, rows, elapsed);
				}
			} else {
				tableStatus.status = "Completed";
				tableStatus.rowsInserted = rows;
				tableStatus.elapsedSeconds = elapsed;
				completedCount.incrementAndGet();
				totalRows.addAndGet(rows);
				log("[" + workerName + "] Table " + tableName + " completed. Rows inserted: " + rows);
				if (listener != null) {
					listener.onTableCompleted(workerIndex, tableName, rows, elapsed);
				}
			}
			
			log("[" + workerName + "] Elapsed time: " + elapsedFormat.format(elapsed) + " seconds");
			
		} catch (Exception e) {
			tableStatus.status = "Failed";
			tableStatus.errorMessage = e.getMessage();
			failedCount.incrementAndGet();
			log("[" + workerName + "] Error processing table " + tableName + ": " + e.getMessage());
			if (listener != null) {
				listener.onTableFailed(workerIndex, tableName, e.getMessage());
			}
		} finally {
			// Clearing the name ends the row monitor loop and turns later skip requests into
			// no-ops until the next table starts.
			currentTableName = "";
			currentRowCount.set(0);
		}
	}
	
	/**
	 * Double-checked lazy initialisation. The unlocked reads return quickly once an outcome
	 * exists, and the synchronized block repeats them before building anything. The outcome is
	 * sticky: either workerDb is set or dbUnavailable is true, and neither is reset. A null result
	 * tells callers to use the shared instance under the AppState.class lock.
	 */
	private DbRecoverer acquireWorkerDb() {
		DbRecoverer db = workerDb;
		if (db != null) return db;
		if (dbUnavailable) return null;
		
		synchronized (this) {
			db = workerDb;
			if (db != null) return db;
			if (dbUnavailable) return null;
			
			String sqlitePathCopy;
			boolean withoutHeaderCopy;
			
			synchronized (AppState.class) {
				DbRecoverer current = AppState.appModel;
				// With no shared model, or when its isRecovered() is false, no worker-local instance is
				// attempted.
				if (current == null || !current.isRecovered()) {
					dbUnavailable = true;
					return null;
				}
				// The path and header flag are copied while the lock is held, so the shared
				// instance is not read again after the lock is released.
				sqlitePathCopy = current.getSqlitePath();
				withoutHeaderCopy = current.isWithoutHeader();
			}
			
			// Only a non-blank path different from the literal ./db/sqlite gets its own instance;
			// a null, blank or matching path sets dbUnavailable.
			if (sqlitePathCopy != null && !sqlitePathCopy.trim().isEmpty()
					&& !"./db/sqlite".equals(sqlitePathCopy)) {
				// Construct the worker-local instance under the shared class lock.
				synchronized (AppState.class) {
					DbRecoverer newDb = new DbRecoverer(sqlitePathCopy);
					if (newDb.isRecovered()) {
						// Copies the shared instance's header setting onto the new instance.
						newDb.setWithoutHeader(withoutHeaderCopy);
						workerDb = newDb;
						return newDb;
					}
					dbUnavailable = true;
					log("[" + workerName + "] Could not initialize worker-local OraDB from " 
							+ sqlitePathCopy + "; falling back to shared DBR.odba.");
					return null;
				}
			}
			
			dbUnavailable = true;
			log("[" + workerName + "] Worker-local OraDB unavailable; falling back to shared DBR.odba.");
			return null;
		}
	}
	
	private DbRecoverer sharedDb() {
		return AppState.appModel;
	}
	
	/**
	 * Prefers the worker-local instance. Otherwise the AppState.class lock is held for the whole
	 * fetch, so workers using the shared instance fetch templates one at a time.
	 */
	private ColumnTemplate getColumnTemplate(String tableName) {
		DbRecoverer db = acquireWorkerDb();
		if (db != null) {
			return fetchColumnTemplate(db, tableName);
		}
		try {
			synchronized (AppState.class) {
				return fetchColumnTemplate(sharedDb(), tableName);
			}
		} catch (Exception e) {
			log("[" + workerName + "] Exception getting column template: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * activeDb is set for the duration so a skip or stop issued during the fetch reaches this
	 * instance. clearEvidence before and restoreEvidence in finally bracket the unload, and a
	 * failure in restoreEvidence is ignored.
	 */
	private ColumnTemplate fetchColumnTemplate(DbRecoverer db, String tableName) {
		if (db == null) return null;
		try {
			// These are set before unloadByTemplatePair, so the template fetch runs with no row filter,
			// work mode 0 and append off, whatever a previous transfer left behind.
			DbRecoverer.getThreadLoadConfig().setSourceFilter(null);
			DbRecoverer.getThreadLoadConfig().setDataBridgeWorkMode(0);
			DbRecoverer.getThreadLoadConfig().setSkipBadRows(false);
			DbRecoverer.getThreadLoadConfig().setUnloadTableInfo(schemaName, tableName);
			activeDb = db;
			db.clearEvidence();
			db.unloadByTemplatePair(schemaName, tableName);
			return db.getColumnTemplate();
		} catch (Exception e) {
			log("[" + workerName + "] Exception getting column template: " + e.getMessage());
			return null;
		} finally {
			try {
				db.restoreEvidence();
			} catch (Exception ignore) {
			}
			activeDb = null;
		}
	}
	
	/**
	 * Chooses the instance the same way as getColumnTemplate. With the shared instance, the lock
	 * is held for the entire transfer, so such transfers run one after another across workers.
	 */
	private long transferTable(String tableName, ColumnTemplate columnTemplate) {
		DbRecoverer db = acquireWorkerDb();
		if (db != null) {
			return transferRows(db, tableName, columnTemplate);
		}
		synchronized (AppState.class) {
			return transferRows(sharedDb(), tableName, columnTemplate);
		}
	}
	
	/**
	 * The value of getExportedBytes() is returned as the table's row count. Exceptions are logged
	 * and rethrown, so processTable records the table as Failed.
	 */
	private long transferRows(DbRecoverer db, String tableName, ColumnTemplate columnTemplate) {
		if (db == null) return 0L;
		boolean bridgeOpened = false;
		Thread rowCountMonitor = null;
		try {
			activeDb = db;
			// With suffix _BAK, table EMP is written as EMP_BAK; a null suffix keeps the source
			// name.
			String actualTargetName = (tableSuffix != null) ? (tableName + tableSuffix) : tableName;
			String[] columnNames = columnTemplate.getColumnNames();
			String[] columnTypes = columnTemplate.getColumnTypes();
			
			DbRecoverer.getThreadLoadConfig().setTable(actualTargetName, targetName, columnNames, columnTypes);
			DbRecoverer.getThreadLoadConfig().setUnloadTableInfo(schemaName, tableName);
			
			// If connectionName has no registry entry, connInfo is null, the resulting exception
			// is rethrown below, and processTable records the table as Failed.
			DbConnectionInfo connInfo = ObjectRegistry.entries.get(connectionName);
			DbRecoverer.getThreadLoadConfig().setCredentials(
					connInfo.getUserName(), connInfo.getPassword(), connInfo.getConnectString());
			
			AppConfig.setThreadCode(0);
			// A partition name from the thread config, when present, is passed to the instance
			// before the bridge opens.
			String runtimeTargetName = DbRecoverer.getThreadLoadConfig().getPartitionName();
			if (runtimeTargetName != null) {
				db.setPartitionName(runtimeTargetName);
			}
			db.startDataBridge();
			// Set only after startDataBridge returns, so finally calls releaseBridge only for a
			// bridge that actually opened.
			bridgeOpened = true;
			db.setDbVersion(AppConfig.checkLicenceLevel());
			if (db.isWithoutHeader() && AppConfig.checkLicenceLevel() > 0) {
				db.setDbVersion(AppConfig.getBatchSize());
			}
			
			// Samples getWriterTime every 100 ms while this table is current. It ends when
			// interrupted in finally or when currentTableName changes. It is a daemon thread, so
			// it never keeps the JVM running.
			rowCountMonitor = new Thread(() -> {
				while (!Thread.currentThread().isInterrupted() && currentTableName.equals(tableName)) {
					long currentCount = db.getWriterTime();
					currentRowCount.set(currentCount);
					if (listener != null) {
						listener.onRowCountUpdated(workerIndex, currentCount);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}, workerName + "-RowMonitor");
			rowCountMonitor.setDaemon(true);
			rowCountMonitor.start();
			
			// Runs the transfer on this thread while the monitor thread reports progress.
			db.unloadByTemplatePair(schemaName, tableName);
			return db.getExportedBytes();
			
		} catch (Exception e) {
			log("[" + workerName + "] Exception in data bridge: " + e.getMessage());
			throw e;
		} finally {
			if (rowCountMonitor != null) {
				// Interrupted here because currentTableName still holds this table until
				// processTable's finally clears it.
				rowCountMonitor.interrupt();
			}
			if (bridgeOpened) {
				try {
					db.releaseBridge();
				} catch (Exception ignore) {
				}
			}
			activeDb = null;
		}
	}
	
	/**
	 * Walks tableNames in order. From the first match of fromTableName onward, it turns Pending or
	 * Processing entries into Stopped, while finished tables keep their outcome. If the name is
	 * absent, nothing changes.
	 */
	private void markRemainingStopped(String fromTableName) {
		boolean found = false;
		for (String tableName : tableNames) {
			if (tableName.equals(fromTableName)) {
				found = true;
			}
			if (found) {
				TableStatus status = tableStates.get(tableName);
				if ("Pending".equals(status.status) || "Processing".equals(status.status)) {
					status.status = "Stopped";
				}
			}
		}
	}
	
	/**
	 * Locks on the writer itself, which the coordinator and every worker share, and flushes each
	 * line. Write errors are swallowed, so logging never fails a table.
	 */
	private void log(String message) {
		if (logWriter != null) {
			try {
				synchronized (logWriter) {
					logWriter.write(message);
					logWriter.newLine();
					logWriter.flush();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * When no call is in progress and the worker has no local instance, the shared instance is
	 * used instead, so a stop between tables still reaches it.
	 */
	private void interruptActiveDb() {
		DbRecoverer db = activeDb;
		if (db == null && workerDb == null) {
			db = sharedDb();
		}
		if (db != null) {
			db.resetDbVersion();
		}
	}
	
	/**
	 * Takes effect at the next table boundary.
	 */
	public void pause() {
		paused.set(true);
	}
	
	public void resume() {
		paused.set(false);
	}
	
	/**
	 * Clearing pause lets a paused worker leave its wait loop and end.
	 */
	public void stop() {
		stopRequested.set(true);
		paused.set(false);
		interruptActiveDb();
	}
	
	/**
	 * The flag is read after transferTable returns, which records the table as Skipped; requests
	 * between tables are ignored.
	 */
	public void skipCurrentTable() {
		if (!currentTableName.isEmpty()) {
			skipRequested.set(true);
			interruptActiveDb();
		}
	}
	
	public int getWorkerIndex() {
		return workerIndex;
	}
	
	public String getWorkerName() {
		return workerName;
	}
	
	public boolean isPaused() {
		return paused.get();
	}
	
	public boolean isStopRequested() {
		return stopRequested.get();
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getCurrentTableName() {
		return currentTableName;
	}
	
	public long getCurrentRowCount() {
		return currentRowCount.get();
	}
	
	public int getTableCount() {
		return tableNames.size();
	}
	
	public int getCompletedCount() {
		return completedCount.get();
	}
	
	public int getFailedCount() {
		return failedCount.get();
	}
	
	public int getSkippedCount() {
		return skippedCount.get();
	}
	
	/**
	 * Stopped tables are not counted, so after a stop this can be lower than getTableCount().
	 */
	public int getProcessedCount() {
		return completedCount.get() + failedCount.get() + skippedCount.get();
	}
	
	public long getTotalRows() {
		return totalRows.get();
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Returns the live map, so callers see updates as they happen.
	 */
	public ConcurrentHashMap<String, TableStatus> getTableStates() {
		return tableStates;
	}
	
	public ArrayList<String> getTableNames() {
		return tableNames;
	}
}
