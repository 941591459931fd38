/*
 * Holds the versioned REST path constants; V1_ALL is the pattern the security configuration uses
 * to match every API request.
 */
package zalrivio.clickstor.api;

public final class ApiPaths {
    public static final String V1 = "/api/v1";
    public static final String V1_ALL = V1 + "/**";
    public static final String HISTORY = V1 + "/history";
    public static final String ARCHIVES = V1 + "/archives";
    public static final String TAGS = V1 + "/tags";
    public static final String TAG_BY_ID = TAGS + "/{id}";

    private ApiPaths() { }
}
