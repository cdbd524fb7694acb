/*
 * Runs QMTestConductorAdapter's main in a child JVM whose working folder is the test's temporary
 * folder. The adapter is judged by what it leaves behind: the registration file the server writes
 * under data/adapters, the saved Config2.ini, the exit code, and the console text in out.txt. One
 * test covers a first start from command-line arguments. Another covers start-up mistakes that end
 * with exit code 1. The last restarts from the saved Config2.ini, including the guard against a
 * second adapter with the same id.
 */
package com.ibm.rqm.adapter.testconductor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: the adapter started, and started again with its saved config file, in a child
 * JVM against the QM server stand-in.
 */
class QMTestConductorAdapterTest extends QMTestSupport {

	private static final String MAIN = QMTestConductorAdapter.class.getName();

	/**
	 * Config2.ini is read with loadFromXML, so the file the adapter saves is in the XML properties
	 * format, even where the test first wrote plain key=value lines.
	 */
	private static Properties config(Path file) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file.toFile())) {
			props.loadFromXML(in);
		}
		return props;
	}

	/** Waits until the adapter with the given id has polled, and returns its registration. */
	private Properties awaitPoll(String adapterId) throws Exception {
		Path adapter = data.resolve("adapters").resolve(adapterId + ".properties");
		// A registration file alone is not enough: the wait ends only once lastHeartBeat is
		// present, which happens after the adapter has polled. A half-written file counts as not
		// yet met.
		await(() -> Files.exists(adapter) && awaitProperties(adapter, 1).containsKey("lastHeartBeat"), 20);
		return awaitProperties(adapter, 1);
	}

	@Test
	void startLogsInRegistersSavesAndPolls() throws Exception {
		Process adapter = start(MAIN, "-repository", repository, "-user", "tester", "-password", "secret", "-adapter", "a1",
				"-projectArea", "Sample Project", "-sleepTime", "1");
		try {
			Properties registration = awaitPoll("a1");
			assertEquals("Rhapsody TestConductor Adapter", registration.getProperty("name"));
			// The full project area name given on the command line is stored as its alias Sample,
			// both in the registration and in the saved file.
			assertEquals("Sample", registration.getProperty("projectArea"));
			Properties saved = config(dir.resolve("Config2.ini"));
			// The password is not saved as typed; the saved value carries the {AES} prefix.
			assertTrue(saved.getProperty("rqm.password").startsWith("{AES}"));
			assertEquals("Sample", saved.getProperty("rqm.ProjectArea"));
			assertEquals("1", saved.getProperty("rqm.sleepTime"));
		} finally {
			// destroy ends the child JVM, which otherwise keeps polling after the test.
			adapter.destroy();
		}
	}

	@Test
	void startStopsOnMistakes() throws Exception {
		// Without -repository and -password, the start ends with exit code 1 and the 'Invalid
		// arguments' message.
		assertEquals(1, exitCode(start(MAIN, "-user", "tester", "-adapter", "a1")));
		assertTrue(output().contains("Invalid arguments"));

		assertEquals(1, exitCode(start(MAIN, "-repository", repository, "-user", "tester", "-password", "wrong", "-adapter", "a1")));
		assertTrue(output().contains("Login to the repository " + repository + " failed"));

		// An unknown project area ends the start, and the output lists each project area from
		// projects.properties with its name and alias.
		assertEquals(1, exitCode(start(MAIN, "-repository", repository, "-user", "tester", "-password", "secret", "-adapter", "a1",
				"-projectArea", "Nowhere")));
		assertTrue(output().contains("The project area 'Nowhere' is not on the server."));
		assertTrue(output().contains("Project area 'Other Project' with the alias 'Other'"));

		// A -configFile that names a folder stops the start, and no data/adapters folder is
		// created, so the adapter does not register.
		Files.createDirectories(dir.resolve("folder"));
		assertEquals(1, exitCode(start(MAIN, "-repository", repository, "-user", "tester", "-password", "secret", "-adapter", "a1",
				"-projectArea", "Sample", "-configFile", "folder")));
		assertTrue(output().contains("The value passed is a directory"));
		assertTrue(Files.notExists(data.resolve("adapters")));
	}

	@Test
	void reconnectUsesSavedSettingsGuardsAndReregisters() throws Exception {
		// With no arguments, the adapter takes every setting from Config2.ini in its working
		// folder, which start() sets to the test folder.
		Path config = dir.resolve("Config2.ini");
		// This password is Base64 without the {AES} prefix. The adapter decodes it to log in, then
		// rewrites it in the {AES} form.
		String password = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
		Files.writeString(config, "rqm.repository=" + repository + "\nrqm.adapterId=a2\nrqm.user=tester\nrqm.password=" + password
				+ "\nrqm.sleepTime=1\nrqm.ProjectArea=Sample\n");

		// saved plain password: decoded, the unregistered adapter registers and the file is rewritten encrypted
		Process adapter = start(MAIN);
		try {
			awaitPoll("a2");
			assertTrue(config(config).getProperty("rqm.password").startsWith("{AES}"));
		} finally {
			adapter.destroy();
			// waitFor makes sure the first adapter has ended, so that in the next start only its
			// recent heartbeat, not a live process, stands in the way.
			adapter.waitFor();
		}

		// a heartbeat less than 30 s old: another adapter with this id runs
		assertEquals(1, exitCode(start(MAIN)));
		assertTrue(output().contains("Another adapter with the id a2 is still running."));

		// an old heartbeat: the encrypted password is decrypted, and the changed name registers again
		Path registration = data.resolve("adapters").resolve("a2.properties");
		// 31 seconds back puts the heartbeat just beyond the 30-second window, so the next start
		// is allowed.
		long oldHeartBeat = System.currentTimeMillis() - 31000;
		// Only the heartbeat value is replaced; the rest of the registration stays as the server
		// wrote it.
		Files.writeString(registration, Files.readString(registration).replaceAll("lastHeartBeat=\\d+", "lastHeartBeat=" + oldHeartBeat));
		// -adapterName is combined with the saved settings, and the new name has to reach both the
		// server's registration and Config2.ini.
		adapter = start(MAIN, "-adapterName", "Renamed");
		try {
			// the adapter polls only after it registered and saved its settings
			await(() -> Long.parseLong(awaitProperties(registration, 1).getProperty("lastHeartBeat")) > oldHeartBeat, 20);
			assertEquals("Renamed", awaitProperties(registration, 1).getProperty("name"));
			assertEquals("Renamed", config(config).getProperty("rqm.adapterName"));
		} finally {
			adapter.destroy();
		}
	}
}
