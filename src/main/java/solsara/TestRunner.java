/*
 * Drives a run from the command line: main parses the options, loads a TestConfig from the control
 * file, builds a TestSuite by name and hands both to a runner. run prints a banner, passes the
 * config into the suite and prints the configuration, then runs the suite and prints a summary
 * from the SuiteResult it returns. withSuite must be called before run. The process exit code
 * reflects whether any test failed or errored.
 */
package solsara;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestRunner
{
    private TestConfig config;
    private TestSuite suite;
    /**
     * Null until run has finished, so getResult returns null before that.
     */
    private SuiteResult result;
    
    public TestRunner(String controlFilePath) throws IOException
    {
        // The control file is read here, so its I/O and parse errors surface from the constructor.
        this.config = TestConfig.loadConfig(controlFilePath);
    }
    
    public TestRunner(TestConfig config)
    {
        this.config = config;
    }
    
    public TestRunner withSuite(TestSuite suite)
    {
        this.suite = suite;
        return this;
    }
    
    public SuiteResult run()
    {
        // Enforces the required order of withSuite before run.
        if (suite == null)
        {
            throw new IllegalStateException("No test suite configured");
        }
        
        printHeader();
        
        // Only the TestConfig constructor can leave this null; in that case the suite keeps
        // whatever config it already had.
        if (config != null)
        {
            // Set before suite.run so the suite can pass the config down to each task and
            // sub-suite.
            suite.setConfig(config);
            config.printConfiguration();
        }
        
        result = suite.run();
        
        printSummary();
        
        return result;
    }
    
    private void printHeader()
    {
        System.out.println();
        System.out.println("######################################################################");
        System.out.println("#                                                                    #");
        System.out.println("#              SOLSARA FOR ORACLE - TEST FRAMEWORK                 #");
        System.out.println("#                                                                    #");
        System.out.println("######################################################################");
        System.out.println();
        // Formatted in the JVM's default time zone.
        System.out.println("Start Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        System.out.println();
    }
    
    private void printSummary()
    {
        System.out.println();
        System.out.println("######################################################################");
        System.out.println("#                         TEST SUMMARY                               #");
        System.out.println("######################################################################");
        System.out.println();
        System.out.println("End Time:   " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // This is the top suite's own span, measured inside TestSuite.run, so it leaves out the
        // banner and config printing done before it.
        System.out.println("Duration:   " + result.getDurationText());
        System.out.println();
        System.out.println("Total:      " + result.countTotal());
        System.out.println("Passed:     " + result.countPassed());
        System.out.println("Failed:     " + result.countFailed());
        System.out.println("Errors:     " + result.countErrors());
        System.out.println("Skipped:    " + result.countSkipped());
        System.out.println();
        
        // Errors as well as failures make the overall result FAILED; skipped tests do not.
        if (result.hasFailures())
        {
            System.out.println("OVERALL RESULT: *** FAILED ***");
            System.out.println();
            System.out.println("Failed Tests:");
            for (TestResult failed : result.getFailedResults())
            {
                System.out.println("  - " + failed.getName() + ": " + failed.getMessage());
            }
        }
        else
        {
            System.out.println("OVERALL RESULT: PASSED");
        }
        
        System.out.println();
        System.out.println("######################################################################");
    }
    
    public TestConfig getConfig()
    {
        return config;
    }
    
    public TestSuite getSuite()
    {
        return suite;
    }
    
    public SuiteResult getResult()
    {
        return result;
    }
    
    public static void main(String[] args)
    {
        // Checked before any parsing, so a lone -h or --help takes this branch and exits with 1
        // rather than 0.
        if (args.length < 2)
        {
            printUsage();
            System.exit(1);
        }
        
        String controlFile = null;
        String suiteName = null;
        
        for (int i = 0; i < args.length; i++)
        {
            // An option with no following value is ignored, as are unknown arguments; a repeated
            // option keeps its last value.
            if ((args[i].equals("--control") || args[i].equals("-c")) && i + 1 < args.length)
            {
                controlFile = args[++i];
            }
            else if ((args[i].equals("--suite") || args[i].equals("-s")) && i + 1 < args.length)
            {
                suiteName = args[++i];
            }
            else if (args[i].equals("--help") || args[i].equals("-h"))
            {
                printUsage();
                System.exit(0);
            }
        }
        
        if (controlFile == null)
        {
            System.err.println("Error: Control file required");
            printUsage();
            System.exit(1);
        }
        
        try
        {
            TestRunner runner = new TestRunner(controlFile);
            TestSuite suite = createSuite(suiteName, runner.config);
            runner.withSuite(suite);
            SuiteResult result = runner.run();
            
            // Exit code 1 means at least one FAILED or ERROR result and 0 means none. Code 2 below
            // covers any exception, including a missing control file or a bad number in it.
            System.exit(result.hasFailures() ? 1 : 0);
        }
        catch (Exception e)
        {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(2);
        }
    }
    
    /**
     * the suite named by -s, else the control file's TEST_MODE. Only the non-dictionary suite has
     * tasks; any other name gives the empty default suite
     */
    private static TestSuite createSuite(String suiteName, TestConfig config)
    {
        // With no -s, the control file's TEST_MODE picks the suite, and that setting defaults to
        // nondictmode.
        String name = suiteName != null ? suiteName : config.getTestMode();
        if ("nondictmode".equalsIgnoreCase(name))
        {
            DatabaseScanTask databaseScan = new DatabaseScanTask();
            // the table scan works on the DbRecoverer the database scan built, which exists only
            // once that task has run
            TableStructureScanTask tableScan = new TableStructureScanTask()
            {
                @Override
                protected void runScan() throws Exception
                {
                    setOraDb(databaseScan.getOraDb());
                    super.runScan();
                }
            };
            // Tasks run in the order they are added, so databaseScan must stay ahead of tableScan
            // for getOraDb to return what that run built.
            return new TestSuite("nondictmode", "Non-Dictionary Mode Tests",
                "Scan the datafiles and the table structures without a dictionary")
                .addTest(databaseScan)
                .addTest(tableScan);
        }
        return new TestSuite("default", "Default Test Suite", 
            "Default test suite - add tests programmatically or via configuration");
    }
    
    private static void printUsage()
    {
        System.out.println("SolsaRa Test Runner");
        System.out.println();
        System.out.println("Usage:");
        System.out.println("  java TestRunner --control < file> [--suite <name>]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -c, --control < file>  Control file path (required)");
        System.out.println("  -s, --suite <name>    Test suite name");
        System.out.println("  -h, --help            Show this help");
        System.out.println();
        System.out.println("Available Suites:");
        System.out.println("  nondictmode   Non-dictionary mode tests");
        System.out.println("  dictmode      Dictionary mode tests");
        System.out.println("  performance   Performance benchmark tests");
        System.out.println("  validation    Data validation tests");
        System.out.println("  full          All tests");
    }
}
