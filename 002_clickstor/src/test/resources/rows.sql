-- A few rows for the schema in src/main/resources/schema.sql: six tags of every kind of archive table.
INSERT INTO cs_archives VALUES (1, 'plant', 'Plant sensors', 'archive_float'), (2, 'events', 'Event texts', 'archive_string'), (3, 'counters', 'Counters and switches', 'archive_int');
INSERT INTO cs_tags VALUES (1, 'Float64', 'boiler.temp', 'Boiler temperature', 'degC', 1), (2, 'String', 'boiler.state', 'Boiler state', '', 2), (3, 'Int32', 'pump.starts', 'Pump starts', '', 3), (4, 'Bool', 'pump.on', 'Pump running', '', 3), (5, 'Float32', 'boiler.pressure', 'Boiler pressure', 'bar', 1), (6, 'Int64', 'meter.total', 'Meter total', 'Wh', 3);
INSERT INTO archive_float SELECT 1, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalMinute(number), 20 + number % 7, 192 FROM numbers(60);
INSERT INTO archive_float SELECT 5, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalMinute(number), 1.5 + number / 100, 192 FROM numbers(60);
INSERT INTO archive_string VALUES (2, '2026-01-01 00:10:00', 'starting', 192), (2, '2026-01-01 00:20:00', 'running', 192);
INSERT INTO archive_int SELECT 3, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalMinute(number), number, 192 FROM numbers(60);
INSERT INTO archive_int SELECT 4, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalMinute(number), number % 2, 192 FROM numbers(60);
INSERT INTO archive_int SELECT 6, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalMinute(number), 9007199254740993 + number, 192 FROM numbers(60);
INSERT INTO cs_archives VALUES (4, 'slow', 'A view that never ends in time', 'archive_slow');
INSERT INTO cs_tags VALUES (7, 'Float64', 'slow.value', 'Read from a slow view', '', 4);
CREATE VIEW archive_slow AS SELECT toUInt32(7) AS tag_id, toDateTime64('2026-01-01 00:00:00', 9, 'UTC') + toIntervalSecond(number % 3600) AS dt, toFloat64(sleepEachRow(0.001)) AS value, toUInt8(192) AS quality FROM numbers(100000000);
