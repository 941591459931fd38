/*
 * Holds one cs_tags row as MetadataRepository maps it: type is the lowercased datatype name, and
 * archive is the owning archive's ID.
 */
package zalrivio.clickstor.metadata;

public record Tag(long id, String type, String name, String descr, String eu, long archive) {
}
