/*
 * Exposes the archive list, a filtered tag search and a single-tag lookup as GET endpoints, each
 * passing straight to MetadataService.
 */
package zalrivio.clickstor.metadata;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import zalrivio.clickstor.api.ApiPaths;

@RestController
public class MetadataController {
    private final MetadataService service;

    public MetadataController(MetadataService service) {
        this.service = service;
    }

    @GetMapping(ApiPaths.ARCHIVES)
    public MetadataService.ArchivesResponse archives() {
        return service.archives();
    }

    /**
     * Every filter is an optional regex; omitted ones are not applied.
     */
    @GetMapping(ApiPaths.TAGS)
    public MetadataService.TagsResponse tags(
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String descr,
            @RequestParam(required = false) String archiveName,
            @RequestParam(required = false) String archiveDescr
    ) {
        return service.tags(name, descr, archiveName, archiveDescr);
    }

    /**
     * IDs outside the unsigned 32-bit range come back as 404 from the service.
     */
    @GetMapping(ApiPaths.TAG_BY_ID)
    public MetadataService.TagsResponse tag(@PathVariable long id) {
        return service.tag(id);
    }
}
