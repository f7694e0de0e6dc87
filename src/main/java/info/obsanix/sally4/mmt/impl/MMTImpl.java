/*
 * Runs one MMT program per worker as a child process and answers the MMT interface through HTTP
 * calls to it on localhost. On validation, start picks the port, builds the command line and
 * launches the process, which shares this JVM's output. It then polls the process until it answers
 * or the wait ends; invalidation stops it. Each lookup method builds a /query URL in query, sends
 * it through post and call, and parses the JSON answer into the type its caller expects. The port
 * and process fields are set by start and read by every later call.
 */
package info.obsanix.sally4.mmt.impl;

import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mmt.MMT;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One MMT server per worker: runs the MMT program as a child process listening on the port and
 * talks to it over HTTP (POST /archive, POST /line, GET /query?what=..&arg=..&type=.., answers
 * in JSON).
 */
@Component(name = MMT.factory_id)
@Provides(specifications = MMT.class)
public class MMTImpl implements MMT {
	@Property(name = "mhwid")
	@ServiceProperty(name = "mhwid")
	String mhwid;

	/** The worker of that mhwid (MMTToolFactory sets the filter): the instance goes with it. */
	@Requires(id = "mathHubWorker", filter = "(filterThatWillNeverSucceed=1)")
	IMathHubWorker worker;

	/** The port the MMT program listens on; 0 (unset) takes a free one. */
	@Property(name = "port")
	int port;

	/**
	 * The MMT program's command line, to which the port is appended. Unset, it is the stand-in
	 * (stubs/mmt) run by this JVM's java from the classes MMTImpl was loaded from.
	 */
	@Property(name = "command")
	String command;

	Process process;
	final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	final ObjectMapper json = new ObjectMapper();
	final Logger log = LoggerFactory.getLogger(getClass());

	public MMTImpl() {
	}

	@Validate
	public void start() {
		try {
			// Binding a ServerSocket to port 0 lets the OS pick a free port; the socket is closed
			// before MMT starts, so the port is only known to be free at this check.
			if (port == 0) {
				try (ServerSocket s = new ServerSocket(0)) {
					port = s.getLocalPort();
				}
			}
			List<String> cmd = new ArrayList<>();
			if (command == null || command.trim().isEmpty()) {
				String classes = Paths.get(MMTImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
				cmd.addAll(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes, "mmtstub.MMTStub"));
			} else {
				// Each run of whitespace separates arguments, so "mmt  --serve" gives [mmt,
				// --serve], and with port 8080 appended the command becomes [mmt, --serve, 8080].
				cmd.addAll(Arrays.asList(command.trim().split("\\s+")));
			}
			cmd.add(String.valueOf(port));
			log.info("Starting MMT for " + mhwid + ": " + cmd);
			process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// ready once it answers
			for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
				try {
					call("/query?what=theories", null);
					return;
				} catch (IOException e) {
					if (!process.isAlive() || System.currentTimeMillis() > end)
						throw new IllegalStateException("MMT did not start on port " + port, e);
				}
			}
		} catch (Exception e) {
			// Any failure, including the readiness timeout, destroys a started process before
			// rethrowing; runtime exceptions pass through unchanged and checked ones are wrapped.
			stop();
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	@Invalidate
	public void stop() {
		// stop is reached both from start's failure path and on invalidation, and possibly before
		// any process exists; the null check makes those calls do nothing.
		if (process == null)
			return;
		process.destroy();
		try {
			// Waits for the process to exit before returning; if interrupted, the interrupt flag
			// is restored and process is still cleared.
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process = null;
	}

	String call(String path, String body) throws IOException, InterruptedException {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
		if (body != null)
			req.POST(HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
		if (res.statusCode() != 200)
			throw new IllegalArgumentException("MMT: " + res.body());
		return res.body();
	}

	String post(String path, String body) {
		try {
			return call(path, body);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("MMT on port " + port + " cannot be reached", e);
		}
	}

	@SuppressWarnings("unchecked")
	<T> T query(String what, String arg, String type) {
		// Only arg and type are URL-encoded, and what goes in as given: query("autocomplete", "a
		// b", "theory") sends /query?what=autocomplete&arg=a+b&type=theory.
		String q = "/query?what=" + what + (arg == null ? "" : "&arg=" + URLEncoder.encode(arg, StandardCharsets.UTF_8))
				+ (type == null ? "" : "&type=" + URLEncoder.encode(type, StandardCharsets.UTF_8));
		try {
			// Jackson turns the JSON into plain lists, maps or strings, and the cast to T is
			// unchecked, so an answer of the wrong shape fails with ClassCastException in the
			// calling method rather than here.
			return (T) json.readValue(post(q, null), Object.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void addReloadRepository(String path) {
		post("/archive", path);
	}

	@Override
	public List<String> getMMTTheories() {
		return query("theories", null, null);
	}

	@Override
	public List<String> getMMTConstants() {
		return query("constants", null, null);
	}

	@Override
	public String getPresentation(String id) {
		return query("presentation", id, null);
	}

	@Override
	public String getModuleAssociatedWithPath(String path) {
		return query("module", path, null);
	}

	@Override
	public Map<String, String> getDefinitions(String id) {
		return query("definitions", id, null);
	}

	@Override
	public Map<String, String> getVerbalizations(String id) {
		return query("verbalizations", id, null);
	}

	/** Names of theories (type "theory"), constants (type "constant") or both starting with prefix. */
	@Override
	public Collection<String> getAutocomplete(String prefix, String type) {
		return query("autocomplete", prefix, type);
	}

	@Override
	public Collection<String> getNotation(String id) {
		return query("notation", id, null);
	}

	@Override
	public void handleLine(String line) {
		// The answer is trimmed and logged together with the line; the caller gets nothing back.
		log.info("MMT " + mhwid + ": " + line + " -> " + post("/line", line).trim());
	}

	@Override
	public String getArchiveID(String path) {
		return query("archive", path, null);
	}
}
