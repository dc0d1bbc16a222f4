/*
 * Collects the outcome of one suite run as a tree: each node holds the TestResult objects of its
 * own tests plus the SuiteResult of each nested suite. Every count walks that tree recursively, so
 * a parent's figures include all of its descendants. Start and end times are plain millisecond
 * values that the caller sets, and the duration and its text are computed from them on demand. The
 * pass and fail checks and toString are built only from those counts, so each call recomputes them
 * over the whole tree.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

public class SuiteResult
{
    private final String id;
    private final String name;
    /**
     * Only the direct tests of this suite; results of nested suites live in subResults and are
     * reached by recursion.
     */
    private List<TestResult> results = new ArrayList<>();
    private List<SuiteResult> subResults = new ArrayList<>();
    private long startTime;
    private long endTime;
    
    public SuiteResult(String id, String name)
    {
        this.id = id;
        this.name = name;
    }
    
    public void addResult(TestResult result)
    {
        results.add(result);
    }
    
    public void addSubResult(SuiteResult subResult)
    {
        subResults.add(subResult);
    }
    
    public int countTotal()
    {
        // Counts every result whatever its status, including SKIPPED, RUNNING or a null status, so
        // the four status counts need not add up to this total.
        int count = results.size();
        for (SuiteResult sub : subResults)
        {
            count += sub.countTotal();
        }
        return count;
    }
    
    public int countPassed()
    {
        int count = 0;
        for (TestResult r : results)
        {
            if (r.getStatus() == TestResult.Status.PASSED)
                count++;
        }
        for (SuiteResult sub : subResults)
        {
            count += sub.countPassed();
        }
        return count;
    }
    
    public int countFailed()
    {
        int count = 0;
        for (TestResult r : results)
        {
            if (r.getStatus() == TestResult.Status.FAILED)
                count++;
        }
        for (SuiteResult sub : subResults)
        {
            count += sub.countFailed();
        }
        return count;
    }
    
    public int countErrors()
    {
        int count = 0;
        for (TestResult r : results)
        {
            if (r.getStatus() == TestResult.Status.ERROR)
                count++;
        }
        for (SuiteResult sub : subResults)
        {
            count += sub.countErrors();
        }
        return count;
    }
    
    public int countSkipped()
    {
        int count = 0;
        for (TestResult r : results)
        {
            if (r.getStatus() == TestResult.Status.SKIPPED)
                count++;
        }
        for (SuiteResult sub : subResults)
        {
            count += sub.countSkipped();
        }
        return count;
    }
    
    public boolean hasFailures()
    {
        // ERROR results make a suite fail here as well as FAILED ones; SKIPPED results do not.
        return countFailed() > 0 || countErrors() > 0;
    }
    
    public boolean isPassed()
    {
        // Also requires every result to be PASSED, so a suite with one skipped test and no
        // failures is not passed even though hasFailures is false.
        return !hasFailures() && countPassed() == countTotal();
    }
    
    public long getDuration()
    {
        // Both times default to 0, so the duration stays 0 until the caller sets them.
        return endTime - startTime;
    }
    
    public String getDurationText()
    {
        long duration = getDuration();
        // Example: 75500 ms is at least 60000, so it shows as 1 min 15 sec and the leftover 500 ms
        // is dropped; 1500 ms shows as 1.50 sec, using the decimal separator of the default
        // locale.
        if (duration < 1000)
        {
            return duration + " ms";
        }
        else if (duration < 60000)
        {
            return String.format("%.2f sec", duration / 1000.0);
        }
        else
        {
            long minutes = duration / 60000;
            long seconds = (duration % 60000) / 1000;
            return String.format("%d min %d sec", minutes, seconds);
        }
    }
    
    public List<TestResult> getFailedResults()
    {
        // Flattens the tree depth-first: this suite's failed or errored results come first, then
        // those of each sub-suite in the order it was added.
        List<TestResult> failed = new ArrayList<>();
        for (TestResult r : results)
        {
            if (r.isFailed())
                failed.add(r);
        }
        for (SuiteResult sub : subResults)
        {
            failed.addAll(sub.getFailedResults());
        }
        return failed;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public List<TestResult> getResults()
    {
        // Returns the live list, so a caller that adds to it changes the counts.
        return results;
    }
    
    public List<SuiteResult> getSubResults()
    {
        return subResults;
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    @Override
    public String toString()
    {
        return String.format("Suite[%s]: %d/%d passed, %d failed, %d errors (%s)",
            name, countPassed(), countTotal(), countFailed(), countErrors(), getDurationText());
    }
}
