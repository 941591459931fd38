/*
 * Binds the history limits and batching switch from Spring properties, with defaults, and stops
 * startup when a limit is out of range or the downsampling algorithm is not MIN_MAX.
 */
package zalrivio.clickstor.history;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public record HistorySettings(
        int maxTags,
        int maxPoints,
        int maxStringPoints,
        boolean batchNumericEnabled
) {

    /**
     * The algorithm is only checked, not stored. The limit checks live only in this constructor,
     * so calling the canonical constructor directly skips them.
     */
    @Autowired
    public HistorySettings(
            @Value("${clickstor.limits.max-tags:50}") int maxTags,
            @Value("${clickstor.limits.max-points:5000}") int maxPoints,
            @Value("${clickstor.limits.max-string-points:5000}") int maxStringPoints,
            @Value("${clickstor.history.batch-numeric-enabled:false}") boolean batchNumericEnabled,
            @Value("${clickstor.downsampling.algorithm:MIN_MAX}") String algorithm
    ) {
        this(maxTags, maxPoints, maxStringPoints, batchNumericEnabled);
        if (!"MIN_MAX".equals(algorithm)) {
            throw new IllegalArgumentException(
                    "Unsupported clickstor.downsampling.algorithm: "
                            + algorithm + "; expected MIN_MAX"
            );
        }
        // These are the lower bounds; maxPoints of 2 matches the smallest value HistoryService
        // accepts per request.
        if (maxTags < 1 || maxPoints < 2 || maxStringPoints < 1) {
            throw new IllegalArgumentException(
                    "History limits must be positive; max-points must be at least 2"
            );
        }
    }
}
