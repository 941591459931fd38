/*
 * Reads archives and tags from ClickHouse with client.queryAll, wraps each query in
 * metrics.record, and maps result rows to Archive and Tag records ordered by ID.
 */
package zalrivio.clickstor.metadata;

import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.query.GenericRecord;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Repository;

import zalrivio.clickstor.monitoring.ClickHouseQueryMetrics;

@Repository
public class MetadataRepository {
    /**
     * datatype is cast to text in SQL so it can be read with getString, then lowercased during
     * mapping.
     */
    private static final String TAG_COLUMNS =
            "SELECT id, toString(datatype) AS type, name, descr, eu, archive_id FROM cs_tags";

    private final Client client;
    private final ClickHouseQueryMetrics metrics;

    public MetadataRepository(Client client, ClickHouseQueryMetrics metrics) {
        this.client = client;
        this.metrics = metrics;
    }

    public List<Archive> archives() {
        return metrics.record(() -> client.queryAll(
                "SELECT id, name, descr FROM cs_archives ORDER BY id")).stream()
                .map(row -> new Archive(
                        row.getLong("id"), row.getString("name"), row.getString("descr")
                ))
                .toList();
    }

    public List<Tag> tags() {
        return metrics.record(() -> client.queryAll(TAG_COLUMNS + " ORDER BY id")).stream()
                .map(this::tag)
                .toList();
    }

    /**
     * The ID is bound as a named UInt32 parameter; no matching row gives an empty Optional.
     */
    public Optional<Tag> tag(long id) {
        return metrics.record(() -> client.queryAll(TAG_COLUMNS
                        + " WHERE id = {id:UInt32} ORDER BY id LIMIT 1", Map.of("id", id)))
                .stream()
                .map(this::tag)
                .findFirst();
    }

    /**
     * The type string is lowercased with the root locale, so "Float64" becomes "float64";
     * archive_id becomes Tag.archive.
     */
    private Tag tag(GenericRecord row) {
        return new Tag(
                row.getLong("id"),
                row.getString("type").toLowerCase(Locale.ROOT),
                row.getString("name"),
                row.getString("descr"),
                row.getString("eu"),
                row.getLong("archive_id")
        );
    }
}
