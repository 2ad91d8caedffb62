// Stands in for the IDE installation's style compiler: compiles one style source to CSS, .less with
// npm less, .scss and .sass with npm sass. Usage: node compile.js <source> <css> [<map>]; with <map>
// the source map is written there and the CSS points to it. A compile error is printed with exit 1.
const fs = require('fs');
const path = require('path');
const [source, css, map] = process.argv.slice(2);

async function compile() {
	if (source.endsWith('.less')) {
		const out = await require('less').render(fs.readFileSync(source, 'utf8'),
			{ filename: source, sourceMap: map ? { outputSourceFiles: true } : undefined });
		return { css: out.css, map: out.map };
	}
	const out = require('sass').compile(source, { sourceMap: !!map, sourceMapIncludeSources: true });
	return { css: out.css, map: map && JSON.stringify(out.sourceMap) };
}

compile().then(out => {
	fs.writeFileSync(css, out.css + (map ? '\n/*# sourceMappingURL=' + path.basename(map) + ' */\n' : '\n'));
	if (map) {
		fs.writeFileSync(map, out.map);
	}
}, e => {
	console.error(e.line ? `${e.filename}:${e.line}:${e.column + 1} ${e.message}` : e.message);
	process.exitCode = 1;
});
