package solsara;

/**
 * Base of the self-test tasks that TestSuite runs. run() prepares the directories, runs the scan
 * and publishes its results, and always returns a result with a status: PASSED, FAILED for a
 * failed assertion, ERROR for any other exception.
 */
public abstract class ScanTask {

    private final String id;
    private final String name;

    /** Set by TestSuite before run(); null until then. */
    protected TestConfig config;
    /** The result of the current run; the task records its figures here. */
    protected TestResult results;

    protected ScanTask(String id, String name, String description) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setConfig(TestConfig config) {
        this.config = config;
    }

    public TestResult run() {
        results = new TestResult(id, name);
        long start = System.currentTimeMillis();
        results.setStartTime(start);
        try {
            prepareDirectories();
            runScan();
            results.setStatus(TestResult.Status.PASSED);
        } catch (AssertionError e) {
            results.setStatus(TestResult.Status.FAILED);
            results.setMessage(e.getMessage());
        } catch (Exception e) {
            results.setStatus(TestResult.Status.ERROR);
            results.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
            results.setException(e);
        } finally {
            // Runs after a failed scan too, so what was built before the failure is still published.
            try {
                publishResults();
            } catch (Exception e) {
                logError("Failed to publish results: " + e.getMessage());
            }
            long end = System.currentTimeMillis();
            results.setEndTime(end);
            results.setDuration(end - start);
        }
        return results;
    }

    protected void prepareDirectories() throws Exception {
    }

    protected abstract void runScan() throws Exception;

    protected void publishResults() throws Exception {
    }

    protected void log(String message) {
        if (config == null || config.isVerbose()) {
            System.out.println("       " + message);
        }
    }

    protected void logError(String message) {
        System.err.println("       " + message);
    }

    protected void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    protected void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new AssertionError(message);
        }
    }

    protected void assertAtLeast(long actual, long min, String message) {
        if (actual < min) {
            throw new AssertionError(message + " (expected at least " + min + ", got " + actual + ")");
        }
    }
}
