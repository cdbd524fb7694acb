/*
 * Receives execution, import and cancel requests through the AbstractProcessor hooks and acts on
 * each one. An execution request starts a TestConductorExecutionThread and keeps it in
 * tcExeThread. A later CANCEL instruction whose taskId equals that thread's task id tells the
 * thread's command line adapter to stop. Only the latest thread is kept, so a cancel for an
 * earlier task matches nothing. An import request uploads the file named by qmtask:scriptPath, or
 * the regular files directly inside that folder, and uploads an empty list when the path does not
 * exist.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.AbstractProcessor;
import com.ibm.rqm.adapter.library.data.AdapterConstants;
import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.ILogResult;
import com.ibm.rqm.adapter.library.data.NewRequester;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.abdera.model.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QMTestConductorProcessor extends AbstractProcessor implements
		AdapterConstants {

	private static Logger theLogger = LoggerFactory
			.getLogger(QMTestConductorProcessor.class);
	@SuppressWarnings("unused")
	private ILogResult logResult = null;

	private TestConductorExecutionThread tcExeThread;

	public QMTestConductorProcessor(NewRequester requester) {
		super(requester);
	}

	protected void processInstruction(Element instruction) {
		String type = instruction.getAttributeValue("type");
		String task = instruction.getAttributeValue("taskId");
		if (type.equalsIgnoreCase("CANCEL")) {
			if(tcExeThread != null){
				// The task id check keeps a cancel meant for another task from stopping the
				// running one.
				if(((tcExeThread.getTaskId()).equals(task)))
				tcExeThread.getCommandLineAdapter().stopExecution();
			}
		}
	}

	protected void processExecution(String url, Element element) {
		// Each execution replaces the stored thread, so cancels can only reach the most recent
		// one.
		tcExeThread = new TestConductorExecutionThread(url, element, requester, this);
		tcExeThread.start();
	}

	/**
	 * Process the import request.
	 */
	protected void processImport(String url, Element element) {
		String location = requester.getValue("qmtask:scriptPath", element);
		// Test the file name
		File folder = new File(location);
		if (folder.exists()) {
			// upload resources
			if (folder.isFile()) {
				try {
					// A single file is uploaded by its bare name, with its parent directory as the
					// base path the name is resolved against.
					requester.uploadResources(url,
							new String[] { folder.getName() }, folder
									.getParentFile().getPath());
				} catch (AdapterException e) {
					theLogger.error("Could not upload the file: {}",
							e.getMessage(), e);
				}
			} else {
				// Only regular files pass the filter, so subdirectories and their contents are not
				// uploaded; there is no recursion.
				File[] files = folder.listFiles(new FileFilter() {

					public boolean accept(File pathname) {
						if (pathname.isFile())
							return true;
						return false;
					}
				});

				List<String> resources = new ArrayList<String>(files.length);
				for (int i = 0; i < files.length; i++) {
					resources.add(files[i].getName());
				}

				try {
					requester.uploadResources(url, resources
							.toArray(new String[0]), folder.getPath());
				} catch (AdapterException e) {
					theLogger.error("Could not upload resources: ", e);
				}
			}
		} else {
			// A missing path still produces an upload call, with no names and a null base path.
			try {
				// upload an empty array
				requester.uploadResources(url, new String[0], null);
			} catch (AdapterException e) {
				theLogger.error("Could not upload empty array: ", e);
			}
		}
	}

	/*
	 * (non-javadoc)
	 * 
	 * @see
	 * com.ibm.rqm.adapter.library.data.AbstractProcessor#setBusy(boolean)
	 */
	@Override
	public synchronized void setBusy(boolean busy) {
		super.setBusy(busy);
	}

}
