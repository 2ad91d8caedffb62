package io.dcloud.editor.js.convertor;

import static org.junit.Assert.assertTrue;

import com.prirovio.language.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

public class ConvertorJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static void write(File dir, String name, String text) throws Exception {
		new File(dir, name).getParentFile().mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A client database query gives the fields of the collection's schema with their descriptions,
	 * also when a field refers to its own collection.
	 */
	@Test
	public void clientDbGetGivesTheFieldsOfASelfReferringSchema() throws Exception {
		File dir = Files.createTempDirectory("clientdb").toFile();
		write(dir, "db.sdocml", "<javascript><class type=\"Db\"><method name=\"collection\" returns=\"CollectionReference\"/></class>"
				+ "<class type=\"CollectionReference\"><method name=\"get\" returns=\"Promise\"/></class>"
				+ "<class type=\"Window\"><property name=\"db\" type=\"Db\"/></class></javascript>");
		write(dir, "uniCloud-aliyun/database/users.schema.json",
				"{\"properties\":{\"name\":{\"description\":\"名字\"},\"parent_id\":{\"foreignKey\":\"users._id\"}}}");
		TestServer.execute("workspace/openProjects", "[\"" + dir + "\"]");
		String text = "db.collection('users').get().";
		JsonObject body = new JsonObject();
		body.addProperty("offset", text.length());
		body.addProperty("contents", text);
		body.addProperty("scope", "source.js");
		body.addProperty("filePath", new File(dir, "s.js").getPath());
		body.addProperty("projectPath", dir.getPath());
		body.addProperty("prefix", "");
		body.addProperty("activeChar", (int) '.');
		String reply = TestServer.execute("textDocument/completion", body.toString()).jsonBody;
		for (long end = System.currentTimeMillis() + 20000; !reply.contains("parent_id") && System.currentTimeMillis() < end;
				reply = TestServer.execute("textDocument/completion", body.toString()).jsonBody) {
			Thread.sleep(100);
		}
		assertTrue(reply, reply.contains("\"displayName\":\"parent_id\"") && reply.contains("\"displayName\":\"name\"")
				&& reply.contains("\"detail\":\"名字\""));
	}
}
