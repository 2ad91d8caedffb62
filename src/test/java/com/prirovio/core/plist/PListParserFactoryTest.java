/*
 * Checks that the plist parser reads both the XML and the binary form of an Info.plist into a map
 * keyed by plist key, and that input in neither form is refused with an IOException.
 */
package com.prirovio.core.plist;

import static org.junit.Assert.assertEquals;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class PListParserFactoryTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>io.example.base</string>"
			+ "<key>CFBundleVersion</key><integer>7</integer></dict></plist>";

	@Test
	public void readsTheBundleIdOfXmlAndBinaryInfoPlists() throws Exception {
		Map<String, Object> xml = PListParserFactory.parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		assertEquals("io.example.base", xml.get("CFBundleIdentifier").toString());
		// An integer value comes back as an object whose toString is the number, so strings are
		// compared rather than types.
		assertEquals("7", xml.get("CFBundleVersion").toString());

		NSDictionary dict = new NSDictionary();
		dict.put("CFBundleIdentifier", "io.example.binary");
		// The binary input comes from the plist library's own writer, so only the reading side is
		// under test.
		Map<String, Object> binary = PListParserFactory.parse(new ByteArrayInputStream(BinaryPropertyListWriter.writeToArray(dict)));
		assertEquals("io.example.binary", binary.get("CFBundleIdentifier").toString());
	}

	@Test(expected = IOException.class)
	public void rejectsWhatIsNoPropertyList() throws Exception {
		PListParserFactory.parse(new ByteArrayInputStream("not a plist".getBytes(StandardCharsets.UTF_8)));
	}
}
