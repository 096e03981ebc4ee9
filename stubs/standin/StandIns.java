/*
 * Stand-in for the four services the app talks to, as one small HTTP program on this machine: the
 * config service ("home", below: answers an activation code with the other services' URLs), the
 * key manager and device gateway (Gateway), the cloud vault and its file store (Vault).
 * Settings come from standin.properties (beside this file, or on the class path), then from the
 * system properties of the same names, then from the setters below. The server's address is the
 * host and port of the URL in res/raw/home unless standin.host / standin.port say otherwise.
 * Run alone: java standin.StandIns. In-process (tests, the launch class): StandIns.start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public final class StandIns {

    /** The factors the gateway's policy can ask for besides the PIN. */
    private static final List<String> FACTORS = Arrays.asList("face", "voice", "script", "palm", "location");

    private static StandIns running;

    private final Properties settings;
    private final Set<String> codes = new LinkedHashSet<>();
    private final Set<String> factors = new TreeSet<>();
    private final Set<String> verifiedCalls = new TreeSet<>();
    private int sessionTtl;
    private final String host;
    private int port;
    private final String configPath;
    private final boolean log;
    private final Gateway gateway;
    private final Vault vault;
    private HttpServer server;

    private StandIns(Properties settings) throws IOException {
        this.settings = settings;
        URI home = home(settings.getProperty("standin.home", "res/raw/home"));
        host = settings.getProperty("standin.host", home != null && home.getHost() != null ? home.getHost()
                : InetAddress.getLoopbackAddress().getHostAddress());
        port = Integer.parseInt(settings.getProperty("standin.port", home != null && home.getPort() > 0 ? String.valueOf(home.getPort()) : "0"));
        configPath = home != null && home.getPath() != null && !home.getPath().isEmpty() ? home.getPath() : "/config";
        codes.addAll(list(settings.getProperty("standin.codes", "123456,234567,345678")));
        setFactors(list(settings.getProperty("standin.factors", "")).toArray(new String[0]));
        verifiedCalls.addAll(list(settings.getProperty("standin.verify", "DownloadFile,RequestAddDelegate")));
        sessionTtl = Integer.parseInt(settings.getProperty("standin.session.ttl", "600").trim());
        log = Boolean.parseBoolean(settings.getProperty("standin.log", "false").trim());
        try {
            gateway = new Gateway(this);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        vault = new Vault(this, gateway);
    }

    /** Starts the stand-ins once per class loader and returns the running instance. */
    public static synchronized StandIns start() throws IOException {
        if (running == null) {
            StandIns standIns = new StandIns(settings());
            standIns.listen();
            running = standIns;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        StandIns standIns = start();
        System.out.println("Stand-ins listening: config " + standIns.configUrl() + ", activation codes " + standIns.codes());
    }

    public void stop() {
        synchronized (StandIns.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    /** The config URL (what res/raw/home should hold). */
    public String configUrl() {
        return url(configPath);
    }

    public String url(String path) {
        return "http://" + host + ":" + port + path;
    }

    public Gateway gateway() {
        return gateway;
    }

    public Vault vault() {
        return vault;
    }

    /** Issues one more activation code: it may create one vault. */
    public synchronized void issueCode(String code) {
        codes.add(code);
    }

    public synchronized Set<String> codes() {
        return new LinkedHashSet<>(codes);
    }

    /** The factors the gateway asks for besides the PIN: any of face, voice, script, palm, location. */
    public synchronized void setFactors(String... names) {
        for (String name : names) {
            if (!FACTORS.contains(name)) {
                throw new IllegalArgumentException("Unknown factor " + name + "; known: " + FACTORS);
            }
        }
        factors.clear();
        factors.addAll(Arrays.asList(names));
    }

    public synchronized Set<String> factors() {
        return new TreeSet<>(factors);
    }

    public synchronized void setSessionTtl(int seconds) {
        sessionTtl = seconds;
    }

    synchronized int sessionTtl() {
        return sessionTtl;
    }

    /** The vault calls that ask for the user's verification first (file calls only for High-trust files). */
    public synchronized void setVerifiedCalls(String... calls) {
        verifiedCalls.clear();
        verifiedCalls.addAll(Arrays.asList(calls));
    }

    synchronized Set<String> verifiedCalls() {
        return new TreeSet<>(verifiedCalls);
    }

    long maxSize() {
        return Long.parseLong(settings.getProperty("standin.maxsize", "2147483648").trim());
    }

    int gracePeriod() {
        return Integer.parseInt(settings.getProperty("standin.grace", "30").trim());
    }

    /** Wall-clock time (java.time, which a test sandbox leaves as it is). */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    // HTTP

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Service {
        Answer answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private interface Soap {
        Xml.Reply reply(Xml.Request request) throws Exception;
    }

    private void listen() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (BindException e) {
            throw new BindException(host + ":" + port + " is in use; is a stand-in server running already? " + e.getMessage());
        }
        port = server.getAddress().getPort();
        context(configPath, this::config);
        context("/km", (exchange, body) -> soap(exchange, body, gateway::keyManager));
        context("/gw", (exchange, body) -> soap(exchange, body, gateway::handle));
        context("/vault", (exchange, body) -> soap(exchange, body, vault::handle));
        context("/files/", (exchange, body) -> {
            URI uri = exchange.getRequestURI();
            Answer answer = vault.fileStore(exchange.getRequestMethod(), uri.getPath().substring("/files/".length()), uri.getRawQuery(), body);
            log(exchange.getRequestMethod() + " " + uri.getPath() + " -> " + answer.status + " (" + body.length + "/" + answer.body.length + " bytes)");
            return answer;
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void context(String path, Service service) {
        server.createContext(path, exchange -> {
            Answer answer;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    answer = service.answer(exchange, body);
                }
            } catch (Exception e) {
                log(exchange.getRequestURI() + " failed: " + e);
                answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", answer.type);
                // The server closes a connection the client asked to close; saying so keeps the
                // client from pooling it and sending its next request on a closed socket.
                if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
                    exchange.getResponseHeaders().set("Connection", "close");
                }
                exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
                exchange.getResponseBody().write(answer.body);
            } finally {
                exchange.close();
            }
        });
    }

    private Answer soap(HttpExchange exchange, byte[] body, Soap service) throws Exception {
        Xml.Request request = new Xml.Request(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestHeaders().getFirst("SOAPAction"), body, !exchange.getRequestURI().getPath().startsWith("/vault"));
        Xml.Reply reply = service.reply(request);
        log(exchange.getRequestURI().getPath() + " " + request.action + " -> " + reply.code);
        return new Answer(200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The config service: GET <home>?vaultId=<code>&ipAddress=<ip>. */
    private Answer config(HttpExchange exchange, byte[] body) {
        String code = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("vaultId=")) {
                code = URLDecoder.decode(pair.substring("vaultId=".length()), StandardCharsets.UTF_8);
            }
        }
        String json;
        if (code != null && (codes.contains(code) || vault.knows(code))) {
            json = "{\"responseStatus\":{\"returnCode\":0,\"message\":\"OK\"},\"responseData\":{"
                    + "\"cloudVaultURL\":\"" + url("/vault") + "\","
                    + "\"identityXKeyManagerURL\":\"" + url("/km") + "\","
                    + "\"identityXDeviceGatewayURL\":\"" + url("/gw") + "\"}}";
        } else {
            json = "{\"responseStatus\":{\"returnCode\":10001,\"message\":\"This activation code is not known\"}}";
        }
        log(configPath + " " + code + " -> " + json);
        return new Answer(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void log(String line) {
        if (log) {
            System.err.println("[standin] " + line);
        }
    }

    // Settings

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        File file = new File("stubs/standin/standin.properties");
        try (InputStream in = file.isFile() ? new FileInputStream(file) : StandIns.class.getResourceAsStream("standin.properties")) {
            if (in != null) {
                settings.load(in);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("standin.")) {
                settings.setProperty(name, System.getProperty(name));
            }
        }
        return settings;
    }

    /** The URL in the home file, or null when there is none. */
    private static URI home(String path) throws IOException {
        File file = new File(path);
        return file.isFile() ? URI.create(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : null;
    }

    private static List<String> list(String text) {
        List<String> items = new ArrayList<>();
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
