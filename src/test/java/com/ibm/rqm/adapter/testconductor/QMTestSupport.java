package com.ibm.rqm.adapter.testconductor;

import static org.junit.jupiter.api.Assertions.fail;

import com.btces.rhapsody.pluginapi.RhapsodyInstanceHandler;
import com.ibm.rqm.adapter.library.data.AdapterInformation;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.ServerInformation;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.abdera.model.Entry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import qmserver.QMServer;

/**
 * Starts the QM server stand-in on a free port with one user and one project area, and gives
 * the tests tasks, the adapter's requester, a model and the adapter started in a child JVM.
 */
public abstract class QMTestSupport {

	/** The sample model: one passing context, one failing. */
	static final String MODEL = "TestPackage TPkg\n" + "TestContext TPkg.TCon_ok\n" + "TestCase TPkg.TCon_ok.tc_1\n"
			+ "TestCase TPkg.TCon_ok.tc_2\n" + "TestContext TPkg.TCon_bad\n" + "TestCase TPkg.TCon_bad.tc_3 failed\n"
			+ "TestCase TPkg.TCon_bad.tc_4 aborted\n" + "TestSet TPkg.TS_all\n" + "Class TPkg.Helper\n";

	@TempDir
	Path dir;
	Path data;
	String repository;
	private HttpServer server;

	@BeforeEach
	void startServer() throws IOException {
		data = Files.createDirectories(dir.resolve("data"));
		Files.writeString(data.resolve("users.properties"), "tester=secret\n");
		Files.writeString(data.resolve("projects.properties"), "Sample=Sample Project\nOther=Other Project\n");
		server = QMServer.start(0, data);
		repository = "http://localhost:" + server.getAddress().getPort() + "/qm";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		RhapsodyInstanceHandler.instance().closeRhapsodyInstance(true);
	}

	/** Writes the sample model and returns its path. */
	Path model() throws IOException {
		return Files.writeString(dir.resolve("IntegrationTest.rpyx"), MODEL);
	}

	NewRequester requester() {
		ServerInformation info = new ServerInformation(repository);
		info.setLogin("tester");
		info.setPassword("secret");
		info.setProjectAreaAlias("Sample");
		return new NewRequester(info, new AdapterInformation("test-adapter", "Test", "test"));
	}

	/** Drops a task file into the server and takes it as the adapter's poll does. */
	Entry task(NewRequester requester, String name, String attributes, String body) throws Exception {
		Files.createDirectories(data.resolve("tasks"));
		Files.writeString(data.resolve("tasks").resolve(name + ".xml"), "<entry xmlns='http://www.w3.org/2005/Atom' " + attributes
				+ " xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:qm='http://jazz.net/xmlns/alm/qm/v0.1/'"
				+ " xmlns:qmtask='http://jazz.net/xmlns/alm/qm/qmadapter/task/v0.1'><title>" + name + "</title>" + body + "</entry>");
		return requester.getTasks(false).get(0);
	}

	/** Waits up to the given seconds for the condition; one that throws, as on a file half written, is not met yet. */
	static void await(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not met yet
			}
			Thread.sleep(100);
		}
	}

	/** Waits up to the given seconds for a file the server writes, and reads it as properties. */
	static Properties awaitProperties(Path file, int seconds) throws Exception {
		await(() -> Files.exists(file), seconds);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file.toFile())) {
			props.load(in);
		}
		return props;
	}

	/** Starts a main class in a child JVM on the test class path, in the test's folder. */
	Process start(String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	/** Waits for the child JVM to end and returns its exit code. */
	int exitCode(Process process) throws InterruptedException {
		if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("the process did not end");
		}
		return process.exitValue();
	}

	String output() throws IOException {
		return Files.readString(dir.resolve("out.txt"));
	}

	File file(String name) {
		return dir.resolve(name).toFile();
	}
}
