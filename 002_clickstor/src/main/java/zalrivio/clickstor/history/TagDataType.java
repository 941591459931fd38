/*
 * Maps ClickHouse type names, read as strings, to the enum; HistoryService compares against STRING
 * to apply the string point limit.
 */
package zalrivio.clickstor.history;

public enum TagDataType {
    BOOL, INT8, UINT8, INT32, UINT32, INT64, FLOAT32, FLOAT64, STRING;

    /**
     * Matching is exact and case-sensitive; any other name throws.
     */
    public static TagDataType fromClickHouse(String value) {
        return switch (value) {
            case "Bool" -> BOOL;
            case "Int8" -> INT8;
            case "UInt8" -> UINT8;
            case "Int32" -> INT32;
            case "UInt32" -> UINT32;
            case "Int64" -> INT64;
            case "Float32" -> FLOAT32;
            case "Float64" -> FLOAT64;
            case "String" -> STRING;
            default -> throw new IllegalStateException("Unsupported tag datatype: " + value);
        };
    }
}
