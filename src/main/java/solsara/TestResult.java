/*
 * Records the outcome of a single test: an identity, a Status, an optional message and exception,
 * a duration, and a free-form attribute map that scan tasks use for their measured figures. Status
 * stays null until it is set, and isPassed, isFailed, SuiteResult's counts and toString all read
 * it. The typed metric setters store boxed values under fixed attribute keys. Nested results can
 * be attached, but SuiteResult counts only the top-level entries it was given.
 */
package solsara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestResult
{
    /**
     * Each status carries a short code, which toString shows, and a human-readable description.
     */
    public enum Status
    {
        PASSED("PASS", "通过"),
        FAILED("FAIL", "失败"),
        ERROR("ERROR", "错误"),
        SKIPPED("SKIP", "跳过"),
        /**
         * RUNNING counts as neither passed nor failed, so SuiteResult includes it only in the
         * total.
         */
        RUNNING("RUN", "运行中");
        
        private final String code;
        private final String description;
        
        Status(String code, String description)
        {
            this.code = code;
            this.description = description;
        }
        
        public String getCode()
        {
            return code;
        }
        
        public String getDescription()
        {
            return description;
        }
    }
    
    private final String id;
    private final String name;
    private Status status;
    private String message;
    private Throwable exception;
    /**
     * Milliseconds set by the caller; it is not computed from startTime and endTime.
     */
    private long duration;
    private Map<String, Object> attributes = new HashMap<>();
    private List<TestResult> subResults = new ArrayList<>();
    private long startTime;
    private double progress;
    private int retryCount;
    private long endTime;
    private double score;
    
    public TestResult(String id, String name)
    {
        this.id = id;
        this.name = name;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public Status getStatus()
    {
        return status;
    }
    
    public void setStatus(Status status)
    {
        this.status = status;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public Throwable getException()
    {
        return exception;
    }
    
    public void setException(Throwable exception)
    {
        this.exception = exception;
    }
    
    public long getDuration()
    {
        return duration;
    }
    
    public void setDuration(long duration)
    {
        this.duration = duration;
    }
    
    public Map<String, Object> getAttributes()
    {
        return attributes;
    }
    
    public void setAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }
    
    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }
    
    /**
     * the figures a scan task records; each one is kept as an attribute under its own name
     */
    public void addMetric(String key, Object value)
    {
        setAttribute(key, value);
    }
    
    public void setTotalBlocks(long totalBlocks)
    {
        // Stored as a boxed Long, so getAttribute("totalBlocks") must be cast to Long, not
        // Integer; the two per-second rates are stored as Double and tableCount as Integer.
        setAttribute("totalBlocks", totalBlocks);
    }
    
    public void setBlocksPerSecond(double blocksPerSecond)
    {
        setAttribute("blocksPerSecond", blocksPerSecond);
    }
    
    public void setMbPerSecond(double mbPerSecond)
    {
        setAttribute("mbPerSecond", mbPerSecond);
    }
    
    public void setTableCount(int tableCount)
    {
        setAttribute("tableCount", tableCount);
    }
    
    public List<TestResult> getSubResults()
    {
        return subResults;
    }
    
    public void addSubResult(TestResult subResult)
    {
        subResults.add(subResult);
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public double getProgress()
    {
        return progress;
    }
    
    public void setProgress(double progress)
    {
        this.progress = progress;
    }
    
    public int getRetryCount()
    {
        return retryCount;
    }
    
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    public double getScore()
    {
        return score;
    }
    
    public void setScore(double score)
    {
        this.score = score;
    }
    
    public boolean isPassed()
    {
        return status == Status.PASSED;
    }
    
    public boolean isFailed()
    {
        // ERROR counts as failed too, which is what SuiteResult.getFailedResults relies on; a null
        // status is neither passed nor failed.
        return status == Status.FAILED || status == Status.ERROR;
    }
    
    public String getDurationText()
    {
        // Same formatting as SuiteResult.getDurationText; example: 999 prints as 999 ms and 60000
        // as 1 min 0 sec.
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
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(status != null ? status.getCode() : "?").append("] ");
        sb.append(name);
        // The default zero duration is omitted, so a failed result with no duration prints as
        // '[FAIL] name - message'.
        if (duration > 0)
        {
            sb.append(" (").append(getDurationText()).append(")");
        }
        if (message != null && !message.isEmpty())
        {
            sb.append(" - ").append(message);
        }
        return sb.toString();
    }
}
