-- ClickHouse schema that ClickStor reads. Load it with:
--   curl --data-binary @002_clickstor/src/main/resources/schema.sql http://127.0.0.1:8123/
CREATE TABLE IF NOT EXISTS cs_archives
(
    id         UInt32,
    name       String,
    descr      String,
    table_name String
) ENGINE = MergeTree ORDER BY id;

CREATE TABLE IF NOT EXISTS cs_tags
(
    id         UInt32,
    datatype   Enum8('Bool' = 1, 'Int8' = 2, 'UInt8' = 3, 'Int32' = 4, 'UInt32' = 5,
                     'Int64' = 6, 'Float32' = 7, 'Float64' = 8, 'String' = 9),
    name       String,
    descr      String,
    eu         String,
    archive_id UInt32
) ENGINE = MergeTree ORDER BY id;

-- One archive table per kind of value: Bool and integer tags, Float32 and Float64 tags, String tags.
CREATE TABLE IF NOT EXISTS archive_int
(
    tag_id  UInt32,
    dt      DateTime64(9, 'UTC'),
    value   Int64,
    quality UInt8
) ENGINE = MergeTree ORDER BY (tag_id, dt);

CREATE TABLE IF NOT EXISTS archive_float
(
    tag_id  UInt32,
    dt      DateTime64(9, 'UTC'),
    value   Float64,
    quality UInt8
) ENGINE = MergeTree ORDER BY (tag_id, dt);

CREATE TABLE IF NOT EXISTS archive_string
(
    tag_id  UInt32,
    dt      DateTime64(9, 'UTC'),
    value   String,
    quality UInt8
) ENGINE = MergeTree ORDER BY (tag_id, dt);
