/*
 * Holds one cs_archives row as read by MetadataRepository.
 */
package zalrivio.clickstor.metadata;

public record Archive(long id, String name, String descr) {
}
