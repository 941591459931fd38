/*
 * Serves archive listing and tag lookup. Tag search loads every tag and archive and filters them
 * in memory with regexes. Both tag responses include only the archives that the returned tags
 * reference.
 */
package zalrivio.clickstor.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class MetadataService {
    private final MetadataRepository repository;

    public MetadataService(MetadataRepository repository) {
        this.repository = repository;
    }

    public ArchivesResponse archives() {
        return new ArchivesResponse(repository.archives());
    }

    public TagsResponse tags(
            String name,
            String descr,
            String archiveName,
            String archiveDescr
    ) {
        // All patterns compile before any query, so a bad regex gives a 400 without touching the
        // database.
        Pattern namePattern = compile("name", name);
        Pattern descrPattern = compile("descr", descr);
        Pattern archiveNamePattern = compile("archiveName", archiveName);
        Pattern archiveDescrPattern = compile("archiveDescr", archiveDescr);
        var archives = repository.archives();
        Map<Long, Archive> byId = archives.stream()
                .collect(Collectors.toMap(Archive::id, Function.identity(), (x, y) -> x));
        var tags = repository.tags().stream().filter(tag -> {
            var archive = byId.get(tag.archive());
            // find() matches anywhere in the text, so "temp" matches "room_temp_1"; anchors are
            // needed for exact matches. With an archive filter set, a tag whose archive is not
            // listed is dropped; with none set, it passes.
            return matches(namePattern, tag.name())
                    && matches(descrPattern, tag.descr())
                    && (archiveNamePattern == null || archive != null && matches(archiveNamePattern, archive.name()))
                    && (archiveDescrPattern == null || archive != null && matches(archiveDescrPattern, archive.descr()));
        }).toList();
        return response(archives, tags);
    }

    public TagsResponse tag(long id) {
        // Out-of-range IDs get the same 404 as unknown ones, without running a query.
        if (id < 0 || id > 4_294_967_295L) {
            throw missing(id);
        }
        var tag = repository.tag(id).orElseThrow(() -> missing(id));
        // Every archive is loaded, then response trims the list to the tag's own archive.
        return response(repository.archives(), List.of(tag));
    }

    private TagsResponse response(List<Archive> archives, List<Tag> tags) {
        // Archives keep the repository's ID order; an empty tag list yields an empty archive list.
        Set<Long> ids = tags.stream().map(Tag::archive).collect(Collectors.toSet());
        return new TagsResponse(
                archives.stream().filter(archive -> ids.contains(archive.id())).toList(),
                tags
        );
    }

    private Pattern compile(String parameter, String value) {
        try {
            return value == null ? null : Pattern.compile(value);
        } catch (PatternSyntaxException ex) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST,
                    "Invalid regex parameter: " + parameter
            );
        }
    }

    private boolean matches(Pattern pattern, String value) {
        // A null pattern means the filter was omitted and matches everything.
        return pattern == null || pattern.matcher(value).find();
    }

    private ResponseStatusException missing(long id) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown tag ID: " + id);
    }

    public record ArchivesResponse(List<Archive> archives) {
    }

    public record TagsResponse(List<Archive> archives, List<Tag> tags) {
    }
}
