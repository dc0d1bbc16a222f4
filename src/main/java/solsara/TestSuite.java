/*
 * Groups scan tasks and nested suites, runs them in order and records each outcome in a fresh
 * SuiteResult. run first executes every task in insertion order, passing the suite's config to
 * each one beforehand. It then runs each sub-suite recursively with the same config and attaches
 * that suite's result as a child. Each level prints its own banner, one line per task result and a
 * summary whose counts include all descendants.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

public class TestSuite
{
    private final String id;
    private final String name;
    private final String description;
    
    private List<ScanTask> tests = new ArrayList<>();
    private List<TestSuite> subSuites = new ArrayList<>();
    private TestConfig config;
    /**
     * Replaced on every call to run, and null before the first run.
     */
    private SuiteResult result;
    // when false, the suite stops at the first failed test or sub-suite
    private boolean continueOnFailure = true;
    
    public TestSuite(String id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }
    
    public TestSuite(String id, String name)
    {
        this(id, name, null);
    }
    
    public TestSuite addTest(ScanTask test)
    {
        tests.add(test);
        return this;
    }
    
    public TestSuite addSubSuite(TestSuite suite)
    {
        subSuites.add(suite);
        return this;
    }
    
    public TestSuite setConfig(TestConfig config)
    {
        this.config = config;
        return this;
    }
    
    public SuiteResult run()
    {
        // A new result is made on every run, so running the same suite twice does not mix results.
        result = new SuiteResult(id, name);
        result.setStartTime(System.currentTimeMillis());
        
        System.out.println();
        System.out.println("======================================================================");
        System.out.println("Test Suite: " + name);
        if (description != null)
        {
            System.out.println(description);
        }
        System.out.println("======================================================================");
        
        for (ScanTask test : tests)
        {
            // Pushed to the task on each run rather than at addTest time, so a config set after
            // the tasks were added still reaches them.
            if (config != null)
            {
                test.setConfig(config);
            }
            
            System.out.println();
            System.out.println("Running: " + test.getName() + "...");
            
            // The task's TestResult is stored as returned; its status drives both the printed
            // prefix and the stop check.
            TestResult testResult = test.run();
            result.addResult(testResult);
            
            printResult(testResult);
            
            // A stopped suite records only the tasks that ran, so its totals leave out the ones
            // never started.
            if (testResult.isFailed() && !continueOnFailure)
            {
                System.out.println("Stopping suite execution due to test failure.");
                break;
            }
        }
        
        // Sub-suites run only after all of this suite's own tasks.
        for (TestSuite suite : subSuites)
        {
            if (config != null)
            {
                suite.setConfig(config);
            }
            
            SuiteResult subResult = suite.run();
            result.addSubResult(subResult);
            
            if (subResult.hasFailures() && !continueOnFailure)
            {
                System.out.println("Stopping suite execution due to sub-suite failure.");
                break;
            }
        }
        
        // The end time is taken before printSummary, so the reported time covers the tasks and
        // sub-suites but not the summary printing.
        result.setEndTime(System.currentTimeMillis());
        
        printSummary();
        
        return result;
    }
    
    private void printResult(TestResult testResult)
    {
        String prefix;
        switch (testResult.getStatus())
        {
            case PASSED: prefix = "[OK]"; break;
            case FAILED: prefix = "[FAIL]"; break;
            case ERROR: prefix = "[ERR]"; break;
            case SKIPPED: prefix = "[SKIP]"; break;
            default: prefix = "[?]";
        }
        
        System.out.println("  " + prefix + " " + testResult.getName() + 
            " (" + testResult.getDurationText() + ")");
        
        // A message is printed only for FAILED and ERROR results.
        if (testResult.isFailed() && testResult.getMessage() != null)
        {
            System.out.println("       " + testResult.getMessage());
        }
    }
    
    private void printSummary()
    {
        System.out.println();
        System.out.println("----------------------------------------------------------------------");
        System.out.println("Suite: " + name);
        System.out.println("----------------------------------------------------------------------");
        System.out.println("Total:   " + result.countTotal());
        System.out.println("Passed:  " + result.countPassed());
        System.out.println("Failed:  " + result.countFailed());
        System.out.println("Errors:  " + result.countErrors());
        System.out.println("Skipped: " + result.countSkipped());
        System.out.println("Time:    " + result.getDurationText());
        System.out.println("----------------------------------------------------------------------");
        
        if (result.hasFailures())
        {
            System.out.println("Result: FAILED");
        }
        else
        {
            System.out.println("Result: PASSED");
        }
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public List<ScanTask> getTests()
    {
        return tests;
    }
    
    public List<TestSuite> getSubSuites()
    {
        return subSuites;
    }
    
    public TestConfig getConfig()
    {
        return config;
    }
    
    public SuiteResult getResult()
    {
        return result;
    }
    
    public boolean isContinueOnFailure()
    {
        return continueOnFailure;
    }
    
    public void setContinueOnFailure(boolean continueOnFailure)
    {
        this.continueOnFailure = continueOnFailure;
    }
    
    /**
     * Counts configured tasks, which can differ from SuiteResult.countTotal when a run stopped
     * early.
     */
    public int countTests()
    {
        int count = tests.size();
        for (TestSuite suite : subSuites)
        {
            count += suite.countTests();
        }
        return count;
    }
}
