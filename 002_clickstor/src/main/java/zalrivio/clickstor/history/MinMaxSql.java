/*
 * Builds ClickHouse SQL that downsamples rows from a relation named interior, which the caller
 * must define along with the maxPoints, start, end and buckets parameters. Rows are either
 * returned whole or reduced to per-bucket extremes. A single-tag form and a per-tag batch form
 * share one template.
 */
package zalrivio.clickstor.history;

public final class MinMaxSql {

    private MinMaxSql() {
    }

    /**
     * When interior has at most maxPoints rows, every row is returned unchanged; otherwise only
     * the reduced branch yields rows.
     */
    public static String interior() {
        return interior("", "(SELECT count() FROM interior) <= {maxPoints:UInt32}",
                "(SELECT count() FROM interior) > {maxPoints:UInt32}");
    }

    /**
     * Tags listed in dense_ids, which the surrounding query must supply, are reduced. All other
     * tags are returned whole, and each column and group key is prefixed with tag_id.
     */
    static String batchInterior() {
        return interior("tag_id, ", "tag_id NOT IN (SELECT arrayJoin(dense_ids))",
                "tag_id IN (SELECT arrayJoin(dense_ids))");
    }

    /**
     * Bucket index is floor((ms - start) * buckets / (end - start)): with start 0, end 1000 and 10
     * buckets, a row at 250 ms lands in bucket 2. Each bucket emits its lowest value (earliest,
     * then lowest quality, on ties) and highest value (earliest, then lowest quality, on ties). If
     * all its values are equal, it emits the first and last rows by time instead. arrayDistinct
     * folds these to one point when they coincide.
     */
    private static String interior(String tagColumn, String keepAll, String reduce) {
        return """
                SELECT %1$s
                        dt,
                        value,
                        quality
                    FROM interior
                    WHERE %2$s

                UNION ALL

                SELECT %1$s
                        p.1 AS dt,
                        p.2 AS value,
                        p.3 AS quality
                    FROM (SELECT %1$s
                            arrayJoin(arrayDistinct([
                                if(min(value) = max(value),
                                    argMin(
                                        tuple(dt, value, quality),
                                        tuple(dt, value, quality)),
                                    argMin(
                                        tuple(dt, value, quality),
                                        tuple(value, dt, quality))),
                                if(min(value) = max(value),
                                    argMax(
                                        tuple(dt, value, quality),
                                        tuple(dt, value, -toInt16(quality))),
                                    argMax(
                                        tuple(dt, value, quality),
                                        tuple(value, -toUnixTimestamp64Milli(dt), -toInt16(quality))))
                            ])) AS p
                        FROM interior
                        WHERE %3$s
                        GROUP BY %1$sfloor(
                            (toDecimal128(toUnixTimestamp64Milli(dt), 6) - {start:Decimal128(6)})
                            * {buckets:UInt32} / ({end:Decimal128(6)} - {start:Decimal128(6)}))
                    )
                """.formatted(tagColumn, keepAll, reduce);
    }
}
