/*
 * Starts the test-conductor adapter from the command line and keeps it running. main parses
 * argument pairs, compares them with a saved XML configuration file, obtains and decrypts
 * passwords, and checks login and server status through a temporary requester. It then registers
 * the adapter when needed, writes the settings back and joins the adapter thread. The flag
 * firstStart is true only when the configuration file is absent, and it decides how passwords are
 * decoded, whether registration runs and whether the file is rewritten. loadConfigFile,
 * isRegisteredArgsChanged and storeProperties share the same "rqm.*" keys, so a key renamed in one
 * must be renamed in all three.
 */
package com.ibm.rqm.adapter.testconductor;

import com.btces.rhapsody.pluginapi.RhapsodyInstanceHandler;
import com.btces.rhapsody.pluginapi.VersionInfo;
import com.ibm.rqm.adapter.library.CommandLineParser;
import com.ibm.rqm.adapter.library.ConnectionInfo;
import com.ibm.rqm.adapter.library.connection.AdapterEncryption;
import com.ibm.rqm.adapter.library.connection.AesEncryptUtil;
import com.ibm.rqm.adapter.library.connection.Base64;
import com.ibm.rqm.adapter.library.data.AdapterException;
import com.ibm.rqm.adapter.library.data.AdapterInformation;
import com.ibm.rqm.adapter.library.data.NewRequester;
import com.ibm.rqm.adapter.library.data.RQMAdapter;
import com.ibm.rqm.adapter.library.data.ServerInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter subclass whose only instance-level additions are the tool path set at construction and
 * the processor factory; all startup logic is in the static methods below.
 */
public class QMTestConductorAdapter extends RQMAdapter {

  /** Current version of the Rhapsody TestConductor Adapter */
  static final String TCADAPTERVERSION = "2.8.4";

  /**
   * Shared by the static startup methods and by instances; every startup error is reported here
   * before the process exits.
   */
  private static Logger theLogger = LoggerFactory.getLogger(QMTestConductorAdapter.class);


    /**
     * Adapter type sent to the server when registering; main always uses this value, never
     * SELENIUM_ADAPTER_TYPE.
     */
    private static final String ADAPTER_TYPE = "com.ibm.rqm.adapter.commandline";

    /**
     * Header text that storeProperties writes into the XML configuration file.
     */
    private static final String COMMENT = "ETM TestConductor Adapter Configuration File";

    private static final String ADAPTER_DESCRIPTION = "Adapter to make Rhapsody TestConductor data available in ETM";

    private static final String ADAPTER_DEFAULT_NAME = "Rhapsody TestConductor Adapter";

	protected static final String SELENIUM_PREFERENCES_NAME = "selenium.properties";
	/**
	 * Preferences file read from the working directory when no -preferences argument is given.
	 */
	protected static final String DEFAULT_PREFERENCES_NAME = "commandline.properties";
	/**
	 * Compared with the adapter type to decide whether host name, FQDN, IP and MAC details are
	 * copied and stored.
	 */
	protected static final String SELENIUM_ADAPTER_TYPE = "com.ibm.rqm.adapter.selenium";
	private static final String SELENIUM_ADAPTER_DESCRIPTION = "JUnit Selenium Adapter";
	private static final String SELENIUM_ADAPTER_DEFAULT_NAME = "JUnit Selenium Adapter";

    /**
     * Capabilities announced at registration: importing tests and executing them.
     */
    private static final String ADAPTER_CAPABILITIES[] = {
    	"IMPORT",
    	"EXECUTE"
    };

    /**
     * Set to true only by a -DEBUG flag in main; it is static, so it holds for the whole process.
     */
    static boolean _DEBUG = false;

    /**
     * @param server
     * @param adapter
     * @param rhapsodyPath
     */
    public QMTestConductorAdapter(ServerInformation server, AdapterInformation adapter, Path rhapsodyPath) {
        // The base class keeps the server and adapter settings that getRequester() and start()
        // later rely on.
        super(server, adapter);
        // The tool path is handed to a static method, so it is not tied to this instance.
        RhapsodyInstanceHandler.setRhapsodyPath(rhapsodyPath);
    }
    
    /**
     * @see com.ibm.rqm.adapter.library.data.RQMAdapter#createProcessor(com.ibm.rqm.adapter.library.data.NewRequester)
     */
    @Override
    protected QMTestConductorProcessor createProcessor(NewRequester requester) {
		    // Each call builds a new processor around the requester it is given.
		    return new QMTestConductorProcessor(requester);
    }


    /**
     * @param args
     */
    public static void main(String[] args) {
    
	// Logs the adapter version first so every log file records which build produced it.
	theLogger.info("Rhapsody TestConductor Adapter for ETM Version: {}", QMTestConductorAdapter.TCADAPTERVERSION);
	theLogger.info("TestConductor API Version: {}", VersionInfo.getVersionString());
        
	// Stays empty when -RhapsodyPath is not given, so the path later built from it is then an
	// empty path.
	String sRhapsodyPath = "";
        Properties arguments = new Properties();
        // First pass stores each even-indexed argument as a key with the next one as its value,
        // and drops a trailing unpaired argument.
        for(int i = 0 ; i < args.length ; i += 2) {
			if(args.length > i + 1)
                arguments.put(args[i], args[i+1]);
		}

		// Second pass understands the single-word -DEBUG flag. For {"-DEBUG","-user","bob"}, the
		// first pass stored "-DEBUG"="-user", and this pass sets _DEBUG and then stores
		// "-user"="bob".
		for(int i = 0; i < args.length; ) {
			if(args[i].compareToIgnoreCase("-DEBUG") == 0) {
				_DEBUG = true;
				i += 1;
			} 
			else if(args.length > i + 1) {
				// The tool path is read only in this pass and is kept out of the arguments table.
				if (args[i].compareToIgnoreCase("-RhapsodyPath") == 0) {
                                   sRhapsodyPath = args[i+1];
				   i += 2;
                                } else {
                                   arguments.put(args[i], args[i+1]);
				   i += 2;
                                }
			} 
                        else {
				i += 1;
			}
		}
        Path rhapsodypath = Paths.get(sRhapsodyPath);

        // Becomes false below when the configuration file already exists, which means the adapter
        // is reconnecting with saved settings.
        boolean firstStart = true;

        File configFile = null;
        // An explicit -configFile path takes precedence; otherwise Config2.ini in the working
        // directory is used.
        if(arguments.containsKey( "-configFile" )) {
       	String filepath =  arguments.getProperty("-configFile");
        	if( null !=  filepath ){
        		configFile = new File(filepath);
        	}
        	else {
        		theLogger.error("Invalid arguments: No value specified for parameter '{-configFile}'");
        		System.exit(1);
        	}
        }
        else {
        	configFile = new File("Config2.ini");
        }
        AdapterEncryption crypt = AdapterEncryption.getInstance();
        
        
        // The library parses the raw argument array separately from the table above, and a null
        // result means the arguments were unusable, so the process stops.
        ConnectionInfo conn = CommandLineParser.loadArguments(args);
        if(conn == null) {
        	theLogger.error("Invalid arguments");
            System.exit(1);
        }
        
    	if (theLogger.isDebugEnabled()) {
    		theLogger.debug("CommandLineAdapter-ConnectionProps:: {}", conn.logConnectionProperties());
    	}
    	
    	try {
    		// Compares the repository host with loopback names and this machine's address only to
    		// log a warning; any failure here is logged and startup continues.
    		String host = (new URL(conn.getRepositoryAddress())).getHost();
            InetAddress addr = InetAddress.getLocalHost();
            String localAddr = addr.getHostAddress();
			if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("loopback")
						|| host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase(localAddr)) {
    			theLogger.warn("Adapter is running applications on the ETM server, these applications could be used for nefarious activities. Running an adapter on the ETM server is not recommended. "); 
    		}
        } catch (MalformedURLException e2) {
        	theLogger.error("Error while validating host: ", e2);
        } catch (UnknownHostException e2) {
        	theLogger.error("Error while getting host address: ", e2);
        }
        
        try {
            // A directory cannot be read or written as the settings file, so it is rejected; the
            // catch below then exits with status 1.
            if (configFile != null && configFile.isDirectory()) {
            	throw new IllegalArgumentException(" -configFile accepts the path to a configuration file. The value passed is a directory.");
            }
            if (configFile != null && configFile.exists()) {
            	firstStart = false;
            	theLogger.info( "Adapter is reconnecting. Using saved configuration information from {}", configFile.getName());
            }
            // A missing file is not an error: the adapter runs on the parsed arguments and later
            // writes a new file.
            if(configFile != null && configFile.exists() == false){
            	theLogger.warn( "Configuration file {} does not exist, adapter will use the arguments passed", configFile.getAbsolutePath());
            }
           
        }
        catch (Exception e) {
        	theLogger.error("QMCommandLineAdapter : Error while starting", e);
			System.exit(1);
		}
        
        // preferences
        File prefsFile = null;
        try {
            if (arguments.containsKey("-preferences")) {
                // The local preferences object is never read; the maxfilesize lookup further down
                // goes through the static CommandLinePreferences.prefs().
                prefsFile =  new File((String)arguments.get("-preferences"));
            } else {
            	prefsFile = new File(DEFAULT_PREFERENCES_NAME);
            }
        	@SuppressWarnings("unused")
			CommandLinePreferences prefs = new CommandLinePreferences(prefsFile);
        } catch (Exception e) {
        	// A preferences failure is only logged, and startup goes on.
        	theLogger.error("Preferences file can not be loaded : {}", prefsFile, e);
        }

        String adapterType = ADAPTER_TYPE;
        String adapterName = ADAPTER_DEFAULT_NAME;
		String adapterDesc = ADAPTER_DESCRIPTION;
        
        String maxAttachedFileSize = CommandLinePreferences.prefs().getProperty("com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize", null);
		// The attachment size limit becomes a system property only when the preferences define
		// one; otherwise any existing system property is left alone.
		if (null != maxAttachedFileSize) {
			System.setProperty("com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize", maxAttachedFileSize);
		}
        
       
     // replace the library's default adapter name with this adapter's name
        if( conn.getAdapterName().equals("RQM Adapter") ) {
        	conn.setAdapterName(adapterName);
        }
        
        String userId = conn.getUserId();
        String password = conn.getPassword();

        // Prompts for a password only when a user id is set and no password came from the
        // arguments or the file.
        if( userId != null && ! userId.isEmpty() && (password == null || password.equals(""))){
        	 String passwordMessage = Messages.getString("CLA_Adapter.33"); //$NON-NLS-1$
             // Uses the console when one is attached; otherwise it falls back to a Swing dialog,
             // so it also works when started without a terminal.
             if (System.console() != null) {
                 //console prompt returns char[]
                 char[] readPassword = System.console().readPassword(passwordMessage+": "); //$NON-NLS-1$
                 password = new String(readPassword);
                 // On a reconnect the next block decrypts the password, so a typed plain password
                 // is encrypted here first to pass through that step unchanged.
                 if(!firstStart){// should be encrypted before save in file
                	 password = crypt.encrypt(password);
                 }
             } else {
                 JPasswordField passwordField = new JPasswordField();
                 int showConfirmDialog = JOptionPane.showConfirmDialog(null, passwordField, passwordMessage, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                 // If the dialog is cancelled, the password keeps its empty or null value and
                 // login will later fail.
                 if (showConfirmDialog == JOptionPane.OK_OPTION) {
                     password = new String(passwordField.getPassword());
                     if(!firstStart){// should be encrypted before save in file
                    	 password = crypt.encrypt(password);
                     }
                 }
             }
        }
        
        if (!firstStart) {// read from file, password(passwordProxy) is encrypted need to decrypt
        	// Decoding is skipped when -password was passed, because a value typed on the command
        	// line is plain text rather than a saved, encoded one.
        	if( null != password && password.length() > 0 && !arguments.containsKey("-password") ){
        		try {
        			// Saved passwords are either in the library's encrypted form or plain Base64;
        			// each form is decoded with its own method, using UTF-8 for both bytes and
        			// text.
        			if (AesEncryptUtil.isRQMErypted(password)) {
        				password = crypt.decrypt(password); 
        			} else {
        				password = new String((new Base64()).decode(password.getBytes("UTF-8")),"UTF-8");
        			}
				} catch (UnsupportedEncodingException e1) {
					  theLogger.error("QMCommandLineAdapter : password decode error ", e1);
				}
        	}
        }
        String proxyPassword = conn.getProxyPassword();
        // Proxy and certificate passwords follow the same rule, but only the encrypted form is
        // decrypted; any other saved value is used as it stands.
        if (!firstStart && !arguments.containsKey("-proxyPassword")	&& AesEncryptUtil.isRQMErypted(proxyPassword)) 
        	proxyPassword = crypt.decrypt(proxyPassword);
        
        // Certificate password could be passed via command line
        String certPassword = conn.getCertificatePassword();
        if (!firstStart && !arguments.containsKey("-certificatePassword") && AesEncryptUtil.isRQMErypted(certPassword))
        	certPassword = crypt.decrypt(certPassword);

        ServerInformation server = new ServerInformation(conn.getRepositoryAddress());
        server.setLogin(conn.getUserId());
        server.setPassword(password);
        server.setProjectAreaAlias(conn.getProjectAreaAlias());
        server.setUseNonPublicURI(conn.isUseNonPublicURI());
        server.setAuthenticationType(conn.getAuthenticationType());
        server.setKerberosConfigPath(conn.getKerberosConfigPath());
        server.setCertificatePath(conn.getCertificatePath());
        server.setCertificatePassword(certPassword);
        server.setKeystoreAlias(conn.getKeystoreAlias());
        server.setRedirectError(conn.isRedirectError());
        
        // agent host details are not used by the selenium adapter
        if (!SELENIUM_ADAPTER_TYPE.equals(adapterType)) {
	        if(conn.getHostName() != null) {
				server.setHostName(conn.getHostName());
				if(conn.getFQDN() != null) 
					server.setFQDN(conn.getFQDN());
				if(conn.getIpAddress() != null) 
					server.setIpAddress(conn.getIpAddress());
				if(conn.getMacAddress() != null) 
					server.setMacAddress(conn.getMacAddress());
	        }
        }
        server.setProxy(conn.getProxy());
        server.setProxyPort(conn.getProxyPort());
        server.setProxyUser(conn.getProxyUser());
        server.setProxyPassword(proxyPassword);
        
        AdapterInformation adapter = new AdapterInformation(conn.getAdapterId(), conn.getAdapterName(), adapterType);
        adapter.setDescription(adapterDesc);
        // The polling interval is narrowed from long to int.
        adapter.setPollingInterval((int) conn.getPollingInterval()); // adapter sleep time
        
        adapter.setCapabilities(ADAPTER_CAPABILITIES);
        
        // A throwaway requester is used only to resolve the project alias and check login and
        // server status before the real adapter exists.
        NewRequester tempRequester = new NewRequester(server, null);
        
        // A non-null alias resolved by the server replaces the one given in the arguments or file.
        String projectAlias = tempRequester.getProjectAreaAlias(conn.getProjectAreaAlias());
        if( null != projectAlias ){
        	server.setProjectAreaAlias(projectAlias);
        }

        // log the login error message
        if( ! tempRequester.wasInitialLoginSuccessful()){
        	
        	String message = MessageFormat.format(Messages.getString("CLA_Adapter.0"), conn.getRepositoryAddress(), conn.getRepositoryAddress(), conn.getUserId()); //$NON-NLS-1$
        	theLogger.error(message);
            System.exit(1);

        }
        int serverStatus = tempRequester.getServerInfoStatus();
        
        String message = "";
        // Each non-zero status logs its reason and exits with status 1; System.exit does not
        // return, so the cases without a break never fall through.
        switch (serverStatus) {
        case 0: // success
        	break;
        case 1: // non-public URI not configured
        	String publicUri = tempRequester.getPublicURI();
        	message = MessageFormat.format(Messages.getString("CLA_Adapter.1"), publicUri); //$NON-NLS-1$
        	theLogger.error(message);
            System.exit(1);
        case 2: // invalid project area
        	// Falls back to the server's default alias when none was configured, so the error
        	// names the area that was actually tried.
        	String specifiedProjectArea = conn.getProjectAreaAlias() != null ? conn.getProjectAreaAlias() : server.getDefaultProjectAreaAlias() ;
        	Map<String, String> aliasToNameMap = tempRequester.getAllProjectAreas();
        	Iterator<String> aliasToNameKeyIterator = null;
        	message = MessageFormat.format(Messages.getString("CLA_Adapter.2"), specifiedProjectArea); //$NON-NLS-1$
        	System.err.println(message);
        	// Lists every alias and name the server knows, so the user can correct the project
        	// area setting.
        	if(aliasToNameMap != null && aliasToNameMap.size() > 0){//print all the Project Areas
        		message = Messages.getString("CLA_Adapter.4"); //$NON-NLS-1$
        		System.out.println(message);
        		aliasToNameKeyIterator = aliasToNameMap.keySet().iterator();
        		while(aliasToNameKeyIterator.hasNext()){
        			String alias = aliasToNameKeyIterator.next();
        			String name = aliasToNameMap.get(alias);
        			message = MessageFormat.format(Messages.getString("CLA_Adapter.5"), name, alias); //$NON-NLS-1$
        			theLogger.error(message);
        		}
        	} else{// project area list is empty
        		message = Messages.getString("CLA_Adapter.3"); //$NON-NLS-1$
        		theLogger.error(message);
        	}
        	message = Messages.getString("CLA_Adapter.6"); //$NON-NLS-1$
        	System.out.println(message);
            System.exit(1);
        case 3: // user blocked by application passwords
        	message = Messages.getString("CLA_Adapter.32"); //$NON-NLS-1$
        	theLogger.error(message);
        	System.exit(1);
        	break;
        default:
        	message = MessageFormat.format(Messages.getString("CLA_Adapter.7"), serverStatus); //$NON-NLS-1$
            theLogger.error(message);
            System.exit(1);
            break;
        }
        
        QMTestConductorAdapter commandLine = new QMTestConductorAdapter(server, adapter, rhapsodypath);
        
        boolean isRegistered = false;
        
        // if not first time, check adapter
        if (! firstStart) {
            // next make sure that this adapter is unique
            long lastHeartBeatTime = commandLine.getRequester().getLastHeartBeat();
            long currentTime = System.currentTimeMillis();
            // A heartbeat newer than 30,000 ms means another adapter with the same id is probably
            // running. A heartbeat 12,000 ms old gives 12000 < 30000, so the process exits.
            if(currentTime - lastHeartBeatTime < 30 * 1000){
                message = MessageFormat.format(Messages.getString("CLA_Adapter.35"), adapter.getId());//$NON-NLS-1$
                System.out.println("currentTime - lastHeartBeatTime = " + String.valueOf(currentTime - lastHeartBeatTime) );
                theLogger.error(message);
                System.exit(1);
            }
            
            // check registration status
            try {
                isRegistered = commandLine.getRequester().isAdapterRegistered();
                if (! isRegistered) {
                    message = Messages.getString("CLA_Adapter.8"); //$NON-NLS-1$
                    theLogger.info(message);
                }
            } catch (Exception e) {
                isRegistered = false;
            }
        }

        // temporary Properties for argument changes
        Properties configProps = loadConfigFile( configFile );  
        
        // check for new values in arguments
        boolean regArgsChanged = isRegisteredArgsChanged( arguments, configProps );
        // Registration happens on a first start, when the adapter is not registered, or when
        // registration arguments changed; a reconnect with unchanged values skips it.
        if( firstStart || !isRegistered || regArgsChanged){
		    // first start, not registered yet, or registration arguments changed
        	try {
        	    commandLine.getRequester().register();
        	}
        	catch(AdapterException ae){
        		message = MessageFormat.format(Messages.getString("CLA_Adapter.38"), ae.getMessage());//$NON-NLS-1$
        		theLogger.error(message);
        		System.exit(1);
        	}
        	catch(Exception e) {
        	    message = Messages.getString("CLA_Adapter.9"); //$NON-NLS-1$
        	    theLogger.warn(message + " {}", e.getMessage()); //$NON-NLS-1$
        	}
        }
        
        // Rewrites the file on a first start, after changed arguments, or when the saved password,
        // or a non-empty saved proxy password, is not in encrypted form, so plain passwords in the
        // file are replaced by encrypted ones.
        if( firstStart || regArgsChanged || !AesEncryptUtil.isRQMErypted(configProps.getProperty("rqm.password"))
        		|| (configProps.getProperty("rqm.proxyPassword") != null && !"".equals(configProps.getProperty("rqm.proxyPassword")) 
        		&& !AesEncryptUtil.isRQMErypted(configProps.getProperty("rqm.proxyPassword"))))
          storeProperties(server, adapter, configFile, crypt);
             
        message = MessageFormat.format(Messages.getString("CLA_Adapter.10"), adapterName); //$NON-NLS-1$
        theLogger.info(message);
        
        // main waits on the adapter thread so the process stays alive; an interrupt simply ends
        // the wait and main returns.
        Thread thread = commandLine.start();
        try {
        	thread.join();
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Stores the connection settings as properties in a file
     * @param server
     * @param adapter
     * @param configFile
     * @param crypt
     */
	public static void storeProperties(ServerInformation server, AdapterInformation adapter, File configFile, AdapterEncryption crypt) {
		// Writes the settings as an XML properties file; each password is encrypted with crypt
		// before it is written.
		String message = ""; //$NON-NLS-1$
		FileOutputStream fos = null;
		try {
			Properties properties = new Properties();
			properties.setProperty("rqm.repository", server.getUrl()); //$NON-NLS-1$
			properties.setProperty("rqm.adapterId", adapter.getId()); //$NON-NLS-1$
			// Optional values are written only when non-null, because Properties rejects null
			// values; their keys are then missing from the file.
			if (null != server.getLogin()) {
			    properties.setProperty("rqm.user", server.getLogin()); //$NON-NLS-1$
			}
			if (null != server.getPassword()) {
			    properties.setProperty("rqm.password", crypt.encrypt(server.getPassword())); //$NON-NLS-1$
			}
			properties.setProperty("rqm.sleepTime", Integer.toString(adapter.getPollingInterval()) ); //$NON-NLS-1$
			properties.setProperty("rqm.adapterName", adapter.getName()); //$NON-NLS-1$
			properties.setProperty("rqm.useNonPublicURI", Boolean.toString(server.isUseNonPublicURI())); //$NON-NLS-1$
			if (null != server.getProjectAreaAlias()) {
		    	properties.setProperty("rqm.ProjectArea", server.getProjectAreaAlias()); //$NON-NLS-1$
			}
			properties.setProperty("rqm.redirectError", Boolean.toString(server.isRedirectError()));
			if (null != server.getProxy()) {
		    	properties.setProperty("rqm.proxy", server.getProxy()); //$NON-NLS-1$
			}
			if (null != server.getProxyPort()) {
		    	properties.setProperty("rqm.proxyPort", server.getProxyPort()); //$NON-NLS-1$
			}
			if (null != server.getProxyUser()) {
		    	properties.setProperty("rqm.proxyUser", server.getProxyUser()); //$NON-NLS-1$
			}
			if (null != server.getProxyPassword()) {
		    	properties.setProperty("rqm.proxyPassword", crypt.encrypt(server.getProxyPassword())); //$NON-NLS-1$
			}
			// agent host details are not stored for the selenium adapter
			if (!SELENIUM_ADAPTER_TYPE.equals(adapter.getType()) && null != server.getHostName()) {
				properties.setProperty("rqm.hostName", server.getHostName());
				if (null != server.getFQDN()) {
					properties.setProperty("rqm.fullyQualifiedDomainName", server.getFQDN());
				}
				if (null != server.getIpAddress()) {
					properties.setProperty("rqm.ipAddress", server.getIpAddress());
				}		   
				if (null != server.getMacAddress()) {
					properties.setProperty("rqm.macAddress", server.getMacAddress());
				}	
			}        
			// login settings
			
			String authType = server.getAuthenticationType() != null ? server.getAuthenticationType() : "";
		    // The auth type is always written, as "" when unset, because isRegisteredArgsChanged
		    // compares against this stored value.
		    properties.setProperty("rqm.authType", authType);
			if (null != server.getKerberosConfigPath()) {
			    properties.setProperty("rqm.kerberosConfigPath", server.getKerberosConfigPath());
			}
			if (null != server.getCertificatePath()) {
			    properties.setProperty("rqm.certificatePath", server.getCertificatePath());
			}
			if (null != server.getCertificatePassword()) {
			    properties.setProperty("rqm.certificatePassword", crypt.encrypt(server.getCertificatePassword()));
			}
			if (null != server.getKeystoreAlias()) {
			    properties.setProperty("rqm.keystoreAlias", server.getKeystoreAlias());
			}
			// Opening the stream truncates any existing file, so keys not written above are lost
			// from it.
			fos = new FileOutputStream(configFile);
			properties.storeToXML(fos, COMMENT);
		} catch (FileNotFoundException e) {

			// Write failures are only logged, never rethrown, so the adapter keeps running without
			// a saved configuration.
			message = Messages.getString("CLA_Adapter.11"); //$NON-NLS-1$
			theLogger.error(message + " {}", e); //$NON-NLS-1$
		} catch (IOException e) {
			message = Messages.getString("CLA_Adapter.11"); //$NON-NLS-1$
			theLogger.error(message , e);
		} finally{
			if(fos != null){
				try {
					// Closing happens even after a failed write; a close error is ignored.
					fos.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	/**
	 * compares argument property values with that of config file for those arguments which are subjected to register the adapter
	 * @param argsProps
	 * @param configFileProps
	 * @return true if any value is changed 
	 */
    private static boolean isRegisteredArgsChanged( Properties argsProps, Properties configFileProps ) {
		// Compares raw argument strings with the stored strings, so a key missing from the file
		// gives null and counts as changed. Stored "60" against -sleepTime 60 is unchanged, but
		// against -sleepTime 060 it is changed.
		if (	(argsProps.containsKey( "-sleepTime" ) 
						&& !argsProps.get( "-sleepTime" ).equals( configFileProps.get( "rqm.sleepTime" ) ))
				   	||	(argsProps.containsKey( "-adapter" ) 
				   				&& !argsProps.get( "-adapter" ).equals(  configFileProps.get( "rqm.adapterId" ) ) )
		    		||	(argsProps.containsKey( "-adapterName" ) 
		    				&& !argsProps.get( "-adapterName" ).equals( configFileProps.get( "rqm.adapterName" ) ) )
		    		||	(argsProps.containsKey( "-user" )
		    				&& !argsProps.get( "-user" ).equals( configFileProps.get( "rqm.user" ) ) )
		    		||	(argsProps.containsKey( "-useNonPublicURI" )
		    				&& !argsProps.get( "-useNonPublicURI" ).equals( configFileProps.get( "rqm.useNonPublicURI" ) ) )
		    		||  (argsProps.containsKey( "-authType" )
		    				&& !argsProps.get( "-authType" ).equals( configFileProps.get( "rqm.authType" ) ) )
		    		||  (!argsProps.containsKey( "-authType" ) 
		    				&& (argsProps.containsKey( "-user" )
		    				&& !"".equals( configFileProps.getProperty( "rqm.authType", "" ) )) )) {//If authtype is not in argument and if argument contains user then we need to re register the adapter with empty authtype
    		// The last clause also reports a change when -user is given without -authType while
    		// the file holds a non-empty auth type, so the adapter re-registers with an empty auth
    		// type.
    		return true;
    	}
    	return false;
    }
    /**
     * Returns the properties in config file
     * @param configFile
     * @return Properties 
     */
    private static Properties loadConfigFile( File configFile ) {
		// An absent or null file yields an empty Properties, so on a first start every check in
		// isRegisteredArgsChanged compares against missing keys.
		Properties props = new Properties();
		if ( ( configFile != null ) && configFile.exists() ) {
			FileInputStream propertyFile = null;
			FileOutputStream outStream= null;
			String message;
			try {
				propertyFile = new FileInputStream( configFile );
				if ( propertyFile != null ) {
					props = new Properties();
					try {
						// The file is tried as XML first.
						props.loadFromXML( propertyFile );
					}
					catch( InvalidPropertiesFormatException e ) {
						// A file in plain key=value format is reopened and read that way, then
						// rewritten in XML so later starts read it directly.
						propertyFile.close();
						propertyFile = new FileInputStream ( configFile );
						props.load( propertyFile );
						// Overwrite to make xml format
						outStream = new FileOutputStream( configFile );
						props.storeToXML(outStream, "Command Line Adapter Configuration");	
					}	
				}
			}catch( Throwable e ) {
				message = Messages.getString( "CLA_Adapter.12" );
				theLogger.error( message  );
			}finally{
				// Both streams are closed whatever happened; close errors are ignored.
				if(propertyFile != null){
					try {
						propertyFile.close();
					} catch (IOException e) {
					}					
				}
				if(outStream != null){
					try {
						outStream.close();
					} catch (IOException e) {
					}		
				}
			}
		}
		return props;
	}
}
