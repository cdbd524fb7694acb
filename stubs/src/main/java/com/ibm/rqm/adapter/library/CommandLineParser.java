/*
 * Replacement for the QM adapter library's reader of the adapter's arguments: the settings saved
 * in the config file, overlaid by the arguments.
 */
package com.ibm.rqm.adapter.library;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the connection settings.
 */
public class CommandLineParser {

	private static Logger theLogger = LoggerFactory.getLogger(CommandLineParser.class);

	/** The adapter name used when none is given. */
	public static final String DEFAULT_ADAPTER_NAME = "RQM Adapter";

	/** The settings, each the key rqm.NAME in the config file and the argument -NAME. */
	private static final List<String> NAMES = Arrays.asList("repository", "adapterId", "adapterName", "user", "password", "sleepTime",
			"ProjectArea", "useNonPublicURI", "redirectError", "authType", "kerberosConfigPath", "certificatePath", "certificatePassword",
			"keystoreAlias", "hostName", "fullyQualifiedDomainName", "ipAddress", "macAddress", "proxy", "proxyPort", "proxyUser",
			"proxyPassword");

	/**
	 * Reads the settings saved in the config file (-configFile, else Config2.ini), as XML
	 * properties or key=value lines, and overlays the arguments. Arguments it does not know are
	 * skipped with their value; -DEBUG takes none.
	 * 
	 * @return the settings, or null when no repository or no adapter id is given
	 */
	public static ConnectionInfo loadArguments(String[] args) {
		Properties props = new Properties();
		int configIndex = Arrays.asList(args).indexOf("-configFile");
		Path configFile = Paths.get((configIndex >= 0 && configIndex + 1 < args.length) ? args[configIndex + 1] : "Config2.ini");
		if (Files.isRegularFile(configFile)) {
			try (InputStream in = new FileInputStream(configFile.toFile())) {
				props.loadFromXML(in);
			} catch (InvalidPropertiesFormatException e) {
				try (InputStream in = new FileInputStream(configFile.toFile())) {
					props.load(in);
				} catch (IOException e2) {
					theLogger.error("Cannot read the config file {}: {}", configFile, e2.getMessage());
				}
			} catch (IOException e) {
				theLogger.error("Cannot read the config file {}: {}", configFile, e.getMessage());
			}
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-DEBUG")) {
				continue;
			}
			String name = args[i].startsWith("-") ? args[i].substring(1) : "";
			name = name.equals("adapter") ? "adapterId" : name.equals("projectArea") ? "ProjectArea" : name;
			if (NAMES.contains(name) && i + 1 < args.length) {
				props.setProperty("rqm." + name, args[i + 1]);
			}
			i++;
		}
		props.putIfAbsent("rqm.adapterName", DEFAULT_ADAPTER_NAME);
		if (isEmpty(props.getProperty("rqm.repository")) || isEmpty(props.getProperty("rqm.adapterId"))) {
			return null;
		}
		return new ConnectionInfo(props);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
