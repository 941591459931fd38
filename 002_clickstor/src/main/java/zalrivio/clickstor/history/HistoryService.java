/*
 * Answers a history request by checking a comma-separated tag ID list, a point cap and two
 * ISO-8601 instants, then loading the tags from the repository and returning one series per
 * requested ID in request order. Points come from the archive tables found for those tags. Each
 * tag is queried on its own, or, when numeric batching is on, read from a batched query whose rows
 * are held until the loop reaches that tag. A per-request HistoryPerformance object, when present,
 * is filled in step by step. A timeout anywhere in a failure's cause chain becomes a 504.
 */
package zalrivio.clickstor.history;

import com.clickhouse.client.api.ServerException;

import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import zalrivio.clickstor.history.HistoryRepository.HistoryTag;
import zalrivio.clickstor.history.HistoryRepository.Point;

@Service
public class HistoryService {
    private final HistoryRepository repository;
    private final HistorySettings settings;

    public HistoryService(HistoryRepository repository, HistorySettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    public Response history(
            String tags,
            String from,
            String to,
            int maxPoints,
            boolean quality
    ) {
        // IDs are parsed before maxPoints is checked, so a bad ID list gives its 400 first; the
        // performance fields are set before either check, so rejected requests still report them.
        var ids = parseIds(tags);
        var performance = HistoryPerformance.current();
        if (performance != null) {
            performance.maxPoints = maxPoints;
            performance.tagCount = ids.size();
        }
        // With the default limit of 5000, a maxPoints of 1 or 5001 is rejected while 2 and 5000
        // pass.
        if (maxPoints < 2 || maxPoints > settings.maxPoints()) {
            throw bad("maxPoints must be between 2 and " + settings.maxPoints());
        }
        var lo = parseTime("from", from);
        var hi = parseTime("to", to);
        if (performance != null) {
            // This duration is zero or negative when to is not after from; readSeries then returns
            // empty series.
            performance.range = Duration.between(lo, hi);
        }
        try {
            var known = repository.tags(ids);
            var requested = orderedTags(ids, known);
            var series = readSeries(requested, lo, hi, maxPoints, quality);
            if (performance != null) {
                performance.points = series.stream()
                        .mapToLong(item -> item.points().size())
                        .sum();
            }
            return new Response(new Range(lo, hi), series);
        } catch (RuntimeException ex) {
            // ClickHouse server codes 159 and 160 report an exceeded time limit
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                // Because && binds tighter than ||, the code test applies only to ServerException,
                // while the other three timeout types match on type alone. The first matching
                // cause gives a 504 that keeps the original exception; if none matches, the
                // exception is rethrown unchanged.
                if (cause instanceof TimeoutException
                        || cause instanceof SocketTimeoutException
                        || cause instanceof HttpTimeoutException
                        || cause instanceof ServerException server
                        && (server.getCode() == 159 || server.getCode() == 160)) {
                    throw new ResponseStatusException(
                            HttpStatus.GATEWAY_TIMEOUT,
                            "ClickHouse query timed out",
                            ex
                    );
                }
            }
            throw ex;
        }
    }

    private List<Series> readSeries(
            List<HistoryTag> tags,
            Instant lo,
            Instant hi,
            int maxPoints,
            boolean quality
    ) {
        // An equal or reversed range makes no queries and yields an empty series per tag, in
        // request order.
        if (!lo.isBefore(hi)) {
            return tags.stream()
                    .map(tag -> buildSeries(tag, List.of(), quality))
                    .toList();
        }
        var tables = repository.findArchiveTables(tags);
        // Batches are keyed by the ID of their first tag; with batching off, the empty map sends
        // every tag through tables.history.
        var batches = settings.batchNumericEnabled()
                ? tables.batchesByFirstTag(tags)
                : Map.<Long, List<HistoryTag>>of();
        var pending = new HashMap<Long, HistoryRepository.TagRows>();
        var series = new ArrayList<Series>();
        for (var tag : tags) {
            // For batch {7: [7, 9]} and tags [7, 8, 9], reaching 7 fetches rows for 7 and 9 into
            // pending, 8 is queried alone, and 9 is taken from pending. Removing each entry leaves
            // pending with only unread rows, and a tag missing from a batch result falls back to a
            // single query.
            var grouped = batches.get(tag.id());
            if (grouped != null) {
                pending.putAll(tables.batchHistory(grouped, lo, hi, maxPoints));
            }
            var rows = pending.remove(tag.id());
            var points = rows == null
                    ? tables.history(tag, lo, hi, maxPoints, settings.maxStringPoints())
                    : rows.points();
            series.add(buildSeries(tag, points, quality));
        }
        return series;
    }

    private List<HistoryTag> orderedTags(List<Long> ids, List<HistoryTag> tags) {
        try (var ignored = HistoryPerformance.processing()) {
            // A duplicate ID in the repository result keeps its first row; unknown IDs are
            // reported in request order.
            var known = tags.stream()
                    .collect(Collectors.toMap(HistoryTag::id, Function.identity(), (left, right) -> left));
            var unknown = ids.stream().filter(id -> !known.containsKey(id)).toList();
            if (!unknown.isEmpty()) {
                throw bad("Unknown tag IDs: " + unknown);
            }
            return ids.stream().map(known::get).toList();
        }
    }

    private Series buildSeries(HistoryTag tag, List<Point> points, boolean quality) {
        try (var ignored = HistoryPerformance.processing()) {
            // Only non-boundary points count toward the string limit, so a tag with exactly
            // maxStringPoints interior points plus boundaries still passes.
            if (tag.type() == TagDataType.STRING
                    && points.stream().filter(point -> !point.boundary()).count()
                    > settings.maxStringPoints()) {
                throw new ResponseStatusException(
                        HttpStatus.UNPROCESSABLE_ENTITY,
                        "String point limit exceeded for tag " + tag.id()
                );
            }
            return new Series(
                    tag.id(), points.stream().map(point -> quality
                            ? List.<Object>of(point.time(), point.value(), point.quality())
                            : List.<Object>of(point.time(), point.value())).toList()
            );
        }
    }

    private List<Long> parseIds(String tags) {
        // The -1 limit keeps trailing empty parts, so "1,2," and "" both fail as an invalid ID.
        // The count check runs before duplicates are removed.
        var parts = tags.split(",", -1);
        if (parts.length > settings.maxTags()) {
            throw bad("Maximum tags per request: " + settings.maxTags());
        }
        // The set drops repeats but keeps first-seen order, so "5,3,5" yields [5, 3].
        var ids = new LinkedHashSet<Long>();
        for (var part : parts) {
            try {
                // After trimming, only ASCII digits pass, so signs and inner spaces are rejected.
                // A digit string too long for a long makes parseLong throw, and that becomes the
                // same 400.
                if (!part.trim().matches("[0-9]+")) {
                    throw new NumberFormatException();
                }
                var id = Long.parseLong(part.trim());
                // 4_294_967_295 is the largest unsigned 32-bit value.
                if (id > 4_294_967_295L) {
                    throw new NumberFormatException();
                }
                ids.add(id);
            } catch (NumberFormatException ex) {
                throw bad("Invalid tag ID: " + part);
            }
        }
        return List.copyOf(ids);
    }

    private Instant parseTime(String name, String value) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ex) {
            throw bad("Invalid ISO 8601 timestamp: " + name);
        }
    }

    private ResponseStatusException bad(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }

    public record Response(Range range, List<Series> series) {
    }

    public record Range(Instant from, Instant to) {
    }

    /**
     * tag is the tag ID; each point list holds two or three items, depending on the quality flag.
     */
    public record Series(long tag, List<List<Object>> points) {
    }
}
