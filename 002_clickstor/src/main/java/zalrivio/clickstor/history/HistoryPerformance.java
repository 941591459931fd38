/*
 * Collects timing for one history request in a thread-local record. begin() installs the record,
 * repository code adds query and processing times through current() and processing(), and finish()
 * logs one summary line and clears the thread-local. The counters are plain unsynchronized fields,
 * reached through the thread that installed the record.
 */
package zalrivio.clickstor.history;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HistoryPerformance {
    private static final Logger log = LoggerFactory.getLogger(HistoryPerformance.class);
    private static final ThreadLocal<HistoryPerformance> CURRENT = new ThreadLocal<>();
    enum Query { TAG_METADATA, TABLE_CHECK, HISTORY }
    @FunctionalInterface interface Timer extends AutoCloseable { @Override void close(); }

    private final long start = System.nanoTime();
    private long metadataNanos;
    private long tableCheckNanos;
    private long executeNanos;
    private long readNanos;
    private long processingNanos;
    private int queries;
    private long rows;

    Integer maxPoints;
    Integer tagCount;
    Duration range;
    long points;

    static HistoryPerformance begin() {
        var performance = new HistoryPerformance();
        CURRENT.set(performance);
        return performance;
    }
    static HistoryPerformance current() { return CURRENT.get(); }
    /**
     * Returns null when no record is active. try-with-resources accepts a null resource and skips
     * close, so callers need no separate branch when diagnostics are off.
     */
    static Timer processing() {
        HistoryPerformance performance = current();
        if (performance == null) return null;
        long mark = System.nanoTime();
        return () -> performance.processingNanos += System.nanoTime() - mark;
    }

    /**
     * Execute and read times always go into the overall totals. Metadata and table-check queries
     * also add their sum to their own bucket, while HISTORY queries appear only in the totals.
     */
    void recordQuery(Query kind, long execute, long read, int rowCount) {
        queries++;
        rows += rowCount;
        executeNanos += execute;
        readNanos += read;
        switch (kind) {
            case TAG_METADATA -> metadataNanos += execute + read;
            case TABLE_CHECK -> tableCheckNanos += execute + read;
            case HISTORY -> {}
        }
    }

    /**
     * The thread-local is removed before logging, so it is cleared even if the log call throws. A
     * range of 90 s plus 500,000,000 ns is logged as 90.5. pointsReturned is logged as 0 unless
     * the status is 2xx, and also when the status is null.
     */
    void finish(Integer status) {
        long total = System.nanoTime() - start;
        CURRENT.remove();
        log.info("history.perf status={} tagCount={} rangeSeconds={} maxPoints={} totalMs={} metadataMs={} tableCheckMs={} clickhouseExecuteMs={} clickhouseReadMs={} processingMs={} sqlQueryCount={} rowsRead={} pointsReturned={}",
                status, tagCount, range == null ? null : range.getSeconds() + range.getNano() / 1_000_000_000d,
                maxPoints, millis(total), millis(metadataNanos), millis(tableCheckNanos), millis(executeNanos),
                millis(readNanos), millis(processingNanos), queries, rows,
                status != null && status >= 200 && status < 300 ? points : 0);
    }
    /**
     * For example, 2,500,000 ns becomes 2.5 ms.
     */
    private static double millis(long nanos) { return nanos / 1_000_000.0; }
}
