/*
 * Stand-in for the product's own cloud backend, which cannot be had here: the cloud sync service
 * (SOAP action SyncXml at {cloudServiceUrl}/share/connect.asmx), its messaging endpoint for support
 * logs ({cloudServiceUrl}/share/Messaging.asmx), device activation (POST
 * {v4ApiUrl}/api/v4/DeviceActivation) and reactivation (POST {v3ApiUrl}/devices/activate/{code}).
 *
 * One small HTTP server (JDK only) on this machine. It keeps its own company data, loaded from the
 * data file stubs/cloudstub/company.xml, answers from that data and from what it has been sent, and
 * stores what the app sends (time records, sessions, data items, field notes, audits, entities
 * created on the device, crumbs, support logs). Tests reach the stored data and change the company
 * data through the plain Java methods at the end of this class.
 *
 * Request documents are the ones synchronization.RequestWriter writes:
 *   <jobClockNET schemaID="100"><command>C</command><authentication>(authToken | email,
 *   password)</authentication>[<packet schemaID="100" createdDate><device/><application/>payload
 *   </packet>]</jobClockNET>
 * with C = authCheck (no packet), refresh (payload <refresh fromDate [segmentID]>[<pin>]),
 * activity (payload sessions, dataTypeItems, fieldNotes, employees, sites, activities, equipment,
 * audits, crumbs) or crumbHistory (payload <crumbHistory employeeGuid startDate endDate/>).
 * Replies are the jobClockNET documents synchronization.ResponseHandler and
 * geotrakker.CrumbResponseHandler parse, inside a SOAP envelope.
 *
 * Start: CloudStub.start(port) (0 = a free port), or `java cloudstub.CloudStub [port [dataFile]]`.
 * The app's CorePrefs cloudServiceUrl, v4ApiUrl and v3ApiUrl are all set to url().
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public final class CloudStub {

    /** Where the data file is looked for when no path is given (relative to the working dir). */
    public static final String DEFAULT_DATA_FILE = "stubs/cloudstub/company.xml";

    private static final String SERVICE_NAMESPACE = "http://services.vendor.example/";
    private static final String SCHEMA_ID = "100";
    private static final DateTimeFormatter XML_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /** Entity sections of a refresh packet, in the order they are written (groups after members). */
    private static final String[] SECTIONS = {"employees", "sites", "activities", "equipment", "groups", "dataTypes", "dataTypeItems", "storyboards"};
    private static final String[] ENTITY_TAGS = {"employee", "site", "activity", "equip", "group", "dataType", "dataItem", "storyboard"};

    /** Employee attributes that only the data file uses; they are resolved into elements. */
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_POLICY_GROUP = "policyGroup";

    // ------------------------------------------------------------------------------------------
    // Model

    private static final class Entity {
        final String section;
        final String guid;
        /** The entity element in data-file form (plain pin, role attribute); owned by {@link #store}. */
        Element xml;
        /** dataTypeItems only: the data type the item belongs to. */
        String dataTypeGuid;
        long modified;
        String createdDate;
        boolean deleted;

        Entity(String section, String guid) {
            this.section = section;
            this.guid = guid;
        }
    }

    private static final class Account {
        String email;
        String password;
        boolean disabled;
    }

    private static final class ActivationCode {
        String code;
        LocalDate expires;
    }

    private static final class Token {
        String token;
        String code;
        String deviceId;
        String deviceName;
        boolean disabled;
    }

    private static final class Crumb {
        String employeeGuid;
        String kind;
        String createdDate;
        Element geoCoordinate;
    }

    /** Identity of an authenticated request: account email or activation token. */
    private static final class Caller {
        final String kind;
        final String id;

        Caller(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    /** Error reply: a jobClockNET message with type Error. */
    private static final class SyncError extends Exception {
        final int code;
        final String section;

        SyncError(int code, String section, String message) {
            super(message);
            this.code = code;
            this.section = section;
        }
    }

    private final Object lock = new Object();
    /** Owner document of every stored element. */
    private final Document store;

    private String companyGuid;
    private String companyName;
    private String companyCode;
    private boolean companyDisabled;
    private final List<String[]> licenses = new ArrayList<>();
    private String[] application = new String[3];

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, ActivationCode> activationCodes = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final List<String[]> roles = new ArrayList<>();
    private final List<Element> policyGroups = new ArrayList<>();
    private final Map<String, LinkedHashMap<String, Entity>> entities = new LinkedHashMap<>();
    private final Map<String, String> equipmentTypeNames = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> emSettings = new LinkedHashMap<>();
    private boolean dstFollow;
    private String dstZone;
    private String dstDelta;

    /** Last stamp handed out (epoch seconds): packet dates and modification stamps never repeat. */
    private long lastStamp;

    // What the app has sent
    private final Map<String, Map<String, String>> rawEvents = new LinkedHashMap<>();
    private final List<String> sessions = new ArrayList<>();
    private final Map<String, Map<String, String>> receivedDataItems = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> fieldNotes = new LinkedHashMap<>();
    private final List<String> audits = new ArrayList<>();
    private final List<Map<String, String>> deviceEntities = new ArrayList<>();
    private final List<Crumb> crumbs = new ArrayList<>();
    private final List<String> logPosts = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // ------------------------------------------------------------------------------------------
    // Start and stop

    private CloudStub(File dataFile) throws Exception {
        store = newDocumentBuilder().newDocument();
        for (String section : SECTIONS)
            entities.put(section, new LinkedHashMap<>());
        load(dataFile);
    }

    /** Starts the service on 127.0.0.1 with the shipped data file; port 0 takes a free port. */
    public static CloudStub start(int port) {
        return start(port, findDataFile());
    }

    /** Starts the service on 127.0.0.1 with the given data file; port 0 takes a free port. */
    public static CloudStub start(int port, File dataFile) {
        try {
            CloudStub stub = new CloudStub(dataFile);
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            stub.server.createContext("/", stub::handle);
            stub.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloudstub");
                t.setDaemon(true);
                return t;
            });
            stub.server.setExecutor(stub.executor);
            stub.server.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("CloudStub could not start: " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to store in cloudServiceUrl, v4ApiUrl and v3ApiUrl. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = args.length > 1 ? new File(args[1]) : findDataFile();
        CloudStub stub = start(port, dataFile);
        System.out.println("CloudStub (" + stub.companyName + ") listening at " + stub.url());
        System.out.println("  SOAP SyncXml   " + stub.url() + "/share/connect.asmx");
        System.out.println("  messaging      " + stub.url() + "/share/Messaging.asmx");
        System.out.println("  activation v4  " + stub.url() + "/api/v4/DeviceActivation");
        System.out.println("  activation v3  " + stub.url() + "/devices/activate/{code}");
        System.out.println("Set CorePrefs cloudServiceUrl, v4ApiUrl and v3ApiUrl to " + stub.url());
        Thread.currentThread().join();
    }

    private static File findDataFile() {
        String property = System.getProperty("cloudstub.data");
        if (property != null)
            return new File(property);

        // the working directory, then the directories above the compiled class
        File candidate = new File(DEFAULT_DATA_FILE);
        if (candidate.isFile())
            return candidate;
        try {
            File dir = new File(CloudStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                candidate = new File(dir, DEFAULT_DATA_FILE);
                if (candidate.isFile())
                    return candidate;
                candidate = new File(dir, "cloudstub/company.xml");
                if (candidate.isFile())
                    return candidate;
            }
        } catch (Exception e) {
            // fall through
        }
        return new File(DEFAULT_DATA_FILE);
    }

    // ------------------------------------------------------------------------------------------
    // Loading the data file

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // errors are reported through the exception only, not printed
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        return builder;
    }

    private void load(File dataFile) throws Exception {
        Document doc;
        if (dataFile.isFile()) {
            doc = newDocumentBuilder().parse(dataFile);
        } else {
            // the data file may also be on the class path
            try (InputStream in = CloudStub.class.getResourceAsStream("/cloudstub/company.xml")) {
                if (in == null)
                    throw new IOException("data file not found: " + dataFile.getAbsolutePath());
                doc = newDocumentBuilder().parse(in);
            }
        }
        Element root = doc.getDocumentElement();
        long stamp = nextStamp();

        Element company = child(root, "company");
        companyGuid = company.getAttribute("guid");
        companyName = company.getAttribute("name");
        companyCode = company.getAttribute("code");
        companyDisabled = "true".equalsIgnoreCase(company.getAttribute("disabled"));
        for (Element license : children(child(company, "licenses"), "license"))
            licenses.add(new String[]{license.getAttribute("application"), license.getAttribute("count")});
        Element app = child(company, "application");
        if (app != null)
            application = new String[]{app.getAttribute("name"), app.getAttribute("version"), attrOrNull(app, "saasApp")};

        for (Element e : children(child(root, "accounts"), "account")) {
            Account a = new Account();
            a.email = e.getAttribute("email");
            a.password = e.getAttribute("password");
            a.disabled = "true".equalsIgnoreCase(e.getAttribute("disabled"));
            accounts.put(a.email.toLowerCase(Locale.US), a);
        }

        for (Element e : children(child(root, "activationCodes"), "activationCode"))
            addActivationCode(e.getAttribute("code"), LocalDate.parse(e.getAttribute("expires")));

        for (Element e : children(child(root, "roles"), "role"))
            roles.add(new String[]{e.getAttribute("guid"), e.getAttribute("summationMask"), e.getAttribute("name")});

        for (Element e : children(child(root, "employeePolicyGroups"), "policyGroup"))
        {
            Element copy = (Element) store.importNode(e, true);
            stripWhitespace(copy);
            policyGroups.add(copy);
        }

        for (int i = 0; i < SECTIONS.length; i++) {
            Element section = child(root, SECTIONS[i]);
            if (section == null)
                continue;
            if (SECTIONS[i].equals("dataTypeItems")) {
                for (Element items : children(section, "dataItems"))
                    for (Element item : children(items, "dataItem"))
                        putEntity(SECTIONS[i], item, items.getAttribute("dataTypeGuid"), stamp);
            } else {
                for (Element e : children(section, ENTITY_TAGS[i]))
                    putEntity(SECTIONS[i], e, null, stamp);
            }
        }

        for (Element e : children(child(root, "settings"), "setting"))
            settings.put(e.getAttribute("name"), e.getTextContent());
        for (Element e : children(child(root, "emSettings"), "emSetting"))
            emSettings.put(e.getAttribute("name"), e.getTextContent());

        Element dst = child(root, "daylightSavingsTime");
        if (dst != null) {
            dstFollow = "true".equalsIgnoreCase(dst.getAttribute("follow"));
            dstZone = dst.getAttribute("zone");
            dstDelta = dst.getAttribute("delta");
        }
    }

    /** Stores a copy of the element as the entity's current state. */
    private Entity putEntity(String section, Element source, String dataTypeGuid, long stamp) {
        Element copy = (Element) store.importNode(source, true);
        stripWhitespace(copy);
        String guid = copy.getAttribute("guid").toUpperCase(Locale.US);
        Entity entity = entities.get(section).get(guid);
        if (entity == null) {
            entity = new Entity(section, guid);
            entity.createdDate = formatUtc(stamp);
            entities.get(section).put(guid, entity);
        }
        if (copy.hasAttribute("createdDate"))
            entity.createdDate = copy.getAttribute("createdDate");
        entity.xml = copy;
        entity.dataTypeGuid = dataTypeGuid;
        entity.modified = stamp;
        entity.deleted = false;

        if (section.equals("equipment")) {
            Element type = child(copy, "type");
            if (type != null && !type.getTextContent().isEmpty())
                equipmentTypeNames.put(type.getAttribute("guid").toUpperCase(Locale.US), type.getTextContent());
        }
        return entity;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            String lowerPath = path.toLowerCase(Locale.US);

            if (!method.equals("POST")) {
                send(exchange, 405, "text/plain; charset=utf-8", "CloudStub: only POST is served here (" + method + " " + path + ")");
            } else if (lowerPath.equals("/share/connect.asmx")) {
                send(exchange, 200, "text/xml; charset=utf-8", soapSync(exchange, text));
            } else if (lowerPath.equals("/share/messaging.asmx")) {
                send(exchange, 200, "text/xml; charset=utf-8", soapMessaging(exchange, text));
            } else if (lowerPath.equals("/api/v4/deviceactivation")) {
                Map<String, Object> json = MiniJson.parseObject(text);
                Object code = json.get("activationCode");
                activate(exchange, code == null ? null : code.toString(), json, "v4");
            } else if (lowerPath.startsWith("/devices/activate/")) {
                String code = URLDecoder.decode(path.substring("/devices/activate/".length()), "UTF-8");
                Map<String, Object> json;
                try {
                    json = MiniJson.parseObject(text);
                } catch (IllegalArgumentException e) {
                    json = new LinkedHashMap<>();
                }
                activate(exchange, code, json, "v3");
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "CloudStub: no such endpoint " + path);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "application/json; charset=utf-8", MiniJson.object("errorMessage", "Bad request: " + e.getMessage()));
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", "CloudStub error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Activation (v4 DeviceActivation, v3 devices/activate)

    private static String normalizeCode(String code) {
        StringBuilder sb = new StringBuilder();
        for (char c : code.toCharArray())
            if (Character.isLetterOrDigit(c))
                sb.append(Character.toLowerCase(c));
        return sb.toString();
    }

    private void activate(HttpExchange exchange, String code, Map<String, Object> json, String api) throws IOException {
        int status;
        String reply;
        synchronized (lock) {
            Map<String, String> record = record("activation-" + api);
            record.put("activationCode", code);
            ActivationCode known = code == null ? null : activationCodes.get(normalizeCode(code));

            if (code == null || code.trim().isEmpty()) {
                status = 400;
                reply = MiniJson.object("errorMessage", "An activation code is required.");
            } else if (known == null) {
                status = 404;
                reply = MiniJson.object("errorMessage", "Activation code " + code + " was not found.");
            } else if (known.expires.isBefore(LocalDate.now())) {
                status = 400;
                reply = MiniJson.object("errorMessage", "Activation code " + code + " expired on " + known.expires + ".");
            } else if (companyDisabled) {
                status = 400;
                reply = MiniJson.object("errorMessage", "The company account is disabled.");
            } else {
                Token token = new Token();
                token.token = newToken();
                token.code = known.code;
                token.deviceId = json.get("deviceId") == null ? null : json.get("deviceId").toString();
                token.deviceName = json.get("deviceName") == null ? null : json.get("deviceName").toString();
                tokens.put(token.token, token);
                if (token.deviceId != null) {
                    Map<String, String> device = device(token.deviceId);
                    if (token.deviceName != null)
                        device.put("nickname", token.deviceName);
                    device.put("activationCode", known.code);
                }
                record.put("token", token.token);
                status = 200;
                reply = MiniJson.object("authToken", token.token, "companyName", companyName, "companyCode", companyCode);
            }
            record.put("status", String.valueOf(status));
        }
        send(exchange, status, "application/json; charset=utf-8", reply);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: messaging (support logs)

    private String soapMessaging(HttpExchange exchange, String body) {
        // The log text is inserted into the envelope as it is and need not be well-formed XML.
        String text = body;
        int start = body.indexOf("<Packet>");
        int end = body.lastIndexOf("</Packet>");
        if (start >= 0 && end > start)
            text = body.substring(start + "<Packet>".length(), end);
        synchronized (lock) {
            logPosts.add(text);
            Map<String, String> record = record("Send");
            record.put("soapAction", exchange.getRequestHeaders().getFirst("SOAPAction"));
            record.put("length", String.valueOf(text.length()));
        }
        return envelope("Send", "Received " + text.length() + " characters (log " + logPosts.size() + ")");
    }

    private static String envelope(String action, String resultText) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + action + "Response xmlns=\"" + SERVICE_NAMESPACE + "\"><" + action + "Result>"
                + resultText
                + "</" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>";
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: SyncXml

    private String soapSync(HttpExchange exchange, String body) {
        StringBuilder reply = new StringBuilder();
        synchronized (lock) {
            Map<String, String> record = record("SyncXml");
            record.put("soapAction", exchange.getRequestHeaders().getFirst("SOAPAction"));
            try {
                Element request = findJobClockNet(body);
                if (request == null)
                    throw new SyncError(203, "Request", "The request holds no jobClockNET document.");
                syncXml(request, record, reply);
                record.put("errorCode", "0");
            } catch (SyncError e) {
                record.put("errorCode", String.valueOf(e.code));
                reply.setLength(0);
                reply.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\">");
                reply.append("<messages><message id=\"").append(e.code).append("\" type=\"Error\" section=\"")
                        .append(esc(e.section)).append("\">").append(esc(e.getMessage())).append("</message></messages>");
                reply.append("</jobClockNET>");
            }
        }
        return envelope("SyncXml", reply.toString());
    }

    private Element findJobClockNet(String body) throws SyncError {
        Document doc;
        try {
            doc = newDocumentBuilder().parse(new ByteArrayInputStream(body.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new SyncError(208, "Request", "The request is not well-formed XML: " + e.getMessage());
        }
        return findElement(doc.getDocumentElement(), "jobClockNET");
    }

    private void syncXml(Element request, Map<String, String> record, StringBuilder reply) throws SyncError {
        if (!SCHEMA_ID.equals(request.getAttribute("schemaID")))
            throw new SyncError(209, "jobClockNET", "The schemaID is missing or not supported.");

        Element commandElement = child(request, "command");
        if (commandElement == null)
            throw new SyncError(210, "Command", "The command section is missing.");
        String command = commandElement.getTextContent().trim();
        record.put("command", command);

        Caller caller = authenticate(child(request, "authentication"));
        record.put("auth", caller.kind);
        record.put("identity", caller.id);

        if (command.equals("authCheck")) {
            reply.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\">");
            reply.append("<companyGuid>").append(companyGuid).append("</companyGuid>");
            reply.append("</jobClockNET>");
            return;
        }

        if (!command.equals("refresh") && !command.equals("activity") && !command.equals("crumbHistory"))
            throw new SyncError(210, "Command", "Unknown command '" + command + "'.");

        Element packet = child(request, "packet");
        if (packet == null)
            throw new SyncError(203, "Packet", "The packet section is missing.");
        if (!SCHEMA_ID.equals(packet.getAttribute("schemaID")))
            throw new SyncError(214, "Packet", "The packet did not pass validation.");
        Element device = child(packet, "device");
        if (device == null || device.getAttribute("installID").isEmpty())
            throw new SyncError(212, "Device", "The device section is missing.");
        if (child(packet, "application") == null)
            throw new SyncError(213, "Application", "The application section is missing.");

        String installId = device.getAttribute("installID");
        record.put("installID", installId);
        Map<String, String> deviceInfo = device(installId);
        Element nickname = child(device, "name");
        if (nickname != null && !nickname.getTextContent().isEmpty())
            deviceInfo.put("nickname", nickname.getTextContent());
        deviceInfo.put("lastRefreshDate", device.getAttribute("lastRefreshDate"));
        deviceInfo.put("identity", caller.id);
        Element app = child(packet, "application");
        Element version = app == null ? null : child(app, "version");
        if (version != null)
            deviceInfo.put("appVersion", version.getTextContent());

        switch (command) {
            case "refresh":
                refresh(packet, record, reply);
                break;
            case "activity":
                activity(packet, installId, record, reply);
                break;
            default:
                crumbHistory(packet, record, reply);
                break;
        }
    }

    /** Email and password of an account, or a token from an activation. */
    private Caller authenticate(Element auth) throws SyncError {
        if (auth == null)
            throw new SyncError(211, "Authentication", "The authentication section is missing.");
        if (companyDisabled)
            throw new SyncError(220, "Authentication", "The company account is disabled.");

        Element tokenElement = child(auth, "authToken");
        if (tokenElement != null) {
            Token token = tokens.get(tokenElement.getTextContent().trim());
            if (token == null)
                throw new SyncError(200, "Authentication", "The device token is not valid.");
            if (token.disabled)
                throw new SyncError(221, "Authentication", "The user account is disabled.");
            return new Caller("token", token.token);
        }

        Element email = child(auth, "email");
        Element password = child(auth, "password");
        if (email == null || password == null)
            throw new SyncError(211, "Authentication", "Email and password, or a token, are required.");
        Account account = accounts.get(email.getTextContent().trim().toLowerCase(Locale.US));
        if (account == null || !account.password.equals(password.getTextContent()))
            throw new SyncError(200, "Authentication", "The email or password is incorrect.");
        if (account.disabled)
            throw new SyncError(221, "Authentication", "The user account is disabled.");
        return new Caller("email", account.email);
    }

    // ------------------------------------------------------------------------------------------
    // refresh

    private void refresh(Element packet, Map<String, String> record, StringBuilder reply) throws SyncError {
        Element refresh = child(packet, "refresh");
        if (refresh == null)
            throw new SyncError(217, "Refresh", "The refresh section is missing.");
        LocalDateTime fromDate;
        try {
            fromDate = LocalDateTime.parse(refresh.getAttribute("fromDate").substring(0, 19), XML_DATE);
        } catch (Exception e) {
            throw new SyncError(217, "Refresh", "The fromDate is not a date: " + refresh.getAttribute("fromDate"));
        }
        long from = fromDate.toEpochSecond(ZoneOffset.UTC);
        // A date far in the future asks for the company setup only; 1970 asks for everything.
        boolean provisioning = fromDate.getYear() >= 9000;
        boolean full = !provisioning && from <= 0;
        String kind = provisioning ? "provision" : full ? "full" : "incremental";
        record.put("refresh", kind);
        record.put("fromDate", refresh.getAttribute("fromDate"));

        StringBuilder messages = new StringBuilder();
        Element pinElement = child(refresh, "pin");
        if (pinElement != null && !provisioning) {
            String pin = decodePin(pinElement.getTextContent().trim());
            record.put("pin", pin);
            if (findEmployeeWithPin(pin) == null)
                messages.append("<message id=\"235\" type=\"Error\" section=\"Refresh\">No employee has the PIN that was sent.</message>");
        }

        long created = nextStamp();
        record.put("packetCreatedDate", formatUtc(created));

        reply.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\">");
        reply.append("<companyGuid>").append(companyGuid).append("</companyGuid>");
        if (messages.length() > 0)
            reply.append("<messages>").append(messages).append("</messages>");
        reply.append("<packet createdDate=\"").append(formatUtc(created)).append("\">");

        writeApplication(reply);
        writeLicenses(reply);
        writeSettings(reply);
        writeDaylightSavingsTime(reply);

        int count = 0;
        if (!provisioning) {
            reply.append("<security><roles>");
            for (String[] role : roles)
                reply.append("<role guid=\"").append(role[0]).append("\" summationMask=\"").append(role[1]).append("\"/>");
            reply.append("</roles></security>");

            reply.append("<employeePolicyGroups>");
            for (Element policyGroup : policyGroups)
                writeElement(reply, policyGroup);
            reply.append("</employeePolicyGroups>");

            for (int i = 0; i < SECTIONS.length; i++)
                count += writeSection(reply, SECTIONS[i], ENTITY_TAGS[i], full, from);
        }
        record.put("entities", String.valueOf(count));

        reply.append("</packet>");
        reply.append("</jobClockNET>");
    }

    private void writeApplication(StringBuilder sb) {
        if (application[0] == null)
            return;
        sb.append("<application><name>").append(esc(application[0])).append("</name>");
        sb.append("<version>").append(esc(application[1])).append("</version>");
        if (application[2] != null)
            sb.append("<saasApp>").append(esc(application[2])).append("</saasApp>");
        sb.append("</application>");
    }

    private void writeLicenses(StringBuilder sb) {
        sb.append("<system><licenses>");
        for (String[] license : licenses)
            sb.append("<license application=\"").append(esc(license[0])).append("\" count=\"").append(esc(license[1])).append("\">")
                    .append(esc(license[1])).append("</license>");
        sb.append("</licenses></system>");
    }

    private void writeSettings(StringBuilder sb) {
        sb.append("<settings>");
        for (Map.Entry<String, String> setting : settings.entrySet())
            sb.append("<setting name=\"").append(esc(setting.getKey())).append("\">").append(esc(setting.getValue())).append("</setting>");
        sb.append("<setting name=\"MobileConfig\"><emMobileConfig><emSettings>");
        for (Map.Entry<String, String> setting : emSettings.entrySet())
            sb.append("<emSetting name=\"").append(esc(setting.getKey())).append("\">").append(esc(setting.getValue())).append("</emSetting>");
        sb.append("</emSettings></emMobileConfig></setting>");
        sb.append("</settings>");
    }

    private void writeDaylightSavingsTime(StringBuilder sb) {
        if (dstZone == null || dstZone.isEmpty())
            return;
        ZoneRules rules = ZoneId.of(dstZone).getRules();
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        ZoneOffsetTransition start = null;
        ZoneOffsetTransition end = null;
        ZoneOffsetTransition t = rules.nextTransition(LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC));
        while (t != null && t.getInstant().atZone(ZoneOffset.UTC).getYear() == year) {
            if (t.isGap() && start == null)
                start = t;
            else if (t.isOverlap() && end == null)
                end = t;
            t = rules.nextTransition(t.getInstant());
        }
        if (start == null || end == null)
            return;
        sb.append("<daylightSavingsTime follow=\"").append(dstFollow).append("\">");
        sb.append("<start>").append(formatUtc(start.getInstant().getEpochSecond())).append("</start>");
        sb.append("<end>").append(formatUtc(end.getInstant().getEpochSecond())).append("</end>");
        sb.append("<delta>").append(esc(dstDelta)).append("</delta>");
        sb.append("</daylightSavingsTime>");
    }

    /**
     * A full refresh writes every live entity; an incremental one the entities changed since
     * fromDate, removed ones with status 0.
     */
    private int writeSection(StringBuilder sb, String section, String tag, boolean full, long from) {
        List<Entity> selected = new ArrayList<>();
        for (Entity entity : entities.get(section).values()) {
            if (full ? !entity.deleted : entity.modified >= from)
                selected.add(entity);
        }
        if (selected.isEmpty())
            return 0;

        sb.append('<').append(section).append('>');
        if (section.equals("dataTypeItems")) {
            Map<String, List<Entity>> byType = new LinkedHashMap<>();
            for (Entity entity : selected)
                byType.computeIfAbsent(entity.dataTypeGuid, k -> new ArrayList<>()).add(entity);
            for (Map.Entry<String, List<Entity>> type : byType.entrySet()) {
                sb.append("<dataItems dataTypeGuid=\"").append(esc(type.getKey())).append("\">");
                for (Entity entity : type.getValue())
                    writeEntity(sb, entity);
                sb.append("</dataItems>");
            }
        } else {
            for (Entity entity : selected)
                writeEntity(sb, entity);
        }
        sb.append("</").append(section).append('>');
        return selected.size();
    }

    /** Writes the entity in wire form: createdDate and status added, data-file shorthands resolved. */
    private void writeEntity(StringBuilder sb, Entity entity) {
        Element e = entity.xml;
        boolean employee = entity.section.equals("employees");

        sb.append('<').append(e.getLocalName());
        sb.append(" guid=\"").append(esc(e.getAttribute("guid"))).append('"');
        sb.append(" createdDate=\"").append(esc(entity.createdDate)).append('"');
        if (entity.deleted)
            sb.append(" status=\"0\"");
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (name.equals("guid") || name.equals("createdDate") || name.equals("status") || name.startsWith("xmlns"))
                continue;
            if (employee && (name.equals(ATTR_ROLE) || name.equals(ATTR_POLICY_GROUP)))
                continue;
            sb.append(' ').append(name).append("=\"").append(esc(a.getValue())).append('"');
        }
        sb.append('>');

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(esc(n.getNodeValue()));
                continue;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element c = (Element) n;
            if (employee && c.getLocalName().equals("pin")) {
                sb.append("<pin>").append(Base64.getEncoder().encodeToString(c.getTextContent().getBytes(StandardCharsets.UTF_8))).append("</pin>");
            } else if (entity.section.equals("equipment") && c.getLocalName().equals("type") && c.getTextContent().isEmpty()) {
                // a type sent from the device carries only its guid
                String name = equipmentTypeNames.get(c.getAttribute("guid").toUpperCase(Locale.US));
                sb.append("<type guid=\"").append(esc(c.getAttribute("guid"))).append("\">").append(esc(name == null ? "Equipment" : name)).append("</type>");
            } else if (entity.section.equals("dataTypes") && c.getLocalName().equals("field") && !c.hasAttribute("createdDate")) {
                // each field is a row of its own on the device (tb_DataTypeField.CreatedDate is NOT
                // NULL): it carries its type's createdDate
                Element field = (Element) c.cloneNode(true);
                field.setAttribute("createdDate", entity.createdDate);
                writeElement(sb, field);
            } else {
                writeElement(sb, c);
            }
        }

        if (employee) {
            String role = e.getAttribute(ATTR_ROLE);
            if (!role.isEmpty())
                sb.append("<security><roles><role guid=\"").append(esc(role)).append("\"/></roles></security>");
            String policyGroup = e.getAttribute(ATTR_POLICY_GROUP);
            if (!policyGroup.isEmpty())
                sb.append("<policyGroup guid=\"").append(esc(policyGroup)).append("\"/>");
        }
        sb.append("</").append(e.getLocalName()).append('>');
    }

    // ------------------------------------------------------------------------------------------
    // activity (sync send phase, time records after a clock event, crumb upload)

    private void activity(Element packet, String installId, Map<String, String> record, StringBuilder reply) {
        long stamp = nextStamp();
        int events = 0;
        int items = 0;
        int notes = 0;
        int entityCount = 0;
        int crumbCount = 0;
        int auditCount = 0;

        for (Element section = firstChildElement(packet); section != null; section = nextElement(section)) {
            switch (section.getLocalName()) {
                case "sessions":
                    for (Element session : children(section, "session")) {
                        sessions.add(serialize(session));
                        events += storeSession(session, installId);
                    }
                    break;
                case "dataTypeItems":
                    for (Element dataItems : children(section, "dataItems"))
                        for (Element item : children(dataItems, "dataItem")) {
                            storeDataItem(dataItems.getAttribute("dataTypeGuid"), item, installId, stamp);
                            items++;
                        }
                    break;
                case "fieldNotes":
                    for (Element note : children(section, "fieldNote")) {
                        storeFieldNote(note, installId);
                        notes++;
                    }
                    break;
                case "employees":
                case "sites":
                case "activities":
                case "equipment":
                    for (Element entity = firstChildElement(section); entity != null; entity = nextElement(entity))
                        entityCount += storeDeviceEntity(section.getLocalName(), entity, installId, stamp);
                    break;
                case "audits":
                    for (Element audit = firstChildElement(section); audit != null; audit = nextElement(audit)) {
                        audits.add(serialize(audit));
                        auditCount++;
                    }
                    break;
                case "crumbs":
                    for (Element crumb : children(section, "crumb")) {
                        Crumb c = new Crumb();
                        c.employeeGuid = attrOrNull(crumb, "employeeGuid");
                        c.kind = crumb.getAttribute("kind");
                        c.createdDate = crumb.getAttribute("createdDate");
                        Element geo = child(crumb, "geoCoordinate");
                        c.geoCoordinate = geo == null ? null : (Element) store.importNode(geo, true);
                        crumbs.add(c);
                        crumbCount++;
                    }
                    break;
                default:
                    break;
            }
        }

        record.put("rawEvents", String.valueOf(events));
        record.put("dataItems", String.valueOf(items));
        record.put("fieldNotes", String.valueOf(notes));
        record.put("entities", String.valueOf(entityCount));
        record.put("crumbs", String.valueOf(crumbCount));
        record.put("audits", String.valueOf(auditCount));

        // The acknowledgement carries no packet: the app parses it without a data context.
        reply.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\">");
        reply.append("<companyGuid>").append(companyGuid).append("</companyGuid>");
        reply.append("<receipt rawEvents=\"").append(events).append("\" dataItems=\"").append(items)
                .append("\" fieldNotes=\"").append(notes).append("\" entities=\"").append(entityCount)
                .append("\" crumbs=\"").append(crumbCount).append("\" audits=\"").append(auditCount).append("\"/>");
        reply.append("</jobClockNET>");
    }

    private int storeSession(Element session, String installId) {
        int count = 0;
        Element clock = child(session, "clock");
        Element serial = clock == null ? null : child(clock, "serialNumber");
        Element rawEventsElement = child(session, "rawEvents");
        if (rawEventsElement == null)
            return 0;
        for (Element raw : children(rawEventsElement, "rawEvent")) {
            Map<String, String> event = new LinkedHashMap<>();
            event.put("guid", raw.getAttribute("guid"));
            event.put("sessionGuid", session.getAttribute("guid"));
            event.put("createdByGuid", attrOrNull(session, "createdByGuid"));
            event.put("installID", installId);
            event.put("serialNumber", serial == null ? null : serial.getTextContent());
            for (String attribute : new String[]{"date", "createdDate", "networkDate", "timeZoneOffset", "clockMode"})
                event.put(attribute, attrOrNull(raw, attribute));
            event.put("employeeGuid", text(raw, "entityID"));
            event.put("jobsiteGuid", text(raw, "locationID"));
            event.put("costCodeGuid", text(raw, "activityID"));
            event.put("comment", text(raw, "comment"));
            Element equipment = child(raw, "equipment");
            if (equipment != null) {
                StringBuilder guids = new StringBuilder();
                for (Element g : children(equipment, "equipGuid"))
                    guids.append(guids.length() > 0 ? "," : "").append(g.getTextContent());
                event.put("equipmentGuids", guids.toString());
            }
            Element geo = child(raw, "geoCoordinate");
            if (geo != null) {
                event.put("latitude", text(geo, "latitude"));
                event.put("longitude", text(geo, "longitude"));
            }
            Element blobs = child(raw, "blobs");
            event.put("photos", String.valueOf(blobs == null ? 0 : children(blobs, "blob").size()));
            event.put("receivedAt", formatUtc(nowSeconds()));
            // a resend after a failed reply replaces the earlier copy
            rawEvents.put(event.get("guid").toUpperCase(Locale.US), event);
            count++;
        }
        return count;
    }

    private void storeDataItem(String dataTypeGuid, Element item, String installId, long stamp) {
        Map<String, String> received = new LinkedHashMap<>();
        received.put("guid", item.getAttribute("guid"));
        received.put("dataTypeGuid", dataTypeGuid);
        for (String attribute : new String[]{"createdDate", "modifiedDate", "createdByGuid", "createdByStoryboardGuid", "createdAt"})
            received.put(attribute, attrOrNull(item, attribute));
        received.put("installID", installId);
        Element values = child(item, "values");
        if (values != null)
            for (Element value : children(values, "value"))
                received.put("value:" + value.getAttribute("dataTypeFieldGuid"), value.getTextContent());
        receivedDataItems.put(item.getAttribute("guid").toUpperCase(Locale.US), received);

        // The item becomes company data, so later refreshes carry it back.
        putEntity("dataTypeItems", item, dataTypeGuid, stamp);
    }

    private void storeFieldNote(Element note, String installId) {
        Map<String, String> received = new LinkedHashMap<>();
        for (String attribute : new String[]{"guid", "assocGuid", "type", "createdDate", "localCreatedDate", "createdByGuid"})
            received.put(attribute, attrOrNull(note, attribute));
        received.put("comment", text(note, "comment"));
        Element blobs = child(note, "blobs");
        Element blob = blobs == null ? null : child(blobs, "blob");
        if (blob != null) {
            received.put("mimeType", blob.getAttribute("mimeType"));
            received.put("blobLength", String.valueOf(blob.getTextContent().length()));
        }
        Element geo = child(note, "geoCoordinate");
        if (geo != null) {
            received.put("latitude", text(geo, "latitude"));
            received.put("longitude", text(geo, "longitude"));
        }
        received.put("installID", installId);
        fieldNotes.put(note.getAttribute("guid").toUpperCase(Locale.US), received);
    }

    /**
     * An entity written in full (it carries createdDate or modifiedDate) is merged into the company
     * data; a bare reference to a known entity changes nothing.
     */
    private int storeDeviceEntity(String section, Element incoming, String installId, long stamp) {
        String guid = incoming.getAttribute("guid").toUpperCase(Locale.US);
        if (guid.isEmpty())
            return 0;
        Entity existing = entities.get(section).get(guid);
        boolean full = incoming.hasAttribute("createdDate") || incoming.hasAttribute("modifiedDate");
        if (existing != null && !full)
            return 0;

        Element copy = (Element) store.importNode(incoming, true);
        stripWhitespace(copy);
        if (section.equals("employees")) {
            Element pin = child(copy, "pin");
            if (pin != null)
                pin.setTextContent(decodePin(pin.getTextContent()));
        }

        Element merged;
        if (existing == null || existing.deleted) {
            merged = copy;
        } else {
            merged = (Element) existing.xml.cloneNode(true);
            NamedNodeMap attributes = copy.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                merged.setAttribute(a.getName(), a.getValue());
            }
            for (Element c = firstChildElement(copy); c != null; c = nextElement(c)) {
                String name = c.getLocalName();
                Element old = child(merged, name);
                if (name.equals("assignedDevices") && old != null) {
                    // the device sends only its new assignments
                    for (Element device : children(c, "assignedDevice"))
                        old.appendChild(device.cloneNode(true));
                    continue;
                }
                while (old != null) {
                    merged.removeChild(old);
                    old = child(merged, name);
                }
                merged.appendChild(c.cloneNode(true));
            }
        }
        // The device's own dates are not company data; the stored entity keeps its createdDate.
        String createdDate = existing != null ? existing.createdDate : attrOrNull(copy, "createdDate");
        merged.removeAttribute("createdDate");
        merged.removeAttribute("modifiedDate");
        merged.removeAttribute("createdByGuid");
        Entity entity = putEntity(section, merged, null, stamp);
        if (createdDate != null)
            entity.createdDate = createdDate;

        Map<String, String> received = new LinkedHashMap<>();
        received.put("section", section);
        received.put("guid", guid);
        received.put("new", String.valueOf(existing == null));
        received.put("installID", installId);
        received.put("xml", serialize(incoming));
        deviceEntities.add(received);
        return 1;
    }

    // ------------------------------------------------------------------------------------------
    // crumb history

    private void crumbHistory(Element packet, Map<String, String> record, StringBuilder reply) throws SyncError {
        Element query = child(packet, "crumbHistory");
        if (query == null)
            throw new SyncError(217, "CrumbHistory", "The crumbHistory section is missing.");
        String employeeGuid = query.getAttribute("employeeGuid");
        String start = query.getAttribute("startDate");
        String end = query.getAttribute("endDate");
        record.put("employeeGuid", employeeGuid);
        record.put("startDate", start);
        record.put("endDate", end);

        reply.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\"><crumbs>");
        int count = 0;
        for (Crumb crumb : crumbs) {
            // crumb dates and the range are both device time, yyyy-MM-ddTHH:mm:ss
            if (crumb.employeeGuid == null || !crumb.employeeGuid.equalsIgnoreCase(employeeGuid))
                continue;
            if (crumb.createdDate.compareTo(start) < 0 || crumb.createdDate.compareTo(end) >= 0)
                continue;
            reply.append("<crumb createdDate=\"").append(esc(crumb.createdDate)).append("\" kind=\"").append(esc(crumb.kind))
                    .append("\" employeeGuid=\"").append(esc(crumb.employeeGuid)).append("\">");
            if (crumb.geoCoordinate != null)
                writeElement(reply, crumb.geoCoordinate);
            reply.append("</crumb>");
            count++;
        }
        reply.append("</crumbs></jobClockNET>");
        record.put("crumbs", String.valueOf(count));
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private long nowSeconds() {
        return Instant.now().getEpochSecond();
    }

    /** A strictly increasing time stamp, so a packet date never equals an earlier one. */
    private long nextStamp() {
        lastStamp = Math.max(nowSeconds(), lastStamp + 1);
        return lastStamp;
    }

    private static String formatUtc(long epochSeconds) {
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC).format(XML_DATE);
    }

    private Map<String, String> record(String kind) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put("kind", kind);
        record.put("time", formatUtc(nowSeconds()));
        requests.add(record);
        return record;
    }

    private Map<String, String> device(String installId) {
        return devices.computeIfAbsent(installId, k -> {
            Map<String, String> d = new LinkedHashMap<>();
            d.put("installID", k);
            return d;
        });
    }

    private static String decodePin(String pin) {
        try {
            return new String(Base64.getMimeDecoder().decode(pin), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return pin;
        }
    }

    private Entity findEmployeeWithPin(String pin) {
        for (Entity entity : entities.get("employees").values()) {
            if (!entity.deleted && pin.equals(text(entity.xml, "pin")))
                return entity;
        }
        return null;
    }

    private static String esc(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String serialize(Element e) {
        StringBuilder sb = new StringBuilder();
        writeElement(sb, e);
        return sb.toString();
    }

    /** Writes the element with local names only, dropping namespace declarations. */
    private static void writeElement(StringBuilder sb, Element e) {
        String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
        sb.append('<').append(name);
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            String attributeName = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (a.getName().startsWith("xmlns"))
                continue;
            sb.append(' ').append(attributeName).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (!e.hasChildNodes()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                writeElement(sb, (Element) n);
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(esc(n.getNodeValue()));
        }
        sb.append("</").append(name).append('>');
    }

    /** Drops whitespace-only text between elements, so written packets carry no stray text. */
    private static void stripWhitespace(Element e) {
        boolean hasElements = firstChildElement(e) != null;
        Node n = e.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.ELEMENT_NODE)
                stripWhitespace((Element) n);
            else if (n.getNodeType() == Node.COMMENT_NODE)
                e.removeChild(n);
            else if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
                e.removeChild(n);
            n = next;
        }
    }

    private static Element findElement(Element e, String localName) {
        if (localName.equals(e.getLocalName()))
            return e;
        for (Element c = firstChildElement(e); c != null; c = nextElement(c)) {
            Element found = findElement(c, localName);
            if (found != null)
                return found;
        }
        return null;
    }

    private static Element firstChildElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    private static Element nextElement(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    private static Element child(Element parent, String localName) {
        if (parent == null)
            return null;
        for (Element c = firstChildElement(parent); c != null; c = nextElement(c))
            if (localName.equals(c.getLocalName()))
                return c;
        return null;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        if (parent == null)
            return list;
        for (Element c = firstChildElement(parent); c != null; c = nextElement(c))
            if (localName.equals(c.getLocalName()))
                list.add(c);
        return list;
    }

    private static String text(Element parent, String localName) {
        Element c = child(parent, localName);
        return c == null ? null : c.getTextContent();
    }

    private static String attrOrNull(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Element parseFragment(String xml) {
        try {
            return newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("not well-formed XML: " + e.getMessage(), e);
        }
    }

    private static List<Map<String, String>> copyOf(java.util.Collection<Map<String, String>> maps) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : maps)
            list.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return Collections.unmodifiableList(list);
    }

    // ------------------------------------------------------------------------------------------
    // For tests: the company data

    public String companyGuid() {
        return companyGuid;
    }

    public String companyName() {
        return companyName;
    }

    /** Adds an employee with the first role and policy group of the data file; returns its guid. */
    public String addEmployee(String firstName, String lastName, String number, String pin) {
        synchronized (lock) {
            String role = roles.isEmpty() ? null : roles.get(0)[0];
            String policyGroup = policyGroups.isEmpty() ? null : policyGroups.get(0).getAttribute("guid");
            return addEmployee(firstName, lastName, number, pin, role, policyGroup, 3);
        }
    }

    /** Adds an employee; roleGuid and policyGroupGuid may be null. Returns its guid. */
    public String addEmployee(String firstName, String lastName, String number, String pin, String roleGuid, String policyGroupGuid, long applicationMask) {
        synchronized (lock) {
            String guid = UUID.randomUUID().toString().toUpperCase(Locale.US);
            StringBuilder xml = new StringBuilder("<employee guid=\"" + guid + "\" applicationMask=\"" + applicationMask + "\"");
            if (roleGuid != null)
                xml.append(" role=\"").append(esc(roleGuid)).append('"');
            if (policyGroupGuid != null)
                xml.append(" policyGroup=\"").append(esc(policyGroupGuid)).append('"');
            xml.append('>');
            if (number != null)
                xml.append("<number>").append(esc(number)).append("</number>");
            xml.append("<firstName>").append(esc(firstName)).append("</firstName>");
            xml.append("<lastName>").append(esc(lastName)).append("</lastName>");
            if (pin != null)
                xml.append("<pin>").append(esc(pin)).append("</pin>");
            xml.append("<languageID>0</languageID>");
            xml.append("</employee>");
            putEntity("employees", parseFragment(xml.toString()), null, nextStamp());
            return guid;
        }
    }

    /**
     * Adds or replaces an entity from its data-file XML (employee, site, activity, equip, group,
     * dataType, storyboard); dataItems need their type: use addDataItem.
     */
    public String putEntity(String section, String xml) {
        synchronized (lock) {
            if (!entities.containsKey(section) || section.equals("dataTypeItems"))
                throw new IllegalArgumentException("unknown section " + section);
            return putEntity(section, parseFragment(xml), null, nextStamp()).guid;
        }
    }

    public String addDataItem(String dataTypeGuid, String dataItemXml) {
        synchronized (lock) {
            return putEntity("dataTypeItems", parseFragment(dataItemXml), dataTypeGuid, nextStamp()).guid;
        }
    }

    /** Removes an entity of any section: a full refresh leaves it out, an incremental one sends status 0. */
    public boolean removeEntity(String guid) {
        synchronized (lock) {
            for (Map<String, Entity> section : entities.values()) {
                Entity entity = section.get(guid.toUpperCase(Locale.US));
                if (entity != null && !entity.deleted) {
                    entity.deleted = true;
                    entity.modified = nextStamp();
                    return true;
                }
            }
            return false;
        }
    }

    /** The entity's current data-file form (plain pin), or null. */
    public String entityXml(String guid) {
        synchronized (lock) {
            for (Map<String, Entity> section : entities.values()) {
                Entity entity = section.get(guid.toUpperCase(Locale.US));
                if (entity != null)
                    return serialize(entity.xml);
            }
            return null;
        }
    }

    /** Guids of the live entities of a section (employees, sites, activities, ...). */
    public List<String> entityGuids(String section) {
        synchronized (lock) {
            List<String> guids = new ArrayList<>();
            for (Entity entity : entities.get(section).values())
                if (!entity.deleted)
                    guids.add(entity.guid);
            return guids;
        }
    }

    public void setSetting(String name, String value) {
        synchronized (lock) {
            settings.put(name, value);
        }
    }

    public void setEmSetting(String name, String value) {
        synchronized (lock) {
            emSettings.put(name, value);
        }
    }

    public void setAccountDisabled(String email, boolean disabled) {
        synchronized (lock) {
            Account account = accounts.get(email.toLowerCase(Locale.US));
            if (account == null)
                throw new IllegalArgumentException("no account " + email);
            account.disabled = disabled;
        }
    }

    public void addAccount(String email, String password) {
        synchronized (lock) {
            Account account = new Account();
            account.email = email;
            account.password = password;
            accounts.put(email.toLowerCase(Locale.US), account);
        }
    }

    public void addActivationCode(String code, LocalDate expires) {
        synchronized (lock) {
            ActivationCode c = new ActivationCode();
            c.code = code;
            c.expires = expires;
            activationCodes.put(normalizeCode(code), c);
        }
    }

    /** Activation codes as written in the data file, with their expiry dates. */
    public Map<String, LocalDate> activationCodes() {
        synchronized (lock) {
            Map<String, LocalDate> map = new LinkedHashMap<>();
            for (ActivationCode c : activationCodes.values())
                map.put(c.code, c.expires);
            return map;
        }
    }

    /** Tokens issued by activation, with the code each came from. */
    public Map<String, String> tokens() {
        synchronized (lock) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Token t : tokens.values())
                map.put(t.token, t.code);
            return map;
        }
    }

    /** A disabled token is refused with 221, a revoked one with 200. */
    public void setTokenDisabled(String token, boolean disabled) {
        synchronized (lock) {
            Token t = tokens.get(token);
            if (t == null)
                throw new IllegalArgumentException("no token " + token);
            t.disabled = disabled;
        }
    }

    public void revokeToken(String token) {
        synchronized (lock) {
            tokens.remove(token);
        }
    }

    public void setCompanyDisabled(boolean disabled) {
        synchronized (lock) {
            companyDisabled = disabled;
        }
    }

    // ------------------------------------------------------------------------------------------
    // For tests: what the app has sent

    /** Time records (rawEvents) by arrival, one map each: guid, employeeGuid, jobsiteGuid, costCodeGuid, date, clockMode, ... */
    public List<Map<String, String>> rawEvents() {
        synchronized (lock) {
            return copyOf(rawEvents.values());
        }
    }

    /** Every session element received, as XML. */
    public List<String> sessions() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(sessions));
        }
    }

    /** Data items received: guid, dataTypeGuid, dates, and "value:{fieldGuid}" entries. */
    public List<Map<String, String>> dataItems() {
        synchronized (lock) {
            return copyOf(receivedDataItems.values());
        }
    }

    public List<Map<String, String>> fieldNotes() {
        synchronized (lock) {
            return copyOf(fieldNotes.values());
        }
    }

    public List<String> audits() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(audits));
        }
    }

    /** Employees, sites, activities and equipment written in full by the device. */
    public List<Map<String, String>> deviceEntities() {
        synchronized (lock) {
            return copyOf(deviceEntities);
        }
    }

    /** Crumbs received: employeeGuid, kind, createdDate, latitude, longitude. */
    public List<Map<String, String>> crumbs() {
        synchronized (lock) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Crumb c : crumbs) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("employeeGuid", c.employeeGuid);
                m.put("kind", c.kind);
                m.put("createdDate", c.createdDate);
                m.put("latitude", c.geoCoordinate == null ? null : text(c.geoCoordinate, "latitude"));
                m.put("longitude", c.geoCoordinate == null ? null : text(c.geoCoordinate, "longitude"));
                list.add(Collections.unmodifiableMap(m));
            }
            return Collections.unmodifiableList(list);
        }
    }

    /** Support log texts posted to Messaging.asmx. */
    public List<String> logPosts() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(logPosts));
        }
    }

    /** One map per request: kind, time, command, auth, identity, installID, refresh, errorCode, ... */
    public List<Map<String, String>> requests() {
        synchronized (lock) {
            return copyOf(requests);
        }
    }

    /** Devices seen, by install id: nickname, lastRefreshDate, identity, appVersion. */
    public Map<String, Map<String, String>> devices() {
        synchronized (lock) {
            Map<String, Map<String, String>> map = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> e : devices.entrySet())
                map.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
            return map;
        }
    }
}
