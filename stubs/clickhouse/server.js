/*
 * Stand-in for a ClickHouse server, for development and tests. It answers the part of ClickHouse's
 * HTTP interface that client-v2 uses and runs every query with chdb, ClickHouse's engine in process.
 * It accepts any credentials. Usage: node server.js [port] [dataDir], or CLICKHOUSE_PORT and
 * CLICKHOUSE_DATA; port 8123 and ./data by default. It listens on 127.0.0.1 only.
 */
'use strict';
process.env.TZ = 'UTC';

const http = require('http');
const path = require('path');
const zlib = require('zlib');
const { Session } = require('chdb');

const port = Number(process.argv[2] || process.env.CLICKHOUSE_PORT || 8123);
const dataDir = process.argv[3] || process.env.CLICKHOUSE_DATA || path.join(__dirname, 'data');
const session = new Session(dataDir);

// URL parameters of the HTTP interface itself; every other one, but param_*, is a setting.
const INTERFACE_PARAMETERS = new Set(['query', 'database', 'default_format', 'compress', 'decompress',
    'user', 'password', 'query_id', 'session_id', 'session_timeout', 'session_check', 'wait_end_of_query']);

// The one session keeps USE and SET between queries, so requests run one at a time and each
// sets its own database and settings, putting back to default those that an earlier one set.
let queue = Promise.resolve();
const applied = new Set();

function identifier(name) {
    return '`' + name.replace(/\\/g, '\\\\').replace(/`/g, '\\`') + '`';
}

async function execute(sql, database, settings, params, format) {
    const statements = [`USE ${identifier(database)}`];
    for (const name of applied) {
        if (!settings.has(name)) statements.push(`SET ${identifier(name)} = DEFAULT`);
    }
    applied.clear();
    for (const [name, value] of settings) {
        statements.push(`SET ${identifier(name)} = '${value.replace(/\\/g, '\\\\').replace(/'/g, "\\'")}'`);
        applied.add(name);
    }
    try {
        const result = await session.queryBindAsync(statements.join(';\n') + ';\n' + sql, params, { format });
        return Buffer.from(result.bytes());
    } catch (error) {
        // After a failure chdb hands what the failed query had written to the next query: a
        // throwaway query takes it.
        await session.queryAsync('SELECT 1', { format: 'Null' }).catch(() => {});
        throw error;
    }
}

function answer(request, response, status, headers, body) {
    const url = new URL(request.url, 'http://localhost');
    if (url.searchParams.get('compress') === '1') {
        // client-v2 decompresses by the Content-Encoding header when one is given.
        body = zlib.gzipSync(body);
        headers['Content-Encoding'] = 'gzip';
    }
    response.writeHead(status, { ...headers, 'Content-Length': body.length });
    response.end(body);
}

async function handle(request, response, body) {
    const url = new URL(request.url, 'http://localhost');
    if (url.pathname === '/ping') {
        response.end('Ok.\n');
        return;
    }
    const sql = url.searchParams.get('query') ?? body.toString('utf8');
    const format = request.headers['x-clickhouse-format'] || url.searchParams.get('default_format') || 'TabSeparated';
    const database = request.headers['x-clickhouse-database'] || url.searchParams.get('database') || 'default';
    const params = {};
    const settings = new Map();
    for (const [name, value] of url.searchParams) {
        if (name.startsWith('param_')) params[name.substring('param_'.length)] = value;
        else if (!INTERFACE_PARAMETERS.has(name)) settings.set(name, value);
    }
    const headers = { 'X-ClickHouse-Format': format, 'X-ClickHouse-Timezone': 'UTC' };
    try {
        const result = await (queue = queue.catch(() => {}).then(() => execute(sql, database, settings, params, format)));
        answer(request, response, 200, { ...headers, 'Content-Type': 'application/octet-stream' }, result);
    } catch (error) {
        const message = String(error.message || error);
        const code = /Code: (\d+)/.exec(message);
        answer(request, response, 500, {
            ...headers,
            'Content-Type': 'text/plain; charset=UTF-8',
            'X-ClickHouse-Exception-Code': code ? code[1] : '1002'
        }, Buffer.from(message + '\n'));
    }
}

http.createServer((request, response) => {
    const chunks = [];
    request.on('data', chunk => chunks.push(chunk));
    request.on('end', () => handle(request, response, Buffer.concat(chunks)));
}).listen(port, '127.0.0.1', () => console.log(`ClickHouse stand-in listening on 127.0.0.1:${port}, data in ${dataDir}`));
