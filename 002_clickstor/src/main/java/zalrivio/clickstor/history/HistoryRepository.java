/*
 * Reads tag metadata and time-series history from ClickHouse. tags() loads each tag's type and
 * archive table. findArchiveTables() checks which of those tables exist and returns an
 * ArchiveTables, the only route by which a table name enters SQL text. Its history() and
 * batchHistory() then run interior-plus-boundary queries for one tag or for a group of numeric
 * tags sharing a table. Every query goes through queryAll, which records metrics and, when a
 * HistoryPerformance is active on the thread, switches to a timed variant that feeds its counters.
 */
package zalrivio.clickstor.history;

import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.ClientConfigProperties;
import com.clickhouse.client.api.ClientException;
import com.clickhouse.client.api.data_formats.RowBinaryWithNamesAndTypesFormatReader;
import com.clickhouse.client.api.data_formats.internal.MapBackedRecord;
import com.clickhouse.client.api.query.GenericRecord;
import com.clickhouse.client.api.query.QueryResponse;
import com.clickhouse.client.api.query.QuerySettings;
import com.clickhouse.client.api.sql.SQLUtils;
import com.clickhouse.data.ClickHouseFormat;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.stereotype.Repository;

import zalrivio.clickstor.monitoring.ClickHouseQueryMetrics;

@Repository
public class HistoryRepository {
    private final Client client;
    private final ClickHouseQueryMetrics metrics;

    public HistoryRepository(Client client, ClickHouseQueryMetrics metrics) { this.client = client; this.metrics = metrics; }

    /**
     * The LEFT JOIN gives a tag with no matching archive a null table. Ids not found are simply
     * absent, so the result can be shorter than the input, and IN matching returns a duplicated id
     * only once.
     */
    public List<HistoryTag> tags(List<Long> ids) {
        var sql = """
                SELECT
                    t.id,
                    toString(t.datatype) AS type,
                    a.table_name
                FROM cs_tags t
                LEFT JOIN cs_archives a ON t.archive_id = a.id
                WHERE t.id IN {ids:Array(UInt32)}
                ORDER BY t.id
                """;
        var rows = queryAll(sql, Map.of("ids", ids), HistoryPerformance.Query.TAG_METADATA);
        return mapRows(rows, r -> new HistoryTag(r.getLong("id"), TagDataType.fromClickHouse(r.getString("type")), r.getString("table_name")));
    }

    /**
     * Null and empty names are skipped and duplicates are dropped. Each remaining name is
     * single-quoted with escaping and joined into an array literal, so tables a and b become
     * ['a','b']. The query is skipped when no names remain, leaving an empty set.
     */
    ArchiveTables findArchiveTables(Collection<HistoryTag> tags) {
        List<String> names = tags.stream().map(HistoryTag::table).filter(name -> name != null && !name.isEmpty())
                .distinct().map(name -> "'" + SQLUtils.escapeSingleQuotes(name) + "'").toList();
        Set<String> existing = new HashSet<>();
        if (!names.isEmpty()) {
            String sql = """
                    SELECT name FROM system.tables
                    WHERE database = currentDatabase() AND name IN {tables:Array(String)}
                    """;
            var list = "[" + String.join(",", names) + "]";
            for (var row : queryAll(sql, Map.of("tables", list), HistoryPerformance.Query.TABLE_CHECK)) existing.add(row.getString("name"));
        }
        return new ArchiveTables(existing);
    }

    /**
     * It is an inner class so it can reach the enclosing repository's readHistory and queryAll.
     */
    final class ArchiveTables {
        private final Set<String> names;
        private ArchiveTables(Set<String> names) { this.names = names; }
        // Only tables confirmed in system.tables may be spliced into SQL, quoted as identifiers.
        private String validatedIdentifier(String tableName) {
            if (!names.contains(tableName)) throw new IllegalStateException("Archive table missing from database metadata: " + tableName);
            // Backslashes are escaped first, so the backslashes added before backticks are not
            // doubled. For example, a`b becomes `a\`b`.
            return "`" + tableName.replace("\\", "\\\\").replace("`", "\\`") + "`";
        }

        /**
         * Throws IllegalStateException when the tag's table was not confirmed, including a null
         * table.
         */
        List<Point> history(HistoryTag tag, Instant from, Instant to, int maxPoints, int stringLimit) {
            return readHistory(tag, validatedIdentifier(tag.table()), from, to, maxPoints, stringLimit);
        }

        /**
         * Every tag is queried against the first tag's table, so the tags must be non-empty and
         * share that table, as batchesByFirstTag produces. Every tag gets an entry even with no
         * rows. Rows stay raw until TagRows.points() converts them.
         */
        Map<Long, TagRows> batchHistory(List<HistoryTag> tags, Instant from, Instant to, int maxPoints) {
            var first = tags.getFirst();
            var sql = BatchHistorySql.numeric(validatedIdentifier(first.table()));
            var params = rangeParameters(from, to, maxPoints);
            params.put("ids", tags.stream().map(HistoryTag::id).toList());
            var rows = queryAll(sql, params, HistoryPerformance.Query.HISTORY);
            try (var ignored = HistoryPerformance.processing()) {
                var grouped = new HashMap<Long, TagRows>();
                for (var tag : tags) grouped.put(tag.id(), new TagRows(tag.type(), new ArrayList<>()));
                // Rows arrive sorted by tag and time, so each tag's list is already in time order.
                for (var row : rows) grouped.get(row.getLong("tag_id")).rows().add(row);
                return grouped;
            }
        }

        // Groups numeric tags sharing a table, keyed by the group's first tag id; a string tag closes all open groups.
        Map<Long, List<HistoryTag>> batchesByFirstTag(List<HistoryTag> tags) {
            // If any tag lacks a confirmed table, nothing is batched.
            if (tags.stream().anyMatch(tag -> !names.contains(tag.table()))) return Map.of();
            var result = new HashMap<Long, List<HistoryTag>>();
            var byTable = new HashMap<String, List<HistoryTag>>();
            for (var tag : tags) {
                if (tag.type() == TagDataType.STRING) { byTable.clear(); continue; }
                var group = byTable.computeIfAbsent(tag.table(), ignored -> new ArrayList<>());
                group.add(tag);
                // A group is published when its second member arrives, and the same list keeps
                // growing afterwards, so single tags never appear. For tags A(t1), B(t1),
                // S(string), C(t1), D(t2), E(t1) the result is {A:[A,B], C:[C,E]}, and D stays
                // unbatched.
                if (group.size() == 2) result.put(group.getFirst().id(), group);
            }
            return result;
        }
    }

    private List<Point> readHistory(HistoryTag tag, String table, Instant from, Instant to, int maxPoints, int stringLimit) {
        boolean string = tag.type() == TagDataType.STRING;
        // String tags fetch raw interior rows, capped at one more than stringLimit. Numeric tags
        // use the min/max interior query.
        String interior = string
                ? "SELECT dt, value, quality FROM interior ORDER BY dt, value, quality LIMIT {stringFetch:UInt32}"
                : MinMaxSql.interior();
        // The format arguments follow placeholder order: table, interior, then table three more
        // times. The boundary rules match the batch query, with EXISTS deciding the high boundary.
        String sql = """
                WITH
                    parseDateTime64BestEffort({from:String}, 9, 'UTC') AS lo,
                    parseDateTime64BestEffort({to:String}, 9, 'UTC') AS hi,
                    interior AS (SELECT
                            dt,
                            value,
                            quality
                        FROM %s
                        WHERE tag_id = {tag:UInt32} AND dt > lo AND dt < hi)

                SELECT
                        toUnixTimestamp64Milli(dt) AS time,
                        value,
                        quality,
                        boundary
                    FROM (
                        -- interior (all inner points)
                        SELECT
                                dt,
                                value,
                                quality,
                                false AS boundary
                            FROM (%s)

                        UNION ALL

                        -- low boundary
                        SELECT
                                lo AS dt,
                                value,
                                quality,
                                true AS boundary
                            FROM (SELECT
                                    value,
                                    quality
                                FROM %s
                                WHERE tag_id = {tag:UInt32} AND dt <= lo
                                ORDER BY dt DESC, value, quality
                                LIMIT 1)

                        UNION ALL

                        -- high boundary
                        SELECT
                                hi AS dt,
                                value,
                                quality,
                                true AS boundary
                            FROM (SELECT
                                    dt AS source_dt,
                                    value,
                                    quality
                                FROM %s
                                WHERE tag_id = {tag:UInt32} AND dt <= hi
                                ORDER BY dt DESC, value, quality
                                LIMIT 1)
                            WHERE source_dt = hi OR EXISTS (SELECT 1 FROM %s WHERE tag_id = {tag:UInt32} AND dt > hi LIMIT 1)
                    )
                ORDER BY time, value, quality
                """.formatted(table, interior, table, table, table);
        var params = rangeParameters(from, to, maxPoints);
        params.put("tag", tag.id());
        // stringFetch is set for numeric tags as well. The long arithmetic keeps stringLimit + 1
        // from overflowing int.
        params.put("stringFetch", stringLimit + 1L);
        var rows = queryAll(sql, params, HistoryPerformance.Query.HISTORY);
        return mapRows(rows, r -> point(r, tag.type()));
    }

    private static Point point(GenericRecord row, TagDataType type) {
        return new Point(row.getLong("time"), value(row, type), row.getInteger("quality"), row.getBoolean("boundary"));
    }
    /**
     * from and to are sent as ISO-8601 strings for nanosecond parsing, and start and end as epoch
     * milliseconds with a fraction. buckets uses integer division, so maxPoints 7 gives 3.
     */
    private static Map<String, Object> rangeParameters(Instant from, Instant to, int maxPoints) {
        var params = new HashMap<String, Object>();
        params.put("from", from.toString());
        params.put("to", to.toString());
        params.put("start", millis(from).toPlainString());
        params.put("end", millis(to).toPlainString());
        params.put("maxPoints", maxPoints);
        params.put("buckets", maxPoints / 2);
        return params;
    }
    private static <T> List<T> mapRows(List<GenericRecord> rows, Function<GenericRecord, T> mapper) {
        try (var ignored = HistoryPerformance.processing()) { return rows.stream().map(mapper).toList(); }
    }

    /**
     * Raw rows are kept per tag and converted only when points() is called, and that time counts
     * as processing.
     */
    record TagRows(TagDataType type, List<GenericRecord> rows) {
        List<Point> points() { return mapRows(rows, r -> point(r, type)); }
    }

    private List<GenericRecord> queryAll(String sql, Map<String, Object> parameters, HistoryPerformance.Query kind) {
        // The record is read on the calling thread before the lambda is handed to metrics.record.
        var performance = HistoryPerformance.current();
        return metrics.record(() -> {
            if (performance == null) return client.queryAll(sql, parameters);
            return queryWithDiagnostics(sql, parameters, kind, performance);
        });
    }

    private List<GenericRecord> queryWithDiagnostics(String sql, Map<String, Object> parameters,
            HistoryPerformance.Query kind, HistoryPerformance performance) {
        var settings = new QuerySettings().setFormat(ClickHouseFormat.RowBinaryWithNamesAndTypes).waitEndOfQuery(true);
        // MAX_EXECUTION_TIME from the client configuration is used as the wait in milliseconds,
        // and 0 waits without limit.
        int timeout = Integer.parseInt(client.getConfiguration().getOrDefault(ClientConfigProperties.MAX_EXECUTION_TIME.getKey(), "0"));
        var records = new ArrayList<GenericRecord>();
        // afterRead stays 0 when reading never starts.
        long start = System.nanoTime(), afterExecute = start, afterRead = 0;
        try {
            QueryResponse response;
            try {
                CompletableFuture<QueryResponse> future = client.query(sql, parameters, settings);
                response = timeout == 0 ? future.get() : future.get(timeout, TimeUnit.MILLISECONDS);
            } finally { afterExecute = System.nanoTime(); }
            try (response) {
                var reader = (RowBinaryWithNamesAndTypesFormatReader) client.newBinaryFormatReader(response);
                Map<String, Object> row;
                // Each row gets a new map, because every MapBackedRecord keeps the map it was
                // given.
                while (reader.readRecord(row = new LinkedHashMap<>()))
                    records.add(new MapBackedRecord(row, reader.getConvertions(), reader.getSchema()));
            } finally { afterRead = System.nanoTime() - afterExecute; }
            return records;
        } catch (ExecutionException exception) {
            // Unwraps the cause that the future wrapped. Timeouts, interrupts and read failures
            // are wrapped as they are.
            throw new ClientException("Failed to get query response", exception.getCause());
        } catch (Exception exception) {
            throw new ClientException("Failed to get query response", exception);
        } finally {
            // Recorded on both success and failure, counting the rows read so far.
            performance.recordQuery(kind, afterExecute - start, afterRead, records.size());
        }
    }
    /**
     * For example, 1.0005 s after the epoch gives 1000 plus 0.500000, that is 1000.500000.
     */
    private static BigDecimal millis(Instant instant) {
        return BigDecimal.valueOf(instant.getEpochSecond()).multiply(BigDecimal.valueOf(1_000L))
                .add(BigDecimal.valueOf(instant.getNano(), 6));
    }

    static Object value(GenericRecord row, TagDataType type) {
        return switch (type) {
            // 8- and 32-bit integers become Long, 64-bit integers and strings become String, and
            // BOOL is true for any nonzero value.
            case INT8, UINT8, INT32, UINT32 -> row.getLong("value");
            case INT64, STRING -> row.getString("value");
            case BOOL -> row.getDouble("value") != 0;
            case FLOAT32 -> row.getFloat("value");
            case FLOAT64 -> row.getDouble("value");
        };
    }

    public record HistoryTag(long id, TagDataType type, String table) {}

    /**
     * time is in epoch milliseconds, and boundary is true for the rows placed at the lo and hi
     * bounds.
     */
    public record Point(long time, Object value, int quality, boolean boundary) {}
}
