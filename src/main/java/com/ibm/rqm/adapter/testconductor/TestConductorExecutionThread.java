/*
 * Runs one adapter task on its own thread. It reads the task's command, paths and arguments from
 * the task element, and can download the resource into a fresh temp directory and mark it
 * executable. It then hands the command to a TestConductorAdapter, whose CommandLineLogResult
 * collects the status, times and attachments. Progress goes to the server through LogProgress, and
 * the result is posted with requester.createResult. The run holds the requester's monitor, so two
 * threads given the same requester run one after the other, and the processor stays flagged busy
 * until the outer finally clears it.
 */
package com.ibm.rqm.adapter.testconductor;

import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.abdera.model.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestConductorExecutionThread extends Thread  {
	private static Logger theLogger = LoggerFactory.getLogger(TestConductorExecutionThread.class);
	
	private TestConductorAdapter toolAdapter;
	private CommandLineLogResult logResult;
	private String url;
	private NewRequester requester;
	private Element element; 
	private QMTestConductorProcessor processor;
	private String taskId = "";
	/**
	 * Marker in the resource link; the text after it is shown in progress messages and is
	 * URL-encoded before the download.
	 */
	private final String RESOURCE_URN = "resourceURN=";
	private final String INVALID_RESOURCE_PATH_ERROR = "Invalid or Incorrect Resource Path";

	public TestConductorExecutionThread(String url, Element element, NewRequester requester, QMTestConductorProcessor processor) {
		this.url = url;
		this.element = element;
		this.requester = requester;
		this.processor = processor;
		
		// Read once at construction, so getTaskId answers before, during and after the run.
		taskId = requester.getValue("dc:identifier", element);
	}

	@Override
	public void run() {
		// Busy is set inside the lock and cleared in the finally below, so every exit path,
		// including the early returns, resets it.
		synchronized (requester) {
			try {
				processor.setBusy(true);
				toolAdapter = new TestConductorAdapter();
				logResult = new CommandLineLogResult();
				toolAdapter.setLogResult(logResult);

			    String command = null;
			    String relativepath = null;
			    String fullpath = null;
			    
				File tempFile = null;
				File parentDirectory = null;

				boolean success = true;

				File junitReportFile = null;
				File junitScreenshotDir = null;
				
				LogProgress progress = new LogProgress(this.url, this.requester);
				toolAdapter.setLogProgress(progress);
				boolean executionMonitor = false;

				// A non-empty execution-properties preference means an execution monitor reports
				// intermediate progress, so the fixed 15/20/50 and 99 steps below are skipped.
				String monitorProperties = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.executionproperties", "");
				
				if (monitorProperties != null && !monitorProperties.equals("")) {
					executionMonitor = true;
				}
				
				try {
					progress.logProgress(0, "Starting ...", null);
					String args = requester.getValue("qmtask:arguments", element);
					String manage = requester.getValue("qmtask:managedbyadapter", element);

					command = requester.getValue("qmtask:command", element);
					fullpath = requester.getValue("qmtask:fullpath", element);
					relativepath = requester.getValue("qmtask:relativepath", element);
					
					// The literal text "null" counts as absent, just like null or empty, so the
					// fallbacks below treat all three alike.
					if (command == null || "".equals(command) || "null".equals(command)) {
						command = null;
					}
					if (fullpath == null || "".equals(fullpath) || "null".equals(fullpath)) {
						fullpath = null;
					}
					if (relativepath == null || "".equals(relativepath) || "null".equals(relativepath)) {
						relativepath = null;
					}
					
					// When the adapter does not manage the file, it is fetched from the server. In
					// every other case, a missing command falls back to fullpath.
					if (manage != null
						&& "false".equals(manage)) {
						// try to download it

						String tempName = command;
						if (tempName == null) {
							tempName = relativepath;
						}
						if (tempName == null) {
							tempName = fullpath;
						}
						String[] parts = null;
						if (tempName != null) {
							// The file name is the last segment after any backslash, slash or
							// colon: C:\tests\run.sh splits into C, "", tests, run.sh and gives
							// run.sh. A name such as "/" splits into no parts and takes the error
							// branch.
							parts = tempName.split("[\\\\/:]");
						}
						if (parts == null|| parts.length == 0) {
							
							theLogger.error(INVALID_RESOURCE_PATH_ERROR);
							progress.logProgress(5,"Unable to get file Path."+INVALID_RESOURCE_PATH_ERROR, null);
							toolAdapter.setErrorMessage(INVALID_RESOURCE_PATH_ERROR);
							logResult.setStatus(ResultStateEnum.ERROR);
							logResult.setStartTime(System
									.currentTimeMillis());
							logResult.setEndTime(System
									.currentTimeMillis());
							// The error is posted as a result with equal start and end times; the
							// outer finally still clears busy after this return.
							requester.createResult(null,element, logResult);
							progress.logProgress(100, 500);
							return;
						}
						tempName = parts[parts.length - 1];

						String resourceUrl = requester.getLinkHref("qm:resource", element);
						if (resourceUrl != null) {
							String[] urlParts = resourceUrl.split("=");
							
							// A link ending in "=" with nothing after it splits into one part,
							// because split drops trailing empty strings, so the command is
							// appended as the value.
							if (urlParts.length == 1 && resourceUrl.endsWith("=") && command != null) {
								resourceUrl = resourceUrl.concat(command);
							}
							
						} else {
							throw new Exception(INVALID_RESOURCE_PATH_ERROR);
						}
						FileOutputStream os = null;
						// Cleared so that command only holds the downloaded file's path once the
						// download has succeeded.
						command = null;
						
												
						int indexOfUrn = resourceUrl.indexOf(RESOURCE_URN);
						String resource = resourceUrl;
						// The value after resourceURN= is used when it is non-empty; otherwise the
						// whole link is shown.
						if (indexOfUrn > -1 && resourceUrl.length() > indexOfUrn+RESOURCE_URN.length()) {
							
							resource = resourceUrl.substring(indexOfUrn+RESOURCE_URN.length());	
							
						}
						progress.logProgress(5,"Downloading resource ...",resource);
						
						try {
							
							// A new directory of its own in the temp folder, never one that exists already
							parentDirectory = Files.createTempDirectory(Long.toString(System.currentTimeMillis())).toFile();
							parentDirectory.deleteOnExit();
							tempFile = new File(parentDirectory, tempName);

						
							os = new FileOutputStream(tempFile);
							StringBuffer sb = new StringBuffer(resourceUrl);
							if (indexOfUrn > -1) {
								// Keeps the link up to and including resourceURN= and URL-encodes
								// the rest in UTF-8, so a/b c is sent as a%2Fb+c.
								sb.setLength(indexOfUrn+RESOURCE_URN.length());
								sb.append(URLEncoder.encode(resourceUrl.substring(indexOfUrn+RESOURCE_URN.length()), "UTF-8"));
							}
							Map<String, Object> response = requester.downloadResource(sb.toString(), os,-1);
							String responseCode = response.get("rqm_responseCode").toString();
							// Any code other than 200 logs every response entry, stores them all
							// as the adapter's error message and throws into the catch below.
							if (Integer.decode(responseCode).intValue() != 200) {
								String downloadErr ="";
								success = false;
								Set<String> keySet = response.keySet();
								theLogger.error("Shared resource download failed from URL " + sb.toString() + " - HTTP response set follows:");
								downloadErr = " Shared resource download failed from URL " + resourceUrl + " - HTTP response set follows:";
								progress.logProgress(10, "Download Failed.", null);
								for (String s : keySet) {
									theLogger.error( s + ": " + response.get(s));
									downloadErr = downloadErr .concat( s + ": " + response.get(s));
								}
								toolAdapter.setErrorMessage(downloadErr);
								throw new Exception( downloadErr);
								
							} 
							progress.logProgress(10, "Downloading Successful.",resource);
								command = tempFile.getAbsolutePath();
							
						} catch (Exception e) {
							// Every download failure, including the non-200 case, ends in this
							// return, but the finally block runs first and posts the ERROR result.
							success = false;
							StringBuffer message = new StringBuffer("Failed to create temporary file for the command: ");
							message.append(e.getMessage());

							theLogger.error(message.toString(), e);
							progress.logProgress(10, "Download Failed.", null);
							return;
						} finally {
							if (os != null) {
								try {
									os.flush();
									os.close();
								} catch (IOException e) {
									success = false;
								}
							}
							// On failure the partial file and its directory are removed and an
							// ERROR result is posted, so the caller of run sees a result even
							// though execution never starts.
							if (success == false) {
								if (tempFile != null) {
									tempFile.delete();
									parentDirectory.delete();
								}
								logResult.setStatus(ResultStateEnum.ERROR);
								logResult.setStartTime(System.currentTimeMillis());
								logResult.setEndTime(System.currentTimeMillis());
								requester.createResult(null,element, logResult);
								progress.logProgress(100, 500);
							}

						}
						if (!success) {
							return;
						}
						// The file is made executable only where / is the separator. If that
						// fails, the test still runs, but success is false, so the final message
						// reports errors.
						if ('/' == File.separatorChar) {
							try {
								Runtime.getRuntime().exec(new String[]{ "chmod", "+x", command }).waitFor();
							} catch (Exception e) {
								success = false;
								theLogger.warn("Failed to change file attributes: " + e.getMessage());
								progress.logProgress(100, "Downloaded File does not have Execute permission.", null);
							}
						}
					} else {
						if (command == null)
							command = fullpath;
					}

					if (!executionMonitor) {
						progress.logProgress(15, 200);
						progress.logProgress(20, 200);
						progress.logProgress(50, 200);
					}

					logResult.setStatus(ResultStateEnum.INPROGRESS);
					logResult.setStartTime(System.currentTimeMillis());

					// The command and its arguments go in as a two-element array along with the
					// task's execution variables. The end time is taken once this call returns.
					toolAdapter.runTest(new String[]{ command, args }, requester.getExecutionVariables(element), false);
					toolAdapter.setStatus(TestConductorAdapter.STATUS_EXECUTION_DONE);
					
					logResult.setEndTime(System.currentTimeMillis());
					
				    

					try {

						List<File> listAttachmentFiles = toolAdapter.getAttachmentFiles(); 
						Iterator<File> it =  listAttachmentFiles.iterator();
						while (it.hasNext()) {
							File file = it.next();
							// Only files with non-empty content are attached, and the extension
							// picks the MIME type, with text/plain as the default. An IOException
							// from getCanonicalFile stops attaching the remaining files but does
							// not fail the run.
							if (file != null && file.getCanonicalFile().length() != 0) {
								String s = file.getName();
								s = s.toLowerCase();
								if (s.endsWith(".htm") || s.endsWith(".html")) {
									logResult.addAttachment(file, "text/html");

								} else if (s.endsWith(".txt") ||  s.endsWith(".log") ) {
									logResult.addAttachment(file, "text/plain");
								} else if (s.endsWith(".zip")) {
									logResult.addAttachment(file, "application/zip");
								} else {
									logResult.addAttachment(file, "text/plain");
									
								}
							}
						}
					} catch (IOException e) {
							theLogger.error("An exception occurred: ", e);
							
					}

					if (!executionMonitor) {
						progress.logProgress(99, null, null);
						
					}
				} catch (Exception e) {
					// A failure in setup, download or execution marks the result ERROR but still
					// falls through, so the result is posted below.
					success = false;
					logResult.setStatus(ResultStateEnum.ERROR);
					theLogger.error("An exception occurred: ", e);
					
				}

				try {
					Properties execVars = null;
					// Variables changed by the test come back in a properties file. It is loaded,
					// deleted and passed along with the final 100% progress. If it cannot be read,
					// execVars stays null and only the log records why.
					File execVarsFile = toolAdapter.getExecVariablesFile();
					if (execVarsFile != null) {
						try (InputStream varsIn = new FileInputStream(execVarsFile)) {
							execVars = new Properties();
							execVars.load(varsIn);
							
							Files.delete(execVarsFile.toPath());
						} catch (FileNotFoundException fnfe) {
							execVars = null;
							theLogger.error("Failed to find execution variables file {}.  " +
									"Unable to pass on any modified variable values.", execVarsFile.getPath());
						} catch (IOException ioe) {
							execVars = null;
							theLogger.error("Errors encountered trying to load execution variables after execution of task.  " +
									"Unable to pass on any modified variable values. {}", ioe);
						}
					}
					
					requester.createResult(null, element, logResult);
					String message = (success) ? "Done !" : "Done with error(s) !";
					progress.logProgress(100, message, null, execVars);
				} catch (AdapterException e) {
					theLogger.error("Failed to log an execution complete with the server: {}", e);
				}
				// The directory is deleted only after the downloaded file is confirmed gone.
				if (tempFile != null && tempFile.exists()) {
					try {

						Files.delete(tempFile.toPath());
						if (tempFile != null && !tempFile.exists() && parentDirectory != null && parentDirectory.exists()){
							Files.delete(parentDirectory.toPath());
						}
					} catch (IOException e) {
						
						theLogger.error("An error occurred while cleaning tmp files", e);
					}
				}
			}
			catch (ExecutionStoppedException e) {
				theLogger.error("Excecution cancelled under UI: {}" , e);
			}
			finally {
				// Dropping the adapter here means getCommandLineAdapter returns null both before
				// and after a run.
				processor.setBusy(false);
				logResult = null;
				toolAdapter = null;
			}
		}
	}

	public TestConductorAdapter getCommandLineAdapter() {
		return toolAdapter;
	}

	public String getTaskId() {
		return taskId;
	}
	
	/**
	 * Returns ./bin when the dev-environment property is set. Otherwise it returns the first
	 * listed entry in the working directory whose name starts with the commandline adapter prefix,
	 * or null after logging an error.
	 */
	private String cmdlineAdapterClasspathEntry() {
		if (System.getProperty("com.ibm.rqm.isDevEnv") != null) {
			return "./bin";
		}
		
		File[] fileList = new File(".").listFiles();
		if (fileList != null) {
			for (File f : fileList) {
				if (f.getName().startsWith("com.ibm.rqm.adapter.commandline")) {
					return f.getName();
				}
			}
		}
		
		theLogger.error("Failed to find com.ibm.rqm.adapter.commandline jar file");
		return null;
	}
	
	/**
	 * Rebuilds the path list, adding the absolute paths of the .jar files found directly inside
	 * each directory entry right after that entry. For example, lib:x.jar, with lib holding a.jar,
	 * gives lib:/abs/lib/a.jar:x.jar.
	 */
	private String includeJarFiles(String cp) {
		StringBuffer sb = new StringBuffer();
		boolean needSeperator = false;
		
		for (String item : cp.split(File.pathSeparator) ) {
			
			if (needSeperator) { 
				sb.append(File.pathSeparator); 
			}

			sb.append(item);
			needSeperator = true;
			
			File fileItem = new File(item);
			if (fileItem.isDirectory()) {
				for (File f : fileItem.listFiles()) {
					if (f.getName().endsWith(".jar")) {
						sb.append(File.pathSeparator);
						sb.append(f.getAbsolutePath());
					}
				}
			}
		}
		
		return sb.toString();
	}
}
