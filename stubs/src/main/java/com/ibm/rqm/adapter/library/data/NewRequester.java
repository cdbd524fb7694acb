/*
 * Replacement for the QM adapter library's requester: it talks HTTP with basic authentication
 * to the QM server at the repository address and reads tasks as Atom entries with Abdera.
 * Requests and answers carry java.util.Properties text; the README describes the requests.
 */
package com.ibm.rqm.adapter.library.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the adapter's requests to the QM server. No method locks the requester itself.
 */
public class NewRequester {

	private static Logger theLogger = LoggerFactory.getLogger(NewRequester.class);

	/** The system property that limits the size of an attachment in bytes. */
	public static final String MAX_ATTACHMENT_SIZE = "com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize";

	private final ServerInformation itsServer;
	private final AdapterInformation itsAdapter;
	private final HttpClient itsClient = HttpClient.newHttpClient();
	/** The project areas, alias to name; null when the login failed. */
	private Map<String, String> itsProjectAreas = null;
	private String itsPublicURI = null;

	/** Creates the requester for the given server and adapter, and logs in. */
	public NewRequester(ServerInformation server, AdapterInformation adapter) {
		itsServer = server;
		itsAdapter = adapter;
		try {
			HttpResponse<byte[]> response = send("GET", "projects", null, null);
			if (response.statusCode() == 200) {
				itsProjectAreas = new TreeMap<>();
				Properties areas = properties(response.body());
				for (String alias : areas.stringPropertyNames()) {
					itsProjectAreas.put(alias, areas.getProperty(alias));
				}
			} else {
				theLogger.error("Login to {} as {} refused: HTTP {}", server.getUrl(), server.getLogin(), response.statusCode());
			}
		} catch (AdapterException e) {
			theLogger.error(e.getMessage());
		}
	}

	/** Returns true when the login succeeded. */
	public boolean wasInitialLoginSuccessful() {
		return itsProjectAreas != null;
	}

	/** Returns all project areas, alias to name. */
	public Map<String, String> getAllProjectAreas() {
		return (itsProjectAreas != null) ? itsProjectAreas : new TreeMap<>();
	}

	/** Returns the alias of the project area with the given alias or name, or null. */
	public String getProjectAreaAlias(String aliasOrName) {
		for (Map.Entry<String, String> area : getAllProjectAreas().entrySet()) {
			if (area.getKey().equals(aliasOrName) || area.getValue().equals(aliasOrName)) {
				return area.getKey();
			}
		}
		return null;
	}

	/**
	 * Checks the server's settings: 0 when all is well, 1 when the server names another public
	 * URI and the non-public URI is not to be used, 2 when the project area is not on the
	 * server, -1 when the server cannot be asked.
	 */
	public int getServerInfoStatus() {
		try {
			itsPublicURI = properties(sendOk("GET", "serverinfo", null, null)).getProperty("publicURI");
		} catch (AdapterException e) {
			theLogger.error(e.getMessage());
			return -1;
		}
		if (itsPublicURI != null && !itsPublicURI.equals(itsServer.getUrl()) && !itsServer.isUseNonPublicURI()) {
			return 1;
		}
		String alias = (itsServer.getProjectAreaAlias() != null) ? itsServer.getProjectAreaAlias() : itsServer.getDefaultProjectAreaAlias();
		return getAllProjectAreas().containsKey(alias) ? 0 : 2;
	}

	/** Returns the public URI the server named in getServerInfoStatus. */
	public String getPublicURI() {
		return itsPublicURI;
	}

	/**
	 * Registers the adapter.
	 * 
	 * @throws AdapterException when the server refuses it
	 */
	public void register() throws AdapterException {
		Properties props = new Properties();
		props.setProperty("name", itsAdapter.getName());
		props.setProperty("type", itsAdapter.getType());
		props.setProperty("description", itsAdapter.getDescription());
		props.setProperty("pollingInterval", Integer.toString(itsAdapter.getPollingInterval()));
		props.setProperty("capabilities", String.join(",", itsAdapter.getCapabilities()));
		AbstractLogResult.put(props, "projectArea", itsServer.getProjectAreaAlias());
		AbstractLogResult.put(props, "user", itsServer.getLogin());
		AbstractLogResult.put(props, "hostName", itsServer.getHostName());
		AbstractLogResult.put(props, "fullyQualifiedDomainName", itsServer.getFQDN());
		AbstractLogResult.put(props, "ipAddress", itsServer.getIpAddress());
		AbstractLogResult.put(props, "macAddress", itsServer.getMacAddress());
		sendOk("PUT", adapterPath(""), "text/plain", bytes(props));
	}

	/**
	 * Returns true when the adapter is registered.
	 * 
	 * @throws AdapterException when the server cannot be asked
	 */
	public boolean isAdapterRegistered() throws AdapterException {
		int code = send("GET", adapterPath(""), null, null).statusCode();
		if (code != 200 && code != 404) {
			throw new AdapterException("Registration check refused: HTTP " + code);
		}
		return code == 200;
	}

	/** Returns the time of the adapter's last poll in milliseconds, 0 when none is known. */
	public long getLastHeartBeat() {
		try {
			HttpResponse<byte[]> response = send("GET", adapterPath(""), null, null);
			if (response.statusCode() == 200) {
				return Long.parseLong(properties(response.body()).getProperty("lastHeartBeat", "0"));
			}
		} catch (AdapterException | NumberFormatException e) {
			theLogger.error("Cannot read the last heartbeat: {}", e.getMessage());
		}
		return 0;
	}

	/**
	 * Asks for the adapter's tasks; the request is its heartbeat. While busy, the server keeps
	 * execution tasks for a later poll.
	 * 
	 * @throws AdapterException when the server cannot be asked
	 */
	public List<Entry> getTasks(boolean busy) throws AdapterException {
		byte[] body = sendOk("GET", adapterPath("/tasks?busy=" + busy), null, null);
		Document<Feed> doc = Abdera.getInstance().getParser().parse(new ByteArrayInputStream(body));
		doc.complete();
		return new ArrayList<>(doc.getRoot().getEntries());
	}

	/** Returns the text of the first element below the task with the given prefixed name, or null. */
	public String getValue(String name, Element element) {
		List<Element> found = find(name, element, new ArrayList<>());
		return found.isEmpty() ? null : found.get(0).getText();
	}

	/** Returns the href of the first element below the task with the given prefixed name, or null. */
	public String getLinkHref(String name, Element element) {
		List<Element> found = find(name, element, new ArrayList<>());
		return found.isEmpty() ? null : found.get(0).getAttributeValue("href");
	}

	/** Returns the task's execution variables: the qmtask:executionVariable elements, by their name attribute. */
	public Properties getExecutionVariables(Element element) {
		Properties vars = new Properties();
		for (Element var : find("qmtask:executionVariable", element, new ArrayList<>())) {
			vars.setProperty(var.getAttributeValue("name"), var.getText());
		}
		return vars;
	}

	private static List<Element> find(String name, Element parent, List<Element> found) {
		for (Element child : parent.getElements()) {
			if (name.equals(child.getQName().getPrefix() + ":" + child.getQName().getLocalPart())) {
				found.add(child);
			}
			find(name, child, found);
		}
		return found;
	}

	/**
	 * Reports progress of a task.
	 * 
	 * @throws AdapterException when the server refuses it
	 */
	public void logProgress(String url, int progress, int responseCode, String message) throws AdapterException {
		logProgress(url, progress, responseCode, message, null, null, null);
	}

	/**
	 * Reports progress of a task with properties.
	 * 
	 * @throws AdapterException when the server refuses it
	 */
	public void logProgress(String url, int progress, int responseCode, String message, String details, CustomProperty[] properties)
			throws AdapterException {
		logProgress(url, progress, responseCode, message, details, properties, null);
	}

	/**
	 * Reports progress of a task with properties and execution variables. The values travel as
	 * the caller set them.
	 * 
	 * @throws AdapterException when the server refuses it
	 */
	public void logProgress(String url, int progress, int responseCode, String message, String details, CustomProperty[] properties,
			Properties executionVariables) throws AdapterException {
		Properties props = new Properties();
		props.setProperty("progress", Integer.toString(progress));
		props.setProperty("responseCode", Integer.toString(responseCode));
		AbstractLogResult.put(props, "message", message);
		AbstractLogResult.put(props, "details", details);
		for (int i = 0; properties != null && i < properties.length; i++) {
			AbstractLogResult.put(props, "property." + properties[i].itsName, properties[i].itsValue);
		}
		AbstractLogResult.putVariables(props, executionVariables);
		sendOk("POST", url + "/progress", "text/plain", bytes(props));
	}

	/**
	 * Sends the names of the resources found in a folder.
	 * 
	 * @throws AdapterException when the server refuses them
	 */
	public void uploadResources(String url, String[] names, String folder) throws AdapterException {
		Properties props = new Properties();
		if (folder != null) {
			props.setProperty("folder", folder);
		}
		for (int i = 0; i < names.length; i++) {
			props.setProperty("resource." + i, names[i]);
		}
		sendOk("POST", url + "/resources", "text/plain", bytes(props));
	}

	/**
	 * Downloads a resource into the stream. A refusal is not thrown: the answer's code is in the
	 * map under rqm_responseCode, the answer under rqm_responseBody.
	 * 
	 * @throws AdapterException when the server cannot be reached
	 */
	public Map<String, Object> downloadResource(String url, OutputStream out, int maxSize) throws AdapterException {
		HttpResponse<byte[]> response = send("GET", url, null, null);
		Map<String, Object> result = new HashMap<>();
		result.put("rqm_responseCode", response.statusCode());
		try {
			if (response.statusCode() == 200) {
				out.write(response.body());
			} else {
				result.put("rqm_responseBody", new String(response.body(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new AdapterException("Cannot write the resource from " + url + ": " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Creates the result of a task with its attachments. An attachment larger than the system
	 * property com.ibm.rqm.adapter.resultAttachmentsFile.maxfilesize says (bytes) is left out.
	 * 
	 * @param url the task's address, or null for the address of the task entry
	 * @throws AdapterException when the server refuses the result
	 */
	public void createResult(String url, Element element, ILogResult logResult) throws AdapterException {
		String taskUrl = (url != null) ? url : ((Entry) element).getId().toString();
		AbstractLogResult result = (AbstractLogResult) logResult;
		sendOk("POST", taskUrl + "/result", "text/plain", bytes(result.toProperties()));
		long maxSize = Long.getLong(MAX_ATTACHMENT_SIZE, Long.MAX_VALUE);
		for (String[] attachment : result.itsAttachments) {
			File file = new File(attachment[0]);
			if (file.length() > maxSize) {
				theLogger.warn("Attachment {} is left out: its {} bytes are more than {}", file, file.length(), maxSize);
				continue;
			}
			try {
				sendOk("POST", taskUrl + "/attachments?name=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8), attachment[1],
						Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				theLogger.error("Cannot read attachment {}: {}", file, e.getMessage());
			}
		}
	}

	private String adapterPath(String rest) {
		return "adapters/" + URLEncoder.encode(itsAdapter.getId(), StandardCharsets.UTF_8) + rest;
	}

	private byte[] sendOk(String method, String url, String contentType, byte[] body) throws AdapterException {
		HttpResponse<byte[]> response = send(method, url, contentType, body);
		if (response.statusCode() != 200) {
			throw new AdapterException(method + " " + url + " refused: HTTP " + response.statusCode() + " "
					+ new String(response.body(), StandardCharsets.UTF_8).trim());
		}
		return response.body();
	}

	/** Sends a request to an address, relative ones taken below the repository address. */
	private HttpResponse<byte[]> send(String method, String url, String contentType, byte[] body) throws AdapterException {
		try {
			URI uri = URI.create(itsServer.getUrl().replaceFirst("/*$", "/")).resolve(url);
			HttpRequest.Builder request = HttpRequest.newBuilder(uri)
					.method(method, (body != null) ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody());
			if (itsServer.getLogin() != null) {
				String credentials = itsServer.getLogin() + ":" + (itsServer.getPassword() != null ? itsServer.getPassword() : "");
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			if (contentType != null) {
				request.header("Content-Type", contentType);
			}
			return itsClient.send(request.build(), BodyHandlers.ofByteArray());
		} catch (IOException | IllegalArgumentException e) {
			throw new AdapterException(method + " " + url + " failed: " + e, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AdapterException(method + " " + url + " was interrupted", e);
		}
	}

	private static Properties properties(byte[] body) {
		Properties props = new Properties();
		try {
			props.load(new ByteArrayInputStream(body));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}

	private static byte[] bytes(Properties props) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
