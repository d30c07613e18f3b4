/*
 * Tests a config class that loads an XML template from the class path and, when a file with the
 * resource's file name exists in the working folder, reads that local file instead. It refuses a
 * local file whose version differs from the template's. Tests write local files into the working
 * folder, and the After method deletes them, so each test starts from the template alone. They
 * check node reads, path conversion, the list of configurable items, and that a save writes the
 * file the next load reads.
 */
package obrolio.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import obrolio.common.config.XMLConfigFile.ConfigMismatchException;

public class XMLConfigFileTest {

	static class TestConfig extends XMLConfigFile {
		TestConfig(String fileInClassPath) throws ConfigMismatchException {
			super(fileInClassPath);
		}
	}

	/**
	 * A relative path, so the loads look for the local copy of test-config.xml in the working
	 * folder.
	 */
	private final Path local = Paths.get("test-config.xml");
	/**
	 * The local file that saving conf/app.xml writes: it keeps only the file name, not the conf
	 * folder.
	 */
	private final Path saved = Paths.get("app.xml");

	@After
	public void deleteLocal() throws Exception {
		// Both deletes run even when a test wrote neither file, since deleteIfExists then does
		// nothing; a leftover file would change what the next test loads.
		Files.deleteIfExists(local);
		Files.deleteIfExists(saved);
	}

	/**
	 * A local file whose first element has a title but no conf.
	 */
	private void writeLocal(int version, String name) throws Exception {
		String xml = "<config version=\"" + version + "\"><note title=\"Note\">n</note><name conf=\"text\">" + name
				+ "</name></config>";
		Files.write(local, xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadReadsTemplateThenLocalFileOfSameVersion() throws Exception {
		// With no local file, the values come from the template in the class path.
		TestConfig config = new TestConfig("test-config.xml");
		assertFalse(config.exists());
		assertEquals("first", config.getNodeValue("/config/name"));

		writeLocal(2, "local");
		config = new TestConfig("test-config.xml");
		assertTrue(config.exists());
		assertEquals("local", config.getNodeValue("/config/name"));
		// The local file has no paths element, so reads under /config/paths give null: the local
		// file replaces the template rather than merging with it.
		assertNull(config.getNodeValue("/config/paths/data"));
	}

	@Test
	public void loadRefusesLocalFileOfAnotherVersion() throws Exception {
		// The template is version 2, so a local version on either side of it is refused with the
		// message checked below.
		for (int version : new int[] { 1, 3 }) {
			writeLocal(version, "local");
			try {
				new TestConfig("test-config.xml");
				fail("no ConfigMismatchException for version " + version);
			} catch (ConfigMismatchException ex) {
				assertEquals("Local version " + version + " but needs to be 2", ex.toString());
			}
		}
	}

	@Test
	public void readGivesValuesPathsAndItems() throws Exception {
		TestConfig config = new TestConfig("test-config.xml");
		// getNodeValue returns the stored text as is; only getAsPath normalizes it, turning
		// data/../data into the absolute data folder of the working directory.
		assertEquals("data/../data", config.getNodeValue("/config/paths/data"));
		assertNull(config.getNodeValue("/config/missing"));
		assertEquals(Paths.get("data").toAbsolutePath().normalize(), config.getAsPath("/config/paths/data"));
		// An empty node and a missing node both give null as a path.
		assertNull(config.getAsPath("/config/paths/empty"));
		assertNull(config.getAsPath("/config/missing"));

		// The test expects three items in document order, the first a DirItem with its default,
		// title and major flag.
		Item[] items = config.getItems();
		assertEquals(3, items.length);
		assertTrue(items[0] instanceof DirItem);
		assertEquals("/config/paths/data", items[0].path);
		assertEquals("data", items[0].defaultValue);
		assertEquals("Data folder", items[0].title);
		assertTrue(items[0].major);
		assertFalse(items[1] instanceof DirItem);
		assertEquals("/config/paths/empty", items[1].path);
		assertFalse(items[1].major);
		assertEquals("/config/name", items[2].path);
		assertEquals("Name", items[2].title);
	}

	@Test
	public void saveWritesTheLocalFileThatTheNextLoadReads() throws Exception {
		// conf/app.xml has no local copy yet, so this starts from the template; values set through
		// setNodeValue and through an item must both reach the file.
		TestConfig config = new TestConfig("conf/app.xml");
		assertFalse(config.exists());
		config.setNodeValue("/config/name", "changed");
		// Item 1 of this template is the one at /config/folder, as the read after reloading shows.
		config.getItems()[1].setValue("out");
		config.writeToFile();
		assertTrue(config.exists());
		assertTrue(Files.exists(saved));

		// A new instance reads the local app.xml rather than the template, so the changed values
		// come back.
		config = new TestConfig("conf/app.xml");
		assertEquals("changed", config.getNodeValue("/config/name"));
		assertEquals("out", config.getNodeValue("/config/folder"));
	}
}
