/*
 * Builds the ClickHouse query that reads history for several numeric tags stored in one archive
 * table in a single round trip. For each requested tag it returns the interior rows produced by
 * MinMaxSql.batchInterior(), a low boundary row and, when the condition holds, a high boundary
 * row, all sorted by tag, time, value and quality.
 */
package zalrivio.clickstor.history;

final class BatchHistorySql {
    private BatchHistorySql() {
    }

    /**
     * The table argument is spliced in as it stands, so callers pass an already quoted identifier.
     * dense_ids, the tags with more than maxPoints interior rows, is a WITH name that the spliced
     * interior query can use. Example with from 10:00 and to 11:00: a tag's last row at or before
     * 10:00, say at 09:55, is returned with time 10:00 and boundary true. Its latest row at or
     * before 11:00 is returned at 11:00 only when that row lies exactly at 11:00 or the tag has
     * some row after 11:00.
     */
    static String numeric(String table) {
        return """
                WITH
                    parseDateTime64BestEffort({from:String}, 9, 'UTC') AS lo,
                    parseDateTime64BestEffort({to:String}, 9, 'UTC') AS hi,
                    measurements AS (
                        SELECT tag_id, dt, value, quality FROM %s
                        WHERE tag_id IN {ids:Array(UInt32)}
                    ),
                    interior AS (
                        SELECT * FROM measurements WHERE dt > lo AND dt < hi
                    ),
                    dense_tags AS (
                        SELECT tag_id FROM interior GROUP BY tag_id HAVING count() > {maxPoints:UInt32}
                    ),
                    (SELECT groupArray(tag_id) FROM dense_tags) AS dense_ids
                SELECT tag_id, toUnixTimestamp64Milli(dt) AS time, value, quality, boundary
                FROM (
                    SELECT tag_id, dt, value, quality, false AS boundary FROM (%s)
                    UNION ALL
                    SELECT tag_id, lo AS dt, value, quality, true AS boundary
                    FROM (
                        SELECT tag_id, value, quality FROM measurements
                        WHERE dt <= lo ORDER BY tag_id, dt DESC, value, quality LIMIT 1 BY tag_id
                    )
                    UNION ALL
                    SELECT tag_id, hi AS dt, value, quality, true AS boundary
                    FROM (
                        SELECT tag_id, dt AS source_dt, value, quality FROM measurements
                        WHERE dt <= hi ORDER BY tag_id, dt DESC, value, quality LIMIT 1 BY tag_id
                    )
                    WHERE source_dt = hi OR tag_id IN (SELECT tag_id FROM measurements WHERE dt > hi)
                )
                ORDER BY tag_id, time, value, quality
                """.formatted(table, MinMaxSql.batchInterior());
    }
}
