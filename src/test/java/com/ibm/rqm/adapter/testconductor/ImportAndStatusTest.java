/*
 * Checks two things the adapter sends to the QMServer started by QMTestSupport: the resource names
 * of an import task, and a status report from CSubmitStatus. Each import takes a fresh
 * NewRequester and drops a task file that the requester then polls. The task is handed to
 * QMTestConductorProcessor, and the test reads back the properties file the server writes under
 * data/results/<task name>.
 */
package com.ibm.rqm.adapter.testconductor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.testconductor.tobechecked.CSubmitStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.abdera.model.Entry;
import org.junit.jupiter.api.Test;

/**
 * Jobs 7 and 10: an import task and a submitted status, sent to the QM server stand-in.
 */
class ImportAndStatusTest extends QMTestSupport {

	/** Hands an import task for the path on to the processor and returns what the server received. */
	private Properties importNames(String name, Path path) throws Exception {
		NewRequester requester = requester();
		Entry entry = task(requester, name, "type='import'", "<qmtask:scriptPath>" + path + "</qmtask:scriptPath>");
		new QMTestConductorProcessor(requester).processImport(entry.getId().toString(), entry);
		// awaitProperties waits up to five seconds for the file. For a path that does not exist,
		// the file still appears but holds no entries.
		return awaitProperties(data.resolve("results").resolve(name).resolve("resources.properties"), 5);
	}

	@Test
	void importSendsTheNamesOfAFileOrOfTheFilesInAFolder() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("scripts"));
		Files.writeString(folder.resolve("a.rpyx"), "");
		Files.writeString(folder.resolve("b.rpyx"), "");
		// The subfolder is not listed, because only files are sent. That makes three entries:
		// folder, resource.0 and resource.1.
		Files.createDirectories(folder.resolve("sub"));

		Properties sent = importNames("folder", folder);
		assertEquals(folder.toString(), sent.getProperty("folder"));
		// The two names are compared as sets, so the check does not depend on the order in which
		// the folder's files are listed.
		assertEquals(new TreeSet<>(java.util.List.of("a.rpyx", "b.rpyx")),
				new TreeSet<>(java.util.List.of(sent.getProperty("resource.0"), sent.getProperty("resource.1"))));
		assertEquals(3, sent.size());

		// For a single file, folder names the file's parent folder and resource.0 names the file
		// itself.
		sent = importNames("file", folder.resolve("a.rpyx"));
		assertEquals("a.rpyx", sent.getProperty("resource.0"));
		assertEquals(folder.toString(), sent.getProperty("folder"));

		assertTrue(importNames("nothing", dir.resolve("missing")).isEmpty());
	}

	@Test
	void submitStatusReportsPercentageStatusAndTime() throws Exception {
		NewRequester requester = requester();
		// The status is posted under repository/tasks/status, so the server logs it in
		// results/status/progress.log.
		new CSubmitStatus(requester, repository + "/tasks/status").submitStatus(42, "Half done");
		String progress = Files.readString(data.resolve("results/status/progress.log"));
		// The pattern fixes the progress, the Status text, the response code and their order, and
		// it accepts any Time value that contains no comma.
		assertTrue(progress.matches("\\{progress=42, property.Status=Half done, property.Time=[^,]+, responseCode=200\\}\\s*"), progress);
		// A plain status report carries no Resource URN property.
		assertNull(awaitProperties(data.resolve("results/status/progress.log"), 1).getProperty("property.Resource URN"));
	}
}
