package com.solsara.gui.core;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solsara.AppConfig;
import solsara.AppState;
import solsara.DbRecoverer;

/**
 * Runs the work chosen in the wizard on its own thread: the dictionary bootstrap (modes 0 and 3,
 * then the base-table scan when it was ticked) or the scan of a database without a usable
 * dictionary (modes 1 and 4). Each step adds a line to the shared message list, which card 4 shows
 * on card 5. When the recovery is done the licence row cap is set on the model, so every later
 * unload from it stays within the cap.
 */
public class BootstrapWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(BootstrapWorker.class);

    private final DbRecoverer model;
    private final ArrayList messages;
    private final RecoverySettings settings;
    private volatile boolean finished = false;
    private volatile String reportFilename = null;

    public BootstrapWorker(DbRecoverer model, ArrayList messages, RecoverySettings settings) {
        this.model = model;
        this.messages = messages;
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            String name = settings.getDbName();
            say("Database " + name + ": output folders are being prepared.");
            model.startCapture(name);
            model.setDecodeCharset(settings.getCharacterEncoding());
            model.setNcharsetDecode(settings.getWideCharsetName());
            say("Character sets: " + settings.getCharacterEncoding() + " / " + settings.getWideCharsetName());
            int dbType = settings.getDbType();
            if (dbType == RecoverySettings.MODE_0 || dbType == RecoverySettings.MODE_3) {
                say("Bootstrap: reading the dictionary from " + model.getErrorPath());
                boolean ok = model.recoverDatabase(model.getErrorPath());
                say(ok ? "Dictionary recovered into " + model.getSqlitePath() + ".db" : "The dictionary could not be recovered.");
                if (ok) {
                    reportFilename = solsara.ResultWriter.reportPathOf(model);
                }
                if (ok && settings.isDbChecked()) {
                    say("Scanning the base tables.");
                    model.scanTables();
                    model.markDictionaryTablesScanned();
                }
            } else {
                say("Scanning the datafiles for segments and extents.");
                model.scanDatabase();
                say("Scanning the tables found in the extents.");
                model.scanTablesFromExtents();
                model.markExtentTablesScanned();
            }
            AppState.activeKeys.add(name);
            model.setDbVersion(AppConfig.checkLicenceLevel());
            say("Done.");
        } catch (Throwable t) {
            log.error("Recovery failed", t);
            say("Error: " + t);
        } finally {
            finished = true;
        }
    }

    private void say(String line) {
        synchronized (messages) {
            messages.add(line + "\n");
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** The recovery assessment report written by the run, or null when none was written. */
    public String getReportFilename() {
        return reportFilename;
    }
}
