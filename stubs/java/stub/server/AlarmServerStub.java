// Stand-in for the alarm server, the problem-report server and the APK host (none of them is
// served here). One small HTTP server on 127.0.0.1, plain JDK (com.sun.net.httpserver), written
// from the protocol the app's own request, response and command classes define:
//  - POST / (any path but the ones below), Content-Type text/xml: one XML request, dispatched on
//    its root element (T_Initialize_Client, T_Client_Settings_Req, T_Register_Client,
//    T_Client_Update_Req, T_Alarm, T_Repeat_Alarm, T_Alarm_State_Req, T_Call_Result_Req,
//    T_Location_Update, T_Position_Update, T_Timer_Req, T_Timer_Set, T_Timer_Clear), answered
//    with the form the app's response class reads strictly; errors are HTTP 200 with
//    <T_Error message="..."/>.
//  - POST / with header obrazo-type alarmmedia (obrazo-alarmid, obrazo-time) or profilephoto
//    (obrazo-phoneid, obrazo-simid), raw body: stored per alarm / per account.
//  - POST /api/debug/upload, multipart (parts metainfo, appfiles), headers Skyresponse-Brand,
//    -Version, -Username: the problem report, stored.
//  - GET /app.apk (any path ending in .apk): the APK set with setApk or given at start.
//  - /admin: the alarm centre's part for a person (GET = state; POST ?action=... see admin()).
// State is kept in memory and every answer is computed from it; a record of all requests can be
// read back (received(), await()).
//
// Start from the repository root (JDK 11 or later runs the source file directly):
//   java stubs/java/stub/server/AlarmServerStub.java [port] [phoneNumber pin]... [file.apk]
// e.g. java stubs/java/stub/server/AlarmServerStub.java 8080 +46701234567 1234
// (port defaults to 8080). Point the app at the printed URL with the key_server_url setting
// (developer screen: custom server URL). Drive the alarm centre with e.g.
//   curl -X POST 'http://127.0.0.1:8080/admin?action=directive&call=+46700000000'
//   curl -X POST 'http://127.0.0.1:8080/admin?action=end&alarmid=ID'
// ('+' in admin parameters is kept as a plus sign).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class AlarmServerStub {

	/** What ErrorResponse texts the app matches. */
	public static final String USER_DOES_NOT_EXIST = "User doesnt exist";
	public static final String ALARM_NOT_FOUND = "Could not find alarm with alarm id: ";
	public static final String NON_EXISTING_ALARM_ID = "Non existing alarmid";
	public static final String CANT_FIND_ALARM = "Cant find alarm";

	private static final DateTimeFormatter TRIGGER_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");
	private static final DateTimeFormatter TRIGGER_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean verbose;

	// all state below is guarded by this
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Client> clients = new LinkedHashMap<>();
	private final Map<String, Alarm> alarms = new LinkedHashMap<>();
	private final Map<String, Timer> timers = new HashMap<>();
	private final List<Media> profilePhotos = new CopyOnWriteArrayList<>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<>();
	private final List<Received> received = new CopyOnWriteArrayList<>();
	private String[] nextDirective;
	private final Map<String, Integer> failures = new HashMap<>();
	private int nextUpdateSeconds = 900;
	private byte[] apk;

	/** port 0 = any free port. */
	public AlarmServerStub(int port) {
		this.requestedPort = port;
	}

	public synchronized AlarmServerStub start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "alarm-server-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	/** e.g. "http://127.0.0.1:8080/", the value for key_server_url. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	// ---------------------------------------------------------------- set by a test or a person

	/** Adds an account (or sets its PIN); a new one gets the settings BEACON_SCAN_INTERVAL/TIME 0 (no beacon scanning). */
	public synchronized void addAccount(String phoneNumber, String pin) {
		Account a = accounts.get(phoneNumber);
		if (a == null) {
			a = new Account(phoneNumber);
			a.settings.put("BEACON_SCAN_INTERVAL", new String[]{"I", "0"});
			a.settings.put("BEACON_SCAN_TIME", new String[]{"I", "0"});
			accounts.put(phoneNumber, a);
		}
		a.pin = pin;
		a.revoked = false;
	}

	/** type: S, I, F or B. The account's next heartbeat answers newsettings="true". */
	public synchronized void setSetting(String phoneNumber, String key, String type, String value) {
		Account a = account(phoneNumber);
		a.settings.put(key, new String[]{type == null ? "S" : type, value});
		a.settingsChanged = true;
	}

	/** As setSetting, with the setting's visible and changeable attributes (null leaves one out, read as true). */
	public synchronized void setSetting(String phoneNumber, String key, String type, String value, Boolean visible, Boolean changeable) {
		setSetting(phoneNumber, key, type, value);
		account(phoneNumber).settings.put(key, new String[]{type == null ? "S" : type, value,
				visible == null ? null : visible.toString(), changeable == null ? null : changeable.toString()});
	}

	/** Login answers NOT ACTIVE, heartbeat and registration respenabled="no", other requests "User doesnt exist". */
	public synchronized void revoke(String phoneNumber) {
		account(phoneNumber).revoked = true;
	}

	/**
	 * The directive the next T_Alarm or T_Alarm_State_Req answer carries (once): call a number,
	 * auto-answer for n minutes, hold the next state poll n seconds, no call. Nulls / false leave an
	 * element out; all null and false clears it.
	 */
	public synchronized void setNextDirective(String call, Integer autoAnswerMinutes, Integer holdSeconds, boolean noCall) {
		boolean none = call == null && autoAnswerMinutes == null && holdSeconds == null && !noCall;
		nextDirective = none ? null : new String[]{call, str(autoAnswerMinutes), str(holdSeconds), noCall ? "true" : null};
	}

	/** The alarm centre ends the alarm: state NOT ACTIVE, positions NOT_ACTIVE. False if unknown. */
	public synchronized boolean endAlarm(String alarmId) {
		Alarm alarm = alarms.get(alarmId);
		if (alarm == null)
			return false;
		alarm.active = false;
		return true;
	}

	/** The account's safety timer as if set from another install (null text allowed); triggerMillis < 0 clears it. */
	public synchronized void setTimer(String phoneNumber, long triggerMillis, String text) {
		if (triggerMillis < 0)
			timers.remove(phoneNumber);
		else
			timers.put(phoneNumber, new Timer(phoneNumber, isoTime(triggerMillis), triggerMillis, text));
	}

	/** The next times requests of that XML kind (e.g. "T_Alarm") get HTTP 500 and change nothing, as a server in trouble. */
	public synchronized void failNext(String kind, int times) {
		failures.put(kind, times);
	}

	public synchronized void setApk(byte[] apk) {
		this.apk = apk;
	}

	/** Seconds the heartbeat answer gives as nextupdate (default 900). */
	public synchronized void setNextUpdate(int seconds) {
		nextUpdateSeconds = seconds;
	}

	// ---------------------------------------------------------------- read back

	public List<Received> received() {
		return new ArrayList<>(received);
	}

	/** kind: the XML root name, "alarmmedia", "profilephoto", "report", "apk", "admin" or "unknown". */
	public List<Received> received(String kind) {
		List<Received> list = new ArrayList<>();
		for (Received r : received)
			if (r.kind.equals(kind))
				list.add(r);
		return list;
	}

	/** Waits until at least count requests of that kind have been received; false on timeout. */
	public synchronized boolean await(String kind, int count, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (received(kind).size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	public synchronized Alarm alarm(String alarmId) {
		return alarms.get(alarmId);
	}

	public synchronized List<Alarm> alarms() {
		return new ArrayList<>(alarms.values());
	}

	/** The client (simid + phoneid) that last logged in with this number, or null. */
	public synchronized Client client(String phoneNumber) {
		Client found = null;
		for (Client c : clients.values())
			if (c.phoneNumber.equals(phoneNumber))
				found = c;
		return found;
	}

	public synchronized List<Client> clients() {
		return new ArrayList<>(clients.values());
	}

	public synchronized Timer timer(String phoneNumber) {
		return timers.get(phoneNumber);
	}

	public List<Media> profilePhotos() {
		return new ArrayList<>(profilePhotos);
	}

	public List<Upload> uploads() {
		return new ArrayList<>(uploads);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> headers = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				if (!h.getValue().isEmpty())
					headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
			Map<String, String> attrs = Collections.emptyMap();
			String kind;
			Reply reply;
			if (path.startsWith("/admin")) {
				kind = "admin";
				reply = admin(method, ex.getRequestURI().getRawQuery(), body);
			} else if ("GET".equals(method) && path.endsWith(".apk")) {
				kind = "apk";
				reply = apk();
			} else if ("POST".equals(method) && path.endsWith("/api/debug/upload")) {
				kind = "report";
				reply = report(headers, body);
			} else if ("POST".equals(method) && headers.containsKey("obrazo-type")) {
				kind = headers.get("obrazo-type");
				reply = media(kind, headers, body);
			} else if ("POST".equals(method)) {
				Element root = parse(body);
				if (root == null) {
					kind = "unknown";
					reply = error("Malformed request");
				} else {
					kind = root.getTagName();
					attrs = attributes(root);
					reply = takeFailure(kind) ? new Reply(500, "text/plain", "Server error") : xmlRequest(kind, attrs);
				}
			} else {
				kind = "unknown";
				reply = new Reply(404, "text/plain", "Not found");
			}
			Received r = new Received(method, path, kind, headers, attrs, body, new String(reply.body, StandardCharsets.UTF_8));
			synchronized (this) {
				received.add(r);
				notifyAll();
			}
			if (verbose)
				System.out.println(r + "\n  -> " + (kind.equals("apk") ? reply.body.length + " bytes" : r.answer));
			send(ex, reply);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, new Reply(500, "text/plain", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, Reply reply) throws IOException {
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		}
	}

	private synchronized Reply xmlRequest(String root, Map<String, String> a) {
		switch (root) {
			case "T_Initialize_Client":
				return initializeClient(a);
			case "T_Client_Settings_Req":
				return clientSettings(a);
			case "T_Register_Client":
				return registerClient(a);
			case "T_Client_Update_Req":
				return clientUpdate(a);
			case "T_Alarm":
				return alarm(a);
			case "T_Repeat_Alarm":
				return repeatAlarm(a);
			case "T_Alarm_State_Req":
				return alarmState(a);
			case "T_Call_Result_Req":
				return callResult(a);
			case "T_Location_Update":
				return locationUpdate(a);
			case "T_Position_Update":
				return positionUpdate(a);
			case "T_Timer_Req":
			case "T_Timer_Set":
			case "T_Timer_Clear":
				return timer(root, a);
			default:
				return error("Unknown request: " + root);
		}
	}

	// ---------------------------------------------------------------- the XML requests

	private Reply initializeClient(Map<String, String> a) {
		Account account = accounts.get(a.get("phonenumber"));
		String result;
		if (account == null)
			result = "NOT REGISTERED";
		else if (!account.pin.equals(a.get("pin")))
			result = "WRONG PIN";
		else if (account.revoked)
			result = "NOT ACTIVE";
		else
			result = "OK";
		if (!"OK".equals(result))
			return xml(empty("T_Initialize_Client_Res", "result", result, "servertime", serverTime()));
		Client client = new Client(a.get("simid"), a.get("phoneid"), account.phoneNumber);
		client.version = a.get("version");
		clients.put(client.simid + "/" + client.phoneid, client);
		return xml(empty("T_Initialize_Client_Res", "result", "OK", "phoneno", account.phoneNumber, "pin", account.pin,
				"servertime", serverTime(), "respenabled", "yes"));
	}

	private Reply clientSettings(Map<String, String> a) {
		Account account = accountBySimid(a.get("simid"));
		if (account == null || account.revoked)
			return error(USER_DOES_NOT_EXIST);
		StringBuilder settings = new StringBuilder();
		for (Map.Entry<String, String[]> s : account.settings.entrySet())
			settings.append(empty("setting", "key", s.getKey(), "type", s.getValue()[0], "value", s.getValue()[1],
					"visible", s.getValue().length > 2 ? s.getValue()[2] : null, "changeable", s.getValue().length > 3 ? s.getValue()[3] : null));
		account.settingsChanged = false;
		return xml("<T_Client_Settings_Res>" + settings + "</T_Client_Settings_Res>");
	}

	private Reply registerClient(Map<String, String> a) {
		Client client = clients.get(a.get("simid") + "/" + a.get("phoneid"));
		Account account = client == null ? null : accounts.get(client.phoneNumber);
		if (account == null)
			return xml(empty("T_Register_Client_Res", "result", "NOT REGISTERED", "servertime", serverTime()));
		if (a.get("devicetoken") != null)
			client.deviceToken = a.get("devicetoken");
		if (a.get("version") != null)
			client.version = a.get("version");
		return xml(empty("T_Register_Client_Res", "result", "OK", "phoneno", account.phoneNumber, "pin", account.pin,
				"respenabled", account.revoked ? "no" : "yes", "servertime", serverTime()));
	}

	private Reply clientUpdate(Map<String, String> a) {
		Account account = accountBySimid(a.get("simid"));
		if (account == null)
			return error(USER_DOES_NOT_EXIST);
		Client client = clients.get(a.get("simid") + "/" + a.get("phoneid"));
		if (client != null)
			client.heartbeats.add(a);
		return xml(empty("T_Client_Update_Res", "newsettings", String.valueOf(account.settingsChanged),
				"nextupdate", String.valueOf(nextUpdateSeconds), "respenabled", account.revoked ? "no" : "yes"));
	}

	private Reply alarm(Map<String, String> a) {
		Account account = accountBySimid(a.get("simid"));
		if (account == null || account.revoked)
			return error(USER_DOES_NOT_EXIST);
		String id = a.get("id");
		if (id == null || id.isEmpty())
			return error("Missing alarm id");
		Alarm alarm = alarms.get(id);
		if (alarm == null) {
			alarm = new Alarm(id, account.phoneNumber);
			alarms.put(id, alarm);
		}
		alarm.sends.add(a);
		alarm.active = true;
		return xml("<T_Response>" + takeDirective() + "</T_Response>");
	}

	private Reply repeatAlarm(Map<String, String> a) {
		Account account = accountBySimid(a.get("simid"));
		if (account == null || account.revoked)
			return error(USER_DOES_NOT_EXIST);
		Alarm alarm = alarms.get(a.get("id"));
		if (alarm == null || !alarm.active)
			return error(ALARM_NOT_FOUND + a.get("id"));
		alarm.children.add(a);
		return xml(empty("T_Repeat_Alarm_Res", "result", "OK"));
	}

	private Reply alarmState(Map<String, String> a) {
		Alarm alarm = alarms.get(a.get("alarmid"));
		if (alarm == null || !alarm.active)
			return xml("<T_Alarm_State_Res><state>NOT ACTIVE</state></T_Alarm_State_Res>");
		alarm.statePolls.add(a);
		return xml("<T_Alarm_State_Res><state>ACTIVE</state>" + takeDirective() + "</T_Alarm_State_Res>");
	}

	private Reply callResult(Map<String, String> a) {
		Alarm alarm = alarms.get(a.get("alarmid"));
		if (alarm == null)
			return error(NON_EXISTING_ALARM_ID);
		alarm.callResults.add(a);
		return xml(empty("T_Call_Result_Res"));
	}

	private Reply locationUpdate(Map<String, String> a) {
		Alarm alarm = alarms.get(a.get("alarmid"));
		if (alarm == null || !alarm.active)
			return error(CANT_FIND_ALARM);
		alarm.locations.add(a.get("location"));
		return xml(empty("T_Location_Update_Res", "result", "OK"));
	}

	private Reply positionUpdate(Map<String, String> a) {
		Alarm alarm = alarms.get(a.get("alarmid"));
		if (alarm == null || !alarm.active)
			return xml(empty("T_Position_Update_Res", "result", "NOT_ACTIVE"));
		alarm.positions.add(a);
		return xml(empty("T_Position_Update_Res", "result", "OK"));
	}

	private Reply timer(String root, Map<String, String> a) {
		Account account = a.get("phonenumber") != null ? accounts.get(a.get("phonenumber")) : accountBySimid(a.get("simid"));
		if (account == null || account.revoked)
			return error(USER_DOES_NOT_EXIST);
		if (a.get("pin") != null && !a.get("pin").equals(account.pin))
			return error("WRONG PIN");
		if ("T_Timer_Clear".equals(root)) {
			timers.remove(account.phoneNumber);
			return xml(empty("T_Timer_Clear_Res"));
		}
		if ("T_Timer_Req".equals(root)) {
			Timer t = timers.get(account.phoneNumber);
			if (t == null)
				return xml(empty("T_Timer_Req_Res"));
			return xml(empty("T_Timer_Req_Res", "textmessage", t.text, "triggertime", isoTime(t.triggerMillis)));
		}
		long millis;
		try {
			millis = OffsetDateTime.parse(String.valueOf(a.get("triggertime")), TRIGGER_IN).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return error("Invalid triggertime: " + a.get("triggertime"));
		}
		Timer t = new Timer(account.phoneNumber, a.get("triggertime"), millis, a.get("textmessage"));
		timers.put(account.phoneNumber, t);
		return xml(empty("T_Timer_Set_Res", "textmessage", t.text, "triggertime", isoTime(millis)));
	}

	private synchronized boolean takeFailure(String kind) {
		Integer left = failures.get(kind);
		if (left == null || left <= 0)
			return false;
		failures.put(kind, left - 1);
		return true;
	}

	private String takeDirective() {
		String[] d = nextDirective;
		nextDirective = null;
		if (d == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String[] names = {"call", "autoanswer", "hold", "nocall"};
		for (int i = 0; i < names.length; i++)
			if (d[i] != null)
				sb.append('<').append(names[i]).append('>').append(escape(d[i])).append("</").append(names[i]).append('>');
		return sb.toString();
	}

	// ---------------------------------------------------------------- media, report, APK, admin

	private synchronized Reply media(String type, Map<String, String> h, byte[] body) {
		if ("alarmmedia".equals(type)) {
			Alarm alarm = alarms.get(h.get("obrazo-alarmid"));
			if (alarm == null)
				return new Reply(404, "text/plain", ALARM_NOT_FOUND + h.get("obrazo-alarmid"));
			alarm.media.add(new Media(type, alarm.id, h.get("obrazo-time"), null, null, alarm.phoneNumber, h.get("content-type"), body));
			return new Reply(200, "text/plain", "OK");
		}
		if ("profilephoto".equals(type)) {
			Account account = accountBySimid(h.get("obrazo-simid"));
			if (account == null || account.revoked)
				return new Reply(404, "text/plain", USER_DOES_NOT_EXIST);
			profilePhotos.add(new Media(type, null, null, h.get("obrazo-phoneid"), h.get("obrazo-simid"), account.phoneNumber, h.get("content-type"), body));
			return new Reply(200, "text/plain", "OK");
		}
		return new Reply(400, "text/plain", "Unknown obrazo-type: " + type);
	}

	private Reply report(Map<String, String> h, byte[] body) {
		String boundary = null;
		for (String p : String.valueOf(h.get("content-type")).split(";")) {
			p = p.trim();
			if (p.startsWith("boundary="))
				boundary = p.substring(9).replace("\"", "");
		}
		if (boundary == null)
			return new Reply(400, "text/plain", "Not multipart");
		Upload upload = new Upload(h.get("skyresponse-brand"), h.get("skyresponse-version"), h.get("skyresponse-username"));
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n')
				start += 2;
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd >= 0 && headEnd <= end) {
				String name = null, filename = null, contentType = null;
				for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
					String lower = line.toLowerCase(Locale.ROOT);
					if (lower.startsWith("content-type:"))
						contentType = line.substring(13).trim();
					else if (lower.startsWith("content-disposition:")) {
						name = param(line, "name");
						filename = param(line, "filename");
					}
				}
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				upload.parts.add(new Part(name, filename, contentType, data));
			}
			at = next;
		}
		uploads.add(upload);
		return new Reply(200, "text/plain", "OK");
	}

	private synchronized Reply apk() {
		if (apk == null)
			return new Reply(404, "text/plain", "No APK");
		return new Reply(200, "application/vnd.android.package-archive", apk);
	}

	/**
	 * GET /admin: the state as text. POST /admin?action=...:
	 * account&phone=&pin= | setting&phone=&key=&type=&value= | revoke&phone= |
	 * directive[&call=][&autoanswer=min][&hold=s][&nocall=true] | end&alarmid= | nextupdate&seconds=
	 */
	private Reply admin(String method, String query, byte[] body) {
		if (!"POST".equals(method))
			return new Reply(200, "text/plain", status());
		Map<String, String> p = params(query);
		p.putAll(params(new String(body, StandardCharsets.UTF_8)));
		try {
			String action = String.valueOf(p.get("action"));
			switch (action) {
				case "account":
					addAccount(required(p, "phone"), required(p, "pin"));
					break;
				case "setting":
					setSetting(required(p, "phone"), required(p, "key"), p.get("type"), p.get("value"));
					break;
				case "revoke":
					revoke(required(p, "phone"));
					break;
				case "directive":
					setNextDirective(p.get("call"), integer(p.get("autoanswer")), integer(p.get("hold")), "true".equals(p.get("nocall")));
					break;
				case "end":
					if (!endAlarm(required(p, "alarmid")))
						return new Reply(404, "text/plain", ALARM_NOT_FOUND + p.get("alarmid") + "\n");
					break;
				case "nextupdate":
					setNextUpdate(Integer.parseInt(required(p, "seconds")));
					break;
				default:
					return new Reply(400, "text/plain", "Unknown action: " + action + "\n");
			}
		} catch (IllegalArgumentException e) {
			return new Reply(400, "text/plain", e.getMessage() + "\n");
		}
		return new Reply(200, "text/plain", "OK\n");
	}

	private synchronized String status() {
		StringBuilder sb = new StringBuilder();
		for (Account a : accounts.values())
			sb.append("account ").append(a.phoneNumber).append(a.revoked ? " revoked" : "").append(" settings ")
					.append(a.settings.keySet()).append(a.settingsChanged ? " (changed)" : "").append('\n');
		for (Client c : clients.values())
			sb.append("client ").append(c.phoneNumber).append(" simid ").append(c.simid).append(" phoneid ").append(c.phoneid)
					.append(" heartbeats ").append(c.heartbeats.size()).append(" token ").append(c.deviceToken).append('\n');
		for (Alarm a : alarms.values())
			sb.append(a).append('\n');
		for (Timer t : timers.values())
			sb.append("timer ").append(t.phoneNumber).append(' ').append(isoTime(t.triggerMillis)).append(' ').append(t.text).append('\n');
		sb.append("profile photos ").append(profilePhotos.size()).append(", reports ").append(uploads.size())
				.append(", apk ").append(apk == null ? "none" : apk.length + " bytes").append('\n');
		if (nextDirective != null)
			sb.append("next directive call=").append(nextDirective[0]).append(" autoanswer=").append(nextDirective[1])
					.append(" hold=").append(nextDirective[2]).append(" nocall=").append(nextDirective[3]).append('\n');
		return sb.toString();
	}

	// ---------------------------------------------------------------- helpers

	private Account account(String phoneNumber) {
		Account a = accounts.get(phoneNumber);
		if (a == null)
			throw new IllegalArgumentException("No account " + phoneNumber);
		return a;
	}

	/** The app sends as simid its phone number padded with zeros, without the first character, 15 long. */
	private Account accountBySimid(String simid) {
		for (Account a : accounts.values())
			if ((a.phoneNumber + "00000000000000000").substring(1, 16).equals(simid))
				return a;
		return null;
	}

	private static Element parse(byte[] body) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> attributes(Element e) {
		Map<String, String> map = new LinkedHashMap<>();
		NamedNodeMap list = e.getAttributes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			map.put(n.getNodeName(), n.getNodeValue());
		}
		return Collections.unmodifiableMap(map);
	}

	private static Reply xml(String content) {
		return new Reply(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content);
	}

	private static Reply error(String message) {
		return xml(empty("T_Error", "message", message));
	}

	/** An element with the given attributes (name, value pairs; null values left out) and no content. */
	private static String empty(String name, String... attrs) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			if (attrs[i + 1] != null)
				sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
		return sb.append("/>").toString();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
						continue;
					if (c == '\t' || c == '\n' || c == '\r')
						sb.append("&#").append((int) c).append(';');
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String serverTime() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd:HHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** The form the app's DateFormatTransformer reads (ISO 8601 without millis), e.g. 2024-05-01T10:00:00Z. */
	private static String isoTime(long millis) {
		return TRIGGER_OUT.format(OffsetDateTime.ofInstant(new Date(millis).toInstant(), ZoneOffset.UTC));
	}

	private static String str(Integer i) {
		return i == null ? null : String.valueOf(i);
	}

	private static Integer integer(String s) {
		return s == null || s.isEmpty() ? null : Integer.valueOf(s);
	}

	private static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.isEmpty())
			throw new IllegalArgumentException("Missing parameter " + name);
		return v;
	}

	/** URL-decoded parameters; a '+' stays a plus sign (phone numbers). */
	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode((eq < 0 ? pair : pair.substring(0, eq)).replace("+", "%2B"), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
				map.put(key.trim(), value.trim());
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// skip a malformed pair
			}
		}
		return map;
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(name + "="))
				return p.substring(name.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- state and record types

	private static final class Account {
		final String phoneNumber;
		String pin;
		boolean revoked;
		boolean settingsChanged;
		/** key -> {type, value} */
		final Map<String, String[]> settings = new LinkedHashMap<>();

		Account(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
	}

	private static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** One request as received, with the answer sent. */
	public static final class Received {
		public final String method;
		public final String path;
		/** XML root name, "alarmmedia", "profilephoto", "report", "apk", "admin" or "unknown". */
		public final String kind;
		/** header names in lower case, first value. */
		public final Map<String, String> headers;
		/** the XML root's attributes (empty for other requests). */
		public final Map<String, String> attributes;
		public final byte[] body;
		public final String answer;

		Received(String method, String path, String kind, Map<String, String> headers, Map<String, String> attributes, byte[] body, String answer) {
			this.method = method;
			this.path = path;
			this.kind = kind;
			this.headers = Collections.unmodifiableMap(headers);
			this.attributes = attributes;
			this.body = body;
			this.answer = answer;
		}

		public String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		public String attr(String name) {
			return attributes.get(name);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + kind + (attributes.isEmpty() ? " (" + body.length + " bytes)" : " " + attributes);
		}
	}

	/** A phone logged in (simid + phoneid), with its registration and heartbeats. */
	public static final class Client {
		public final String simid;
		public final String phoneid;
		public final String phoneNumber;
		public volatile String version;
		public volatile String deviceToken;
		/** attributes of each T_Client_Update_Req. */
		public final List<Map<String, String>> heartbeats = new CopyOnWriteArrayList<>();

		Client(String simid, String phoneid, String phoneNumber) {
			this.simid = simid;
			this.phoneid = phoneid;
			this.phoneNumber = phoneNumber;
		}
	}

	/** An alarm by the id the app gave it, with everything sent for it (attribute maps as received). */
	public static final class Alarm {
		public final String id;
		public final String phoneNumber;
		/** each T_Alarm sent with this id (the first, then retries). */
		public final List<Map<String, String>> sends = new CopyOnWriteArrayList<>();
		/** each T_Repeat_Alarm (child alarm). */
		public final List<Map<String, String>> children = new CopyOnWriteArrayList<>();
		public final List<Map<String, String>> positions = new CopyOnWriteArrayList<>();
		/** the location (beacon) text of each T_Location_Update. */
		public final List<String> locations = new CopyOnWriteArrayList<>();
		public final List<Map<String, String>> callResults = new CopyOnWriteArrayList<>();
		/** each T_Alarm_State_Req while active. */
		public final List<Map<String, String>> statePolls = new CopyOnWriteArrayList<>();
		public final List<Media> media = new CopyOnWriteArrayList<>();
		volatile boolean active;

		Alarm(String id, String phoneNumber) {
			this.id = id;
			this.phoneNumber = phoneNumber;
		}

		public boolean isActive() {
			return active;
		}

		@Override
		public String toString() {
			return "alarm " + id + " " + phoneNumber + (active ? " ACTIVE" : " NOT ACTIVE") + " sends " + sends.size()
					+ " children " + children.size() + " positions " + positions.size() + " locations " + locations.size()
					+ " callResults " + callResults.size() + " statePolls " + statePolls.size() + " media " + media.size();
		}
	}

	/** An uploaded photo or sound (alarmmedia) or profile photo. */
	public static final class Media {
		public final String type;
		public final String alarmId;
		public final String time;
		public final String phoneId;
		public final String simId;
		public final String phoneNumber;
		public final String contentType;
		public final byte[] data;

		Media(String type, String alarmId, String time, String phoneId, String simId, String phoneNumber, String contentType, byte[] data) {
			this.type = type;
			this.alarmId = alarmId;
			this.time = time;
			this.phoneId = phoneId;
			this.simId = simId;
			this.phoneNumber = phoneNumber;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** The safety timer of an account. */
	public static final class Timer {
		public final String phoneNumber;
		/** as the app sent it */
		public final String triggerTime;
		public final long triggerMillis;
		public final String text;

		Timer(String phoneNumber, String triggerTime, long triggerMillis, String text) {
			this.phoneNumber = phoneNumber;
			this.triggerTime = triggerTime;
			this.triggerMillis = triggerMillis;
			this.text = text;
		}
	}

	/** A problem report (multipart POST /api/debug/upload). */
	public static final class Upload {
		public final String brand;
		public final String version;
		public final String username;
		public final List<Part> parts = new CopyOnWriteArrayList<>();

		Upload(String brand, String version, String username) {
			this.brand = brand;
			this.version = version;
			this.username = username;
		}

		public Part part(String name) {
			for (Part p : parts)
				if (name.equals(p.name))
					return p;
			return null;
		}
	}

	public static final class Part {
		public final String name;
		public final String filename;
		public final String contentType;
		public final byte[] data;

		Part(String name, String filename, String contentType, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	// ---------------------------------------------------------------- command line

	/** [port] [phoneNumber pin]... [file.apk] */
	public static void main(String[] args) throws Exception {
		int port = 8080;
		int i = 0;
		if (args.length > 0 && args[0].matches("\\d{1,5}")) {
			port = Integer.parseInt(args[0]);
			i = 1;
		}
		AlarmServerStub stub = new AlarmServerStub(port);
		for (; i < args.length; i++) {
			if (args[i].endsWith(".apk")) {
				stub.setApk(Files.readAllBytes(new File(args[i]).toPath()));
			} else if (i + 1 < args.length) {
				stub.addAccount(args[i], args[i + 1]);
				i++;
			} else {
				System.err.println("usage: AlarmServerStub [port] [phoneNumber pin]... [file.apk]");
				System.exit(2);
			}
		}
		stub.verbose = true;
		stub.start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		System.out.println("Alarm server stand-in on " + stub.getUrl() + " (set key_server_url to it)");
		System.out.print(stub.status());
		System.out.println("State: GET " + stub.getUrl() + "admin; alarm centre: POST " + stub.getUrl() + "admin?action=...");
		new CountDownLatch(1).await();
	}
}
