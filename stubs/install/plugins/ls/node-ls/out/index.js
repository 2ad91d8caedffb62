// Stands in for the node helper of the IDE installation: JSON-RPC 2.0 over stdin/stdout, each
// message framed by a Content-Length header. It announces itself with NodeLanguageServerStarted
// and answers textDocument/parseField (the fields of a database query attribute, parsed by
// acorn) and textDocument/getOperator (the functions a field expression may use).
const acorn = require('acorn');

const OPERATORS = {
  add: { desc: '加法', format: 'add(表达式1, 表达式2)' },
  subtract: { desc: '减法', format: 'subtract(表达式1, 表达式2)' },
  multiply: { desc: '乘法', format: 'multiply(表达式1, 表达式2)' },
  divide: { desc: '除法', format: 'divide(表达式1, 表达式2)' },
  concat: { desc: '连接字符串', format: 'concat(表达式1, 表达式2)' },
  toLower: { desc: '转为小写', format: 'toLower(表达式)' },
  toUpper: { desc: '转为大写', format: 'toUpper(表达式)' },
  dateToString: { desc: '日期转为字符串', format: "dateToString(日期, '%Y-%m-%d')" }
};

/** One entry a top-level comma-separated field: its range and its expression, offsets in source. */
function parseField(source) {
  const body = [];
  let depth = 0, start = 0;
  for (let i = 0; i <= source.length; i++) {
    const c = source[i];
    if (c === '(' || c === '[' || c === '{') depth++;
    else if (c === ')' || c === ']' || c === '}') depth--;
    else if (i === source.length || (c === ',' && depth === 0)) {
      const part = source.slice(start, i);
      const lead = part.length - part.trimStart().length;
      if (part.trim()) {
        try {
          const padded = ' '.repeat(start + lead) + part.trimStart();
          const expression = acorn.parseExpressionAt(padded, start + lead, { ecmaVersion: 'latest' });
          body.push({ start: start + lead, end: expression.end, expression });
        } catch (e) {
          // a field that is no expression is left out
        }
      }
      start = i + 1;
    }
  }
  return { body };
}

const handlers = {
  'textDocument/parseField': params => parseField(params.source || ''),
  'textDocument/getOperator': () => OPERATORS
};

function send(message) {
  const json = Buffer.from(JSON.stringify(Object.assign({ jsonrpc: '2.0' }, message)), 'utf8');
  process.stdout.write('Content-Length: ' + json.length + '\r\n\r\n');
  process.stdout.write(json);
}

let buffer = Buffer.alloc(0);
process.stdin.on('data', chunk => {
  buffer = Buffer.concat([buffer, chunk]);
  for (;;) {
    const headerEnd = buffer.indexOf('\r\n\r\n');
    if (headerEnd < 0) return;
    const length = Number(/Content-Length: *(\d+)/i.exec(buffer.slice(0, headerEnd).toString())[1]);
    if (buffer.length < headerEnd + 4 + length) return;
    const message = JSON.parse(buffer.slice(headerEnd + 4, headerEnd + 4 + length).toString('utf8'));
    buffer = buffer.slice(headerEnd + 4 + length);
    const handler = handlers[message.method];
    if (message.id !== undefined) {
      send(handler ? { id: message.id, result: handler(message.params || {}) }
        : { id: message.id, error: { code: -32601, message: 'Unknown method ' + message.method } });
    }
  }
});
process.stdin.on('end', () => process.exit(0));

send({ method: 'NodeLanguageServerStarted', params: { pid: process.pid } });
