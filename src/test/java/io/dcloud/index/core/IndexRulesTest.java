/*
 * Checks indexing rules that need no server. These are how a request reads a component file, which
 * indexing participant a file name selects, and where a package's type declaration file is found.
 */
package io.dcloud.index.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.PagesIndexingParticipant;

import io.dcloud.editor.js.contentassist.index.JSFileIndexingParticipant;
import io.dcloud.editor.js.contentassist.index.SDocMLFileIndexingParticipant;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class IndexRulesTest {

	@Test
	public void componentsAreReadAsTheirScriptsInPlace() {
		String vue = "<template>\n<a/>\n</template>\n<script>\nvar x = 1\n</script>";
		IndexRequest request = new IndexRequest(null, new TextDocument(vue), null, URI.create("file:/p/b.vue"), false);
		// Every character outside the script body becomes a space and line breaks stay.
		// "<template>" turns into 10 spaces, so offsets and line numbers match the component file.
		assertEquals("          \n    \n           \n        \nvar x = 1\n         ", request.readContents());
		// A .js URI gets the text unchanged.
		assertEquals(vue, new IndexRequest(null, new TextDocument(vue), null, URI.create("file:/p/b.js"), false).readContents());
	}

	@Test
	public void participantsAndDeclarationFilesGoByName() throws Exception {
		IndexManager manager = IndexManager.instance();
		// The upper-case extension still selects the JavaScript participant.
		assertEquals(JSFileIndexingParticipant.class, manager.getIndexParticipants("a.VUE").get(0).getClass());
		assertEquals(PagesIndexingParticipant.class, manager.getIndexParticipants("pages.json").get(0).getClass());
		assertEquals(SDocMLFileIndexingParticipant.class, manager.getIndexParticipants("vue.2.x.sdocml").get(0).getClass());
		// pages.json has a participant while a.json has none, and a name with no extension gets
		// none either.
		assertTrue(manager.getIndexParticipants("a.json").isEmpty() && manager.getIndexParticipants("js").isEmpty());
		File module = Files.createTempDirectory("pkg").toFile();
		// A folder with neither index.d.ts nor package.json gives null.
		assertNull(manager.getDtsFile(module));
		Files.write(new File(module, "index.d.ts").toPath(), new byte[0]);
		// With no package.json, index.d.ts at the package root is used.
		assertEquals(new File(module, "index.d.ts").getAbsolutePath(), manager.getDtsFile(module));
		Files.write(new File(module, "package.json").toPath(), "{\"types\": \"lib/t.d.ts\"}".getBytes(StandardCharsets.UTF_8));
		new File(module, "lib").mkdir();
		Files.write(new File(module, "lib/t.d.ts").toPath(), new byte[0]);
		// The "types" entry of package.json wins over index.d.ts, which still exists here.
		assertEquals(new File(module, "lib/t.d.ts").getAbsolutePath(), manager.getDtsFile(module));
	}
}
