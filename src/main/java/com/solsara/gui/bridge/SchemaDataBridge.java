/*
 * Coordinates a multi-threaded transfer. initialize() opens a timestamped log file, deals the
 * table names round-robin into one DataBridgeWorker per non-empty bucket, and creates a fixed
 * thread pool. start() submits every worker and launches a monitor thread that waits for them,
 * writes the summary and shuts the pool down. Workers report back through the WorkerListener
 * methods here, which keep global counters and forward events to an optional
 * SchemaDataBridgeListener. initialize() must run before start(), because start() uses the
 * executor and workers that initialize() builds.
 */
package com.solsara.gui.bridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import solsara.HexUtil;

/**
 * The SchemaDataBridge class is the main controller for multi-threaded schema-level
 * data bridge operations. It manages the lifecycle of all worker threads.
 */
public class SchemaDataBridge implements DataBridgeWorker.WorkerListener {
	
	public static final int DEFAULT_THREAD_COUNT = 4;
	public static final int MIN_THREAD_COUNT = 1;
	public static final int MAX_THREAD_COUNT = 16;
	
	private final int threadCount;
	private final String schemaName;
	private final String connectionName;
	private final String tableSuffix;
	private final String targetName;
	private final ArrayList<String> tableNames;
	
	/**
	 * Empty buckets occur only when there are fewer tables than threads, and then they are the
	 * last buckets. So a worker's list position equals its workerIndex, which pauseWorker and the
	 * other index-based calls depend on.
	 */
	private final List<DataBridgeWorker> workers = new ArrayList<>();
	private ExecutorService executor;
	/**
	 * Filled by start() in worker order; awaitWorkers waits on them in that order.
	 */
	private final List<Future<?>> futures = new ArrayList<>();
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Set by the monitor thread once every future has returned or the wait was interrupted.
	 */
	private final AtomicBoolean allDone = new AtomicBoolean(false);
	
	/**
	 * Aggregated from callbacks that arrive on several worker threads, hence atomic.
	 */
	private final AtomicInteger completedCount = new AtomicInteger(0);
	private final AtomicInteger failedCount = new AtomicInteger(0);
	private final AtomicInteger skippedCount = new AtomicInteger(0);
	private final AtomicLong totalRows = new AtomicLong(0);
	/**
	 * Counts onWorkerCompleted calls; start() resets it to 0.
	 */
	private final AtomicInteger workersFinished = new AtomicInteger(0);
	private volatile long startTime = 0;
	
	private BufferedWriter logWriter;
	private String logFilePath;
	private SchemaDataBridgeListener listener;
	
	public interface SchemaDataBridgeListener {
		void onWorkerTableStarted(int workerIndex, String tableName);
		void onWorkerTableCompleted(int workerIndex, String tableName, long rows, double elapsedSeconds);
		void onWorkerTableFailed(int workerIndex, String tableName, String error);
		void onWorkerTableSkipped(int workerIndex, String tableName, long rows, double elapsedSeconds);
		void onWorkerStatusChanged(int workerIndex, String status);
		void onWorkerRowCountUpdated(int workerIndex, long rowCount);
		void onAllWorkersCompleted();
		void onGlobalStatsUpdated(int completed, int failed, int skipped, long totalRows);
	}
	
	public SchemaDataBridge(String schemaName, String connectionName, String tableSuffix,
			String targetName, ArrayList<String> tableNames, int threadCount) {
		this.schemaName = schemaName;
		this.connectionName = connectionName;
		this.tableSuffix = tableSuffix;
		this.targetName = targetName;
		this.tableNames = tableNames;
		// Clamped to the bounds, e.g. a request for 0 becomes 1 and 20 becomes 16.
		this.threadCount = Math.max(MIN_THREAD_COUNT, Math.min(MAX_THREAD_COUNT, threadCount));
	}
	
	public void setListener(SchemaDataBridgeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Initializes the SchemaDataBridge by creating the log file and distributing tables to workers.
	 */
	public void initialize() throws IOException {
		// The log file must exist first, because distributeTables hands the same writer to every
		// worker.
		initLogFile();
		distributeTables();
		
		// Pool threads are non-daemon, so they keep the JVM alive until the pool shuts down.
		executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
			private int counter = 0;
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DataBridgeWorker-" + (++counter));
				t.setDaemon(false);
				return t;
			}
		});
		
		log("Schema DataBridge Executor initialized with " + threadCount + " workers");
		log("Total tables to process: " + tableNames.size());
		for (int i = 0; i < workers.size(); i++) {
			log("Worker-" + (i + 1) + " assigned " + workers.get(i).getTableCount() + " tables");
		}
	}
	
	/**
	 * Round-robin: with 4 threads and tables A to F, bucket 0 gets A and E, bucket 1 gets B and F,
	 * and buckets 2 and 3 get C and D.
	 */
	private void distributeTables() {
		List<ArrayList<String>> buckets = new ArrayList<>();
		for (int i = 0; i < threadCount; i++) {
			buckets.add(new ArrayList<>());
		}
		
		for (int i = 0; i < tableNames.size(); i++) {
			buckets.get(i % threadCount).add(tableNames.get(i));
		}
		
		for (int i = 0; i < threadCount; i++) {
			ArrayList<String> bucket = buckets.get(i);
			if (!bucket.isEmpty()) {
				DataBridgeWorker worker = new DataBridgeWorker(
					i, schemaName, connectionName, tableSuffix, targetName, bucket);
				worker.setListener(this);
				worker.setLogWriter(logWriter);
				workers.add(worker);
			}
		}
	}
	
	/**
	 * Creates ./log when missing, then opens a new file named with a timestamp and writes a header
	 * with the schema and thread count; an open failure propagates out of initialize().
	 */
	private void initLogFile() throws IOException {
		File logDir = new File("./log");
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		
		logFilePath = "./log/DBR_SchemaDataBridge_MT_" + HexUtil.getFileTimestamp() + ".log";
		logWriter = new BufferedWriter(new FileWriter(new File(logFilePath)), 8192);
		
		logWriter.write("RowSalvage for Oracle Schema DataBridge (Multi-threaded) on ");
		logWriter.write(HexUtil.getTimestamp());
		logWriter.newLine();
		logWriter.write("Copyright (c) 2009 - 2026 VENDOR.EXAMPLE  All rights reserved.");
		logWriter.newLine();
		logWriter.newLine();
		logWriter.write("Schema: " + schemaName);
		logWriter.newLine();
		logWriter.write("Thread count: " + threadCount);
		logWriter.newLine();
		logWriter.newLine();
	}
	
	/**
	 * Prefixes each line with a timestamp; lines that workers write through the same writer carry
	 * none.
	 */
	private void log(String message) {
		if (logWriter != null) {
			try {
				synchronized (logWriter) {
					logWriter.write("[" + HexUtil.getTimestamp() + "] " + message);
					logWriter.newLine();
					logWriter.flush();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The pool has at least as many threads as there are workers, so every submitted worker runs
	 * at once.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		allDone.set(false);
		workersFinished.set(0);
		
		log("Starting all workers...");
		
		for (DataBridgeWorker worker : workers) {
			Future<?> future = executor.submit(worker);
			futures.add(future);
		}
		
		// Separate thread to wait for all workers and do cleanup
		new Thread(this::awaitWorkers, "DataBridgeWorker-Monitor").start();
	}
	
	/**
	 * Waits on each future in turn. An ExecutionException is logged and waiting continues. An
	 * interrupt stops the wait early, but allDone, the summary and the listener notification still
	 * happen, and the interrupt flag is restored at the end.
	 */
	private void awaitWorkers() {
		boolean interrupted = false;
		try {
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (InterruptedException e) {
					interrupted = true;
					log("Worker completion monitor interrupted: " + e.getMessage());
					break;
				} catch (ExecutionException e) {
					log("Worker execution error: " + e.getMessage());
				}
			}
			
			allDone.set(true);
			writeSummary();
			shutdownExecutor();
			
			if (listener != null) {
				listener.onAllWorkersCompleted();
			}
		} finally {
			shutdownExecutor();
			
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private void shutdownExecutor() {
		if (executor != null) {
			executor.shutdown();
		}
	}
	
	/**
	 * Closes the shared writer after the summary; any later log call from here or a worker fails
	 * inside its try and is dropped.
	 */
	private void writeSummary() {
		if (logWriter != null) {
			try {
				log("All workers completed");
				log("Total completed tables: " + completedCount.get());
				log("Total failed tables: " + failedCount.get());
				log("Total skipped tables: " + skippedCount.get());
				log("Total inserted rows: " + totalRows.get());
				// Milliseconds over 1000 with no fixed decimals, e.g. 12345 ms prints 12.345.
				log("Total time: " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
				
				logWriter.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Each worker pauses at its next table boundary rather than mid-table.
	 */
	public void pauseAll() {
		paused.set(true);
		for (DataBridgeWorker worker : workers) {
			worker.pause();
		}
		log("All workers paused");
	}
	
	public void resumeAll() {
		paused.set(false);
		for (DataBridgeWorker worker : workers) {
			worker.resume();
		}
		log("All workers resumed");
	}
	
	/**
	 * shutdown() only blocks new submissions; running workers end through their own stop flags.
	 */
	public void stopAll() {
		stopRequested.set(true);
		paused.set(false);
		for (DataBridgeWorker worker : workers) {
			worker.stop();
		}
		log("All workers stop requested");
		shutdownExecutor();
	}
	
	public void pauseWorker(int index) {
		if (index >= 0 && index < workers.size()) {
			workers.get(index).pause();
			log("Worker-" + (index + 1) + " paused");
		}
	}
	
	public void resumeWorker(int index) {
		if (index >= 0 && index < workers.size()) {
			workers.get(index).resume();
			log("Worker-" + (index + 1) + " resumed");
		}
	}
	
	/**
	 * The name is read before the request so the log names the targeted table; it is empty if the
	 * worker was between tables, and then the skip is ignored.
	 */
	public void skipWorkerTable(int index) {
		if (index >= 0 && index < workers.size()) {
			DataBridgeWorker worker = workers.get(index);
			String currentTable = worker.getCurrentTableName();
			worker.skipCurrentTable();
			log("Worker-" + (index + 1) + " skip requested for table: " + currentTable);
		}
	}
	
	@Override
	public void onTableStarted(int workerIndex, String tableName) {
		if (listener != null) {
			listener.onWorkerTableStarted(workerIndex, tableName);
		}
	}
	
	/**
	 * Runs on the reporting worker's thread. The four values passed to onGlobalStatsUpdated are
	 * read separately, so they may already include updates from other workers.
	 */
	@Override
	public void onTableCompleted(int workerIndex, String tableName, long rows, double elapsedSeconds) {
		completedCount.incrementAndGet();
		totalRows.addAndGet(rows);
		if (listener != null) {
			listener.onWorkerTableCompleted(workerIndex, tableName, rows, elapsedSeconds);
			listener.onGlobalStatsUpdated(
					completedCount.get(), failedCount.get(), skippedCount.get(), totalRows.get());
		}
	}
	
	@Override
	public void onTableFailed(int workerIndex, String tableName, String error) {
		failedCount.incrementAndGet();
		if (listener != null) {
			listener.onWorkerTableFailed(workerIndex, tableName, error);
			listener.onGlobalStatsUpdated(
					completedCount.get(), failedCount.get(), skippedCount.get(), totalRows.get());
		}
	}
	
	@Override
	public void onTableSkipped(int workerIndex, String tableName, long rows, double elapsedSeconds) {
		skippedCount.incrementAndGet();
		totalRows.addAndGet(rows);
		if (listener != null) {
			listener.onWorkerTableSkipped(workerIndex, tableName, rows, elapsedSeconds);
			listener.onGlobalStatsUpdated(
					completedCount.get(), failedCount.get(), skippedCount.get(), totalRows.get());
		}
	}
	
	@Override
	public void onWorkerStatusChanged(int workerIndex, String status) {
		if (listener != null) {
			listener.onWorkerStatusChanged(workerIndex, status);
		}
	}
	
	/**
	 * Called once per worker run, from its finally block.
	 */
	@Override
	public void onWorkerCompleted(int workerIndex) {
		workersFinished.incrementAndGet();
		log("Worker-" + (workerIndex + 1) + " completed");
	}
	
	@Override
	public void onRowCountUpdated(int workerIndex, long rowCount) {
		if (listener != null) {
			listener.onWorkerRowCountUpdated(workerIndex, rowCount);
		}
	}
	
	public int getThreadCount() {
		return threadCount;
	}
	
	public int getWorkerCount() {
		return workers.size();
	}
	
	/**
	 * Returns the live list rather than a copy.
	 */
	public List<DataBridgeWorker> getWorkers() {
		return workers;
	}
	
	public DataBridgeWorker getWorker(int index) {
		if (index >= 0 && index < workers.size()) {
			return workers.get(index);
		}
		return null;
	}
	
	public boolean isPaused() {
		return paused.get();
	}
	
	public boolean isStopRequested() {
		return stopRequested.get();
	}
	
	public boolean isAllDone() {
		return allDone.get();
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
	
	public int getProcessedCount() {
		return completedCount.get() + failedCount.get() + skippedCount.get();
	}
	
	public long getTotalRows() {
		return totalRows.get();
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getLogFilePath() {
		return logFilePath;
	}
	
	public int getWorkersFinished() {
		return workersFinished.get();
	}

	/**
	 * True once awaitWorkers or stopAll has called shutdown().
	 */
	boolean isExecutorShutdown() {
		return executor != null && executor.isShutdown();
	}
}
