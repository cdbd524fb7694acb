/*
 * Runs one Rhapsody TestConductor test and fills the shared logResult with its status, notes,
 * custom properties, execution variables and a single reporting log event, and collects the output
 * files to attach. runTest checks the executable against an optional allow list and creates a
 * temporary custom properties file. It then starts a TrackProgress daemon that polls an optional
 * progress properties file, runs a RhapsodyTestExecuter with a timed join, and maps its verdict.
 * setLogResult and setLogProgress must be called first, because runTest uses both without null
 * checks. setStatus enforces the stop rules, so once stopExecution is called, the next status
 * change inside runTest throws and ends the run as ERROR.
 */
package com.ibm.rqm.adapter.testconductor;

import com.btces.rhapsody.pluginapi.TTestResultVerdict;
import com.ibm.rqm.adapter.library.connector.AbstractTestToolAdapter;
import com.ibm.rqm.adapter.library.data.AbstractLogEvent;
import com.ibm.rqm.adapter.library.data.CustomProperty;
import com.ibm.rqm.adapter.library.data.ElementTypeEnum;
import com.ibm.rqm.adapter.library.data.ILogEvent;
import com.ibm.rqm.adapter.library.data.ILogResult;
import com.ibm.rqm.adapter.library.data.ResultStateEnum;
import com.ibm.rqm.adapter.testconductor.testexecution.RhapsodyTestExecuter;
import com.ibm.rqm.adapter.testconductor.testexecution.TestExecutionLogAppender;
import com.ibm.rqm.integration.client.clientlib.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class TestConductorAdapter extends AbstractTestToolAdapter
{
	private static Logger theLogger = LogManager.getLogger(TestConductorAdapter.class);
	/**
	 * Rebuilt on every runTest; it holds the executer's output files and the per-run execution log
	 * in the order they were added.
	 */
	private List<File> itsAttachmentFiles = null;
	private File execVariablesFile = null;
	private File custPropertiesFile = null;
	/**
	 * Written by the monitor thread and read through getExecPropertiesFile, which waits on
	 * execPropertiesAreSet.
	 */
	private File execPropertiesFile = null;
	
	private String errorMessage = "";
	
	private Process process = null;
	private TrackProgress trackProgress = null;
	private LogProgress logProgress = null;


	/**
	 * Status codes kept in status; setStatus treats STATUS_EXECUTION_DONE and STATUS_STOPPED
	 * specially.
	 */
	public static final int STATUS_NOTSTARTED = 0;
	public static final int STATUS_INITIALIZED = 1;
	public static final int STATUS_EXECUTING = 2;
	public static final int STATUS_EXECUTION_DONE = 3;
	public static final int STATUS_DONE = 4;
	public static final int STATUS_STOPPED = 5;
	
	int status = STATUS_NOTSTARTED;
	
	
	private static final String CREATE_EXEC_PROPERTIES = "CREATE";
	/**
	 * Released by the first setExecPropertiesFile call, so readers block until the monitor thread
	 * has decided which progress file, if any, it uses.
	 */
	private final CountDownLatch execPropertiesAreSet = new CountDownLatch(1);

    /**
     * Static fields initialise in textual order, so winOS is set before initAllowedExecutablesSet
     * reads it when building commands.
     */
    private static boolean winOS = isWinOs();
    //If this set is instantiated then it will be used otherwise
    //it will be empty (null)

    private static final Set<String> commands = initAllowedExecutablesSet();

	/**
	 * One appender is shared by every instance, so each run's execution log is started and stopped
	 * on this same object.
	 */
	private static TestExecutionLogAppender itsTestExecutionLogAppender = null;

	private static final String TESTEXECUTIONLOGFILENAME = "TestExecution";
	private static final String TESTEXECUTIONLOGFILENAME_SFX = ".log";
	private static final String TESTEXECUTIONLOGAPPENDERNAME = "TestExecutionLogAppender"; 

	static {
		// Registers the appender on the logging configuration and on the root logger, so log
		// events from every logger reach the current test execution log.
		LoggerContext loggercontext = (LoggerContext) LogManager.getContext(false);
		

		// The pattern writes the level padded to five characters, the date and the message, one
		// event per line.
		itsTestExecutionLogAppender = TestExecutionLogAppender.createAppender(TESTEXECUTIONLOGAPPENDERNAME,
				PatternLayout.newBuilder().withPattern("%-5p %d - %m%n").build(), null, null);
		

		itsTestExecutionLogAppender.start();
		loggercontext.getConfiguration().addAppender(itsTestExecutionLogAppender);
		loggercontext.getRootLogger().addAppender(loggercontext.getConfiguration().getAppender(itsTestExecutionLogAppender.getName()));
		// updateLoggers makes existing loggers pick up the new root appender.
		loggercontext.updateLoggers();
		

	}





	
	public List<File> getAttachmentFiles ()
	{
		return itsAttachmentFiles;
	}

	public String[] getResources(String path) {
		return null;
	}
	
	
	
	public void setErrorMessage(String mesg)
	{
		errorMessage = mesg;
	}

	public String getErrorMessage () 
	{
		return errorMessage;
	}
	

	/**
	 * Appends the given key and value to the custom properties file.
	 */
	public boolean addCustomProperty(String sKey, String sValue) 
	{
		// Both key and value must be non-null; otherwise nothing is written and the result is
		// false.
		if (	sKey  != null    &&
				sValue!= null ) 
		{
			File fileCustProperties = this.getCustPropertiesFile();
			// Null until runTest has created the temporary file for this run.
			if (fileCustProperties == null)
			{
				return false;
			}
			else
			{
				// The file is opened in append mode, so each call adds one line after the earlier
				// entries.
				try (	BufferedWriter out = new BufferedWriter(new FileWriter(fileCustProperties, true)) 	)
				{
					// Spaces in the key are escaped so that Properties.load in getCustomProperties
					// reads the whole key; for example "Rhapsody Build No" is written as
					// "Rhapsody\ Build\ No=value". The value is written as given.
					out.append(sKey.replace(" ", "\\ ") + "=" + sValue);
					out.newLine();
				}
				catch (IOException e3)
				{
					//nothing we can do. Entry was not added
					return false;
				}	

				return true;
			}
		}
		return false;
	}



    public void runTest( String[] args )
    {
        // Passes runningJUnit as false, so the executable allow-list check applies.
        runTest( args, null, false );
    }
	
    public void runTest( String[] args, Properties executionVariables, boolean runningJUnit )
    {
    	setStatus(STATUS_NOTSTARTED);
        theLogger.info("Starting test...");
        
    	try {

    			// Only the file name of args[0] is checked; for example a first argument of
    			// C:\tools\tc.exe is checked as tc.exe. An empty args array throws here, and the
    			// outer catch records it as ERROR.
    			if (!runningJUnit) {
    				// Running command line adapter; 
    				// validate the command against allowed_executables property
    				// to get the most basic enforcement going if required
    				//
    				String exe = new File(args[0]).getName();
    				validateExe(exe);
    			}
            

            List<AbstractLogEvent> logEvents = new ArrayList<AbstractLogEvent>();
            
            trackProgress = new TrackProgress();
            
            AbstractLogEvent event = new CLALogEvent();
            
            setStatus(STATUS_INITIALIZED);
    		// Starts as ERROR, so any failure before a verdict is mapped is reported as ERROR.
    		ResultStateEnum result = ResultStateEnum.ERROR;
            // Start preparation for attachment files and properties (tracing and error handling)
      		itsAttachmentFiles = new LinkedList<>();
    		itsAttachmentFiles.clear();
            setCustPropertiesFile( File.createTempFile(	"QMAdapter", ".props"));
            File fileCustProperties = this.getCustPropertiesFile();
            if(fileCustProperties == null){
                String sMessage = "Custom properties file could not be accessed.";
                theLogger.error(sMessage);
                ((CommandLineLogResult)logResult).setNotes(sMessage);
            }            
            //and add information that should go there immediately:
            addCustomProperty("OS", System.getProperty("os.name"));
            // End preparation for attachment files (tracing and error handling)
            



            try 
            {
                trackProgress.start();
                event.starttime = System.currentTimeMillis();

                // logProgress must already be set through setLogProgress.
                logProgress.logProgress(10, "Starting test...", null);

                // Start the Test Execution Log
        		Path path = Files.createTempFile(TESTEXECUTIONLOGFILENAME, TESTEXECUTIONLOGFILENAME_SFX);
    			itsTestExecutionLogAppender.startTestExecutionLog(path);

        		RhapsodyTestExecuter testexecuter = new RhapsodyTestExecuter(logProgress, logResult, executionVariables, args);

        		
        		// Progress reported by the executer falls between 20 and 90, which fits between
        		// the 10 and 95 steps logged here.
        		testexecuter.setProgressPercentageRange(20, 90);
        		
        		setStatus(STATUS_EXECUTING);
        		// The timeout option defaults to 0. Thread.join treats 0 as no limit, so the wait
        		// is unbounded unless a timeout is given; a value of 300 waits up to 300000 ms.
        		Integer nTimeout = testexecuter.getOptionParser().getOption_TIMEOUT(0);
        		testexecuter.join(nTimeout.intValue() * 1000L);
        		// A thread still alive after the join means the timeout elapsed before the test
        		// finished.
        		if (testexecuter.isAlive()) {
        			//We hit the timeout
        			
                    String sMessage = "Test was not finished when a user specified timeout (" + nTimeout + " seconds) was triggered.";
                    theLogger.error(sMessage);
                    testexecuter.interrupt();
                    ((CommandLineLogResult)logResult).setNotes(sMessage);
                    result = ResultStateEnum.ERROR;
        		} else {
        			TTestResultVerdict verdict = testexecuter.getVerdict();
        			result = convert(verdict);
        		}
        		// After this call, setStatus ignores every change, including a later
        		// stopExecution.
        		setStatus(STATUS_EXECUTION_DONE);
        		
        		logProgress.logProgress(95, "Examining results...", null);
                
                 
                // Written to the properties file before getCustomProperties reads and deletes it
                // below.
                this.addCustomProperty("Rhapsody Build No", testexecuter.getRhapsodyBuildNo());
                
     			// The log is stopped before it is attached, so the attached file holds the whole
     			// run.
     			itsTestExecutionLogAppender.stopTestExecutionLog();

                // addToAttachedFiles skips null results, so outputs the executer did not produce
                // are left out.
                this.addToAttachedFiles(testexecuter.getStdOutFile());
                this.addToAttachedFiles(testexecuter.getStdErrFile());
                this.addToAttachedFiles(itsTestExecutionLogAppender.getItsLogFile().toFile());
                this.addToAttachedFiles(testexecuter.getTestExecutionResult());
                this.addToAttachedFiles(testexecuter.getModelCoverageResult());
                this.addToAttachedFiles(testexecuter.getCodeCoverageResultPath());
                
                // Calling stop again in the finally block does nothing, because stop checks the
                // running flag.
                trackProgress.stop();
                
                ((CommandLineLogResult)logResult).setStatus(result);
                ((CommandLineLogResult)logResult).setCustomProperties(getCustomProperties());
                ((CommandLineLogResult)logResult).setExecutionVariables(executionVariables);

            }
            
            catch(Exception e)
            {
            	// A stop request is rethrown to the outer catch, which records ERROR instead of
            	// the last computed result.
            	if (status == STATUS_STOPPED) {
            		throw e;
            	}
                theLogger.error("Exception occurred: {}", e);
                ((CommandLineLogResult)logResult).setStatus(result);
                ((CommandLineLogResult)logResult).setNotes(e.getMessage());
            }
            finally
            {
                trackProgress.stop();
                itsTestExecutionLogAppender.stopTestExecutionLog();
            }
            
            // The single reporting event is recorded even after a handled failure and carries the
            // same result as the log status.
            event.resultState = result;
            event.type = ElementTypeEnum.REPORTING;
            event.endtime = System.currentTimeMillis();
            logEvents.add( event );
            ((CommandLineLogResult)logResult).setLogEvents( logEvents.toArray( new ILogEvent[0] ) );
            
        }
        catch(Exception e1)
        {
        	theLogger.error("Exception occurred: {}", e1);
            ((CommandLineLogResult)logResult).setNotes(e1.getMessage());
            ((CommandLineLogResult)logResult).setStatus(ResultStateEnum.ERROR);
        }
        finally
        {
            theLogger.info("Finished test...");
        }           
    }

    private void addToAttachedFiles(File file) {
		if (file != null) {
    		// Creates the list on demand, so the method also works before runTest has built it.
    		if (itsAttachmentFiles == null) {
				itsAttachmentFiles = new LinkedList<>();
			}
    		itsAttachmentFiles.add(file);
		}
	}

	private ResultStateEnum convert(TTestResultVerdict verdict) {
		// Aborted and timeout verdicts both map to INCOMPLETE; undefined and any unmatched verdict
		// map to UNKNOWN.
		if (verdict == TTestResultVerdict.aborted) {
			return ResultStateEnum.INCOMPLETE;
		} else if (verdict == TTestResultVerdict.error) {
			return ResultStateEnum.ERROR;
		} else if (verdict == TTestResultVerdict.failed) {
			return ResultStateEnum.FAILED;
		} else if (verdict == TTestResultVerdict.timeout) {
			return ResultStateEnum.INCOMPLETE;
		} else if (verdict == TTestResultVerdict.passed) {
			return ResultStateEnum.PASSED;
		} else if (verdict == TTestResultVerdict.undefined) {
			return ResultStateEnum.UNKNOWN;
		}
		return ResultStateEnum.UNKNOWN;
	}

	/**
	 * Assign the log result.
	 */
	public void setLogResult(ILogResult logResult) {
		this.logResult = logResult;
	}

	public void setLogProgress( LogProgress logProgress )
	{
	    this.logProgress = logProgress;
	}
	
	/**
	 * If property name contains invalid characters, replace them with
	 * underscores to make a valid ant property
	 */
	private String cleanPropertyName(String name) {
		char[] chars = name.toCharArray();
		int length = chars != null ? chars.length : 0;
		for (int i = 0; i < length; i++) {
			// Every character that cannot appear in a Java identifier becomes an underscore; for
			// example "my-prop.x" becomes "my_prop_x".
			if (!Character.isJavaIdentifierPart(chars[i]))
				chars[i] = '_';
		}
		return new String(chars);
	}

	// Bring in any custom properties the script may have created..
	private CustomProperty[] getCustomProperties() {
		// Starts from the non-RQM preferences; entries added below overwrite preferences with the
		// same key.
		Map<String,String> props = CommandLinePreferences.prefs().getNonRqmProperties();
		// Only when this preference is true are the os.* and user.* system properties copied in;
		// the default is false.
		if (CommandLinePreferences.prefs().getBooleanProperty("com.ibm.rqm.commandline.systemproperties",
				false)) {
			Properties systemProps = System.getProperties();
			for (Enumeration<Object> keys = systemProps.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				if (key.startsWith("os.") || key.startsWith("user."))
					props.put(key, systemProps.getProperty(key));
			}
		}

		// Properties written to the custom properties file during the run go here.

		try (FileInputStream scriptCustPropertyFile = new FileInputStream(this.getCustPropertiesFile());) 
        {
			if (scriptCustPropertyFile != null) {
				// Have the user defined properties here;
				Properties scriptProperties = new Properties();
				scriptProperties.load(scriptCustPropertyFile);
				// The temporary file is deleted once it has been read, so its entries are
				// collected only once.
				scriptCustPropertyFile.close();

				//Clean-up temporary script custom properties file;
				this.getCustPropertiesFile().delete(); 
				// and copy the values into the given list of generated
				// custom properties
				for (Enumeration<Object> keys = scriptProperties.keys(); keys
						.hasMoreElements();) {
					String key = (String) keys.nextElement();
					// Entries the script or addCustomProperty wrote override preferences and
					// system properties with the same key.
					props.put(key, scriptProperties.getProperty(key));
				}
			}
		}
		catch (IOException e) {
			//ignore, not a problem if there's no properties file
		}
		
		// Build the custom properties from all collected values
		CustomProperty[] result = new CustomProperty[props.size()];
		Set<String> keys = props.keySet();
		Iterator<String> iter = keys.iterator();
		int index = 0;
		while (iter.hasNext()) {
			String key = iter.next();
			CustomProperty prop = new CustomProperty();
			prop.setPropertyName(key);
			String value = props.get(key);
			// Angle brackets are escaped because the values are placed into XML.
			value = value.replaceAll("<", "&lt;");
			value = value.replaceAll(">", "&gt;");
			prop.setPropertyValue(value);
			prop.setNameSpaceWithPrefix("rqmprop","http://jazz.net/xmlns/alm/rqm/common");
			result[index++] = prop;
		}
		return result;
	}

	public void stopExecution()
	{
		// The status is set first, so the next setStatus call in runTest throws
		// ExecutionStoppedException; this has no effect once execution is done.
		setStatus(STATUS_STOPPED);
		if(process != null)
		{
			process.destroy();
		}
		if(trackProgress != null)
		{
			trackProgress.stop();
		}
	}
	
	
	/**
	 * Owns the daemon thread that forwards progress from an external properties file to
	 * logProgress; running lets stop end the polling loop.
	 */
	private class TrackProgress {
		Thread thread = null;
		boolean running = false;
		Process process = null;
		
		public synchronized Thread start() {
			// A second start while running returns the existing thread instead of starting another
			// one.
			if(!running)
			{
				running = true;
				
				thread = new Thread(new Runnable() {
					public void run()
					{
						monitorExecution();
						running = false;
				}});
				thread.setDaemon(true);
				thread.setName("CommandLineAdapter.TrackProgress");
				thread.start();
			}
			return thread;
		}
		
		public synchronized void stop() {
			if(running)
			{
				// Clearing running before the interrupt lets the woken loop exit quietly, without
				// printing the interrupted message.
				running = false;
				thread.interrupt();
			}
		}
		public void setProcess(Process process)
		{
			this.process = process;
		}
		
		private void monitorExecution() 
		{
			// An empty value means no progress file. CREATE means a new temporary file. Any other
			// value is a path that is deleted and recreated empty.
			String monitorProperties  = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.executionproperties", "");           
			File monitor = null;
			if (  monitorProperties != null &&  monitorProperties.length() > 0 ) 
			{
				try 
				{
					if ( CREATE_EXEC_PROPERTIES.equals(monitorProperties)) 
					{
						monitor = File.createTempFile("QMAdapter", ".execprop");
					} 
					else 
					{
						monitor = new File(monitorProperties);
						if (monitor.exists()) 
						{
							monitor.delete();
						}
						monitor.createNewFile();
					}
				} 
				catch (IOException e) 
				{
					System.out.println("Monitor thread failed to create monitor file: [" + (monitor != null ? monitor.getPath() : monitorProperties) + "], " + e.getLocalizedMessage());
					monitor = null;
				}
			}
			// This call is made even when monitor is null, so getExecPropertiesFile callers are
			// released in every case.
			TestConductorAdapter.this.setExecPropertiesFile(monitor);
			if( (logProgress!=null))
			{
				if(monitor != null)
				{
					System.out.println("Monitor Progress: [" + monitor.getPath() + "]");
					// The value -1 never equals a real modification time, so the first existing
					// version of the file is always read.
					long since = -1;
					while (running ) 
					{
						try 
						{

							// The file is polled every five seconds, and is read again only when
							// its modification time changes.
							Thread.sleep(5000);
							// Time to check if there is a progress progress comment
							if ( monitor.exists() && since != monitor.lastModified()) 
							{	
								// OK to read the file.
								Properties props = new Properties();
								try (FileInputStream stream = new FileInputStream(monitor)) 
								{
									props.load(new InputStreamReader(stream, Util.getDefaultCharSetName()));
									stream.close();
									String comment = "<progress must be in 0..99>";
									int progress = this.parseInt(props.getProperty("progress", "0"));
									// A progress value outside 0..99 is not forwarded and is
									// printed with the placeholder comment instead; for example
									// progress=150 is only printed.
									if(progress >= 0 && progress <= 99)
									{
										comment = props.getProperty("comment", "");
										String text = props.getProperty("richText", "");
										logProgress.logProgress(progress, comment, null, text);
									}																		
									System.out.println("Progress: " + progress + " " + comment);
								} 
								catch (IOException ioexc) 
								{
									System.out.println(ioexc.toString());
								}
								// reset in case it was updated during 
								// the last round.
								since = monitor.lastModified();
							}							
						} 
						catch (InterruptedException e) { 
							
							// An interrupt while still running prints a message and the loop keeps
							// polling; after stop, running is false and the loop ends.
							if (running) {
								String message = Messages.getString("CLA_Adapter.16");
								System.out.println(message);
							}
							
						}
					
												
					}
				}	// i.e. {if monitor != null
			} // i. e if ( logProgress != null ...
		}
		
		private boolean isProcessAlive(Process process)
		{
			if (process == null)
			{
				return true;
			}

			boolean result = true;
			try
			{
				@SuppressWarnings("unused")
				int iExitValue = process.exitValue(); 
			}
			catch(IllegalThreadStateException itse)
			{
				result = false;
			}
			return result;
		}
		
		private int parseInt(String number)
		{
			// Surrounding spaces are trimmed, and a null or non-numeric value gives 0; for example
			// " 42 " gives 42 and "abc" gives 0.
			int result = 0;
			try
			{
				result = number != null ? Integer.parseInt(number.trim()) : 0;
			}
			catch(NumberFormatException nfe)
			{}
			return(result);
		}
	}
	
	//Returns null if the allowed executables property is not set or empty.
    public static HashSet<String> initAllowedExecutablesSet(){
        // The preference is a comma-separated list of executable names.
        String allowedExecutables = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.commandline.allowed_executables", "");

        if (allowedExecutables == null || allowedExecutables.length() == 0) {
            return null;
        }
        
        StringTokenizer st = new StringTokenizer(allowedExecutables, ",");
        HashSet<String> hs = new HashSet<>();
        while(st.hasMoreTokens()) {
            	// Names are lowercased on Windows to match the lowercasing in validateExe, which
            	// makes the check case-insensitive there.
            	if (winOS) {
                    hs.add(st.nextToken().trim().toLowerCase(Locale.ENGLISH));  
            	} else {
            		hs.add(st.nextToken().trim());
            	}
        }
        return hs;
    }
    
    public static boolean isWinOs(){
    	// The OS is treated as Windows whenever the file separator is not '/'.
    	if('/' == File.separatorChar){
    		return false;
    	}
    	else{
    		return true;
    	}
    }

    //Throws an exception if the command is not in the set of allowed executables
    private void validateExe(String command) throws Exception {
        if (winOS) {
        	command = command.toLowerCase(Locale.ENGLISH);
        }
        // With no allow list, every command passes; otherwise the name must match an entry
        // exactly, after lowercasing on Windows.
        if (commands != null && !commands.contains(command)) {
            throw new Exception(command + " is not an allowed program specified in commandline.properties");
        }
    }

	public File getExecVariablesFile() {
		return execVariablesFile;
	}

	public void setExecVariablesFile(File execVariablesFile) {
		this.execVariablesFile = execVariablesFile;
	}


	public File getCustPropertiesFile() {
		return custPropertiesFile;
	}

	public void setCustPropertiesFile(File custPropertiesFile) {
		this.custPropertiesFile = custPropertiesFile;
	}	

	/**
	 * Gets the exec properties file. If the file has not been set yet, waits until it is set (setting it counts down the latch).
	 */
	public File getExecPropertiesFile() {
		// Blocks until setExecPropertiesFile has run once; an interrupt ends the wait and returns
		// the current value, which may be null.
		try {
			this.execPropertiesAreSet.await();
		} catch (InterruptedException ie) {
		  //allow continuation
		}
		return execPropertiesFile;
	}

	public void setExecPropertiesFile(File execPropertiesFile) {
		this.execPropertiesFile = execPropertiesFile;
		// Releases waiting readers; later calls replace the file but the latch stays open.
		this.execPropertiesAreSet.countDown();
	}
	
	public synchronized int setStatus(int newStatus) {
		// Once execution is done, every request, including STATUS_STOPPED, returns 3 and changes
		// nothing.
		if (status == STATUS_EXECUTION_DONE) return status;
		if (newStatus == STATUS_STOPPED) {
			return (status = newStatus);
		}
		// After a stop, any other transition throws; for example runTest's
		// setStatus(STATUS_EXECUTING) after stopExecution throws ExecutionStoppedException.
		if (status == STATUS_STOPPED) {
			throw new ExecutionStoppedException();
		}
		return (status=newStatus);
	}

}
