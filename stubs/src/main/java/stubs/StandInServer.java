package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in for the data-stewardship server, which can't be had here: a small working replacement
 * that serves the REST surface of shared/api.md and no other path, for tests and tries. It keeps in
 * memory one user, the live login tokens, the data models, the campaigns with their participants,
 * each campaign's tasks and the loaded task documents, and computes every answer from what it was
 * sent.
 */
public class StandInServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String CORE = "/api/v1/";

    private static final String SCHEMA = "/schemaservice/api/v1/schemas/";

    private static final String CAMPAIGN_NOT_FOUND = "TDS_ALL_CAMPAIGN_NOT_FOUND";

    private final HttpServer server;

    private final String user;

    private final String password;

    private final String personalAccessToken;

    private final long tokenLifetimeSeconds;

    private final MACSigner signer;

    /** Login tokens that are not logged out, with their expiry in seconds since the epoch. */
    private final Map<String, Long> liveTokens = new HashMap<>();

    /** Keyed by namespace + "/" + name. */
    private final Map<String, Object> dataModels = new HashMap<>();

    private final Map<String, Map<String, Object>> campaigns = new LinkedHashMap<>();

    private final Map<String, Object> participants = new HashMap<>();

    /** Per campaign, its tasks by id. */
    private final Map<String, Map<String, Map<String, Object>>> tasks = new HashMap<>();

    private final List<String> taskDocuments = new ArrayList<>();

    private StandInServer(int port, String user, String password, String personalAccessToken,
            long tokenLifetimeSeconds) throws IOException {
        this.user = user;
        this.password = password;
        this.personalAccessToken = personalAccessToken;
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            this.signer = new MACSigner(key);
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a stand-in on the port, 0 for a free one.
     */
    public static StandInServer start(int port, String user, String password, String personalAccessToken,
            long tokenLifetimeSeconds) throws IOException {
        StandInServer standIn = new StandInServer(port, user, password, personalAccessToken, tokenLifetimeSeconds);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments, each with a default: port (19999), user:password (steward:secret), personal access
     * token (stand-in-token), token lifetime in seconds (3600).
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "19999");
        String[] credentials = (args.length > 1 ? args[1] : "steward:secret").split(":", 2);
        String token = args.length > 2 ? args[2] : "stand-in-token";
        long lifetime = Long.parseLong(args.length > 3 ? args[3] : "3600");
        start(port, credentials[0], credentials[1], token, lifetime);
        System.out.println("Stand-in server listening on http://localhost:" + port);
    }

    /** An answer other than 200, with its error code. */
    private static class Failure extends Exception {

        private final int status;

        private final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if ("/login".equals(path) && "POST".equals(method)) {
                login(exchange);
                return;
            }
            if ("/taskload".equals(path) && "POST".equals(method)) {
                loadTasks(exchange, body);
                return;
            }
            String token = bearer(exchange);
            Object answer;
            if ("/logout".equals(path) && "POST".equals(method)) {
                liveTokens.remove(token);
                answer = null;
            } else if (path.startsWith(CORE)) {
                answer = core(method, split(path.substring(CORE.length())), query(exchange), body);
            } else if (path.startsWith(SCHEMA)) {
                answer = schema(method, split(path.substring(SCHEMA.length())), body);
            } else {
                throw new Failure(404, null, "No such resource");
            }
            send(exchange, 200, answer);
        } catch (Failure failure) {
            sendFailure(exchange, failure);
        } catch (RuntimeException | IOException e) {
            sendFailure(exchange, new Failure(400, null, String.valueOf(e)));
        }
    }

    private static void sendFailure(HttpExchange exchange, Failure failure) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", failure.code);
        error.put("message", failure.getMessage());
        send(exchange, failure.status, error);
    }

    private void login(HttpExchange exchange) throws IOException, Failure {
        checkUserAndPassword(exchange);
        long expiry = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().subject(user).expirationTime(new Date(expiry * 1000)).build());
        try {
            jwt.sign(signer);
        } catch (JOSEException e) {
            throw new IOException(e);
        }
        String token = jwt.serialize();
        liveTokens.put(token, expiry);
        exchange.getResponseHeaders().set("Authorization", "Bearer " + token);
        send(exchange, 200, null);
    }

    private void checkUserAndPassword(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                        StandardCharsets.UTF_8)
                : null;
        if (!(user + ":" + password).equals(credentials)) {
            throw new Failure(403, null, "Unknown user or wrong password");
        }
    }

    /**
     * The bearer token of the request, when it is the personal access token or a live login token.
     */
    private String bearer(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
        Long expiry = liveTokens.get(token);
        boolean live = expiry != null && expiry > System.currentTimeMillis() / 1000;
        if (token == null || !(token.equals(personalAccessToken) || live)) {
            throw new Failure(401, null, "Missing, expired or dead token");
        }
        return token;
    }

    private void loadTasks(HttpExchange exchange, byte[] body) throws IOException, Failure {
        checkUserAndPassword(exchange);
        String document = null;
        for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("INPUT_TASKS=")) {
                document = decode(field.substring("INPUT_TASKS=".length()));
            }
        }
        if (document == null) {
            throw new Failure(500, null, "No INPUT_TASKS field");
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Failure(500, null, "INPUT_TASKS is not well-formed XML: " + e.getMessage());
        }
        taskDocuments.add(document);
        send(exchange, 200, null);
    }

    private Object core(String method, List<String> path, Map<String, List<String>> query, byte[] body)
            throws Failure, IOException {
        String route = method + " " + String.join("/", path);
        if (route.equals("GET users/current")) {
            return Collections.singletonMap("userName", user);
        }
        if (route.equals("GET campaigns")) {
            return new ArrayList<>(campaigns.values());
        }
        if (route.equals("GET campaigns/owned")) {
            List<Object> owned = new ArrayList<>();
            for (Map<String, Object> campaign : campaigns.values()) {
                if (((List<?>) campaign.get("owners")).contains(user)) {
                    owned.add(campaign);
                }
            }
            return owned;
        }
        if (route.equals("POST campaigns/owned") || route.equals("PUT campaigns/owned")) {
            return storeCampaign(method, MAPPER.readValue(body, Map.class));
        }
        if (path.size() < 2 || !path.get(0).equals("campaigns")) {
            throw new Failure(404, null, "No such resource");
        }
        boolean owned = path.size() > 2 && path.get(1).equals("owned");
        String name = path.get(owned ? 2 : 1);
        Map<String, Object> campaign = campaigns.get(name);
        if (campaign == null) {
            throw new Failure(404, CAMPAIGN_NOT_FOUND, "Campaign " + name + " not found");
        }
        List<String> rest = path.subList(owned ? 3 : 2, path.size());
        Map<String, Object> campaignParticipants = (Map<String, Object>) participants.get(name);
        if (!owned && rest.isEmpty() && method.equals("GET")) {
            return campaign;
        }
        if (!owned && rest.size() == 2 && rest.get(0).equals("participants") && method.equals("GET")) {
            List<Object> users = new ArrayList<>();
            Object stateUsers = campaignParticipants.get(rest.get(1));
            for (Object userName : stateUsers == null ? Collections.emptyList() : (List<?>) stateUsers) {
                users.add(Collections.singletonMap("userName", userName));
            }
            return users;
        }
        if (owned && rest.isEmpty() && method.equals("GET")) {
            return pair(campaign, campaignParticipants);
        }
        if (owned && !rest.isEmpty() && rest.get(0).equals("tasks")) {
            return campaignTasks(method, tasks.get(name), rest.subList(1, rest.size()), query, body);
        }
        throw new Failure(404, null, "No such resource");
    }

    private Object storeCampaign(String method, Map<String, Object> pair) throws Failure {
        Map<String, Object> campaign = (Map<String, Object>) pair.get("campaign");
        String name = (String) campaign.get("name");
        Map<String, Object> stored = campaigns.get(name);
        if (method.equals("PUT")) {
            if (stored == null) {
                throw new Failure(404, CAMPAIGN_NOT_FOUND, "Campaign " + name + " not found");
            }
            campaign.put("owners", stored.get("owners"));
            campaign.put("creationDate", stored.get("creationDate"));
        } else {
            campaign.put("owners", Collections.singletonList(user));
            campaign.put("creationDate", System.currentTimeMillis());
            tasks.put(name, new LinkedHashMap<>());
        }
        Object campaignParticipants = pair.get("participants");
        campaigns.put(name, campaign);
        participants.put(name, campaignParticipants == null ? new HashMap<>() : campaignParticipants);
        return pair(campaign, participants.get(name));
    }

    private static Map<String, Object> pair(Object campaign, Object campaignParticipants) {
        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("campaign", campaign);
        pair.put("participants", campaignParticipants);
        return pair;
    }

    private Object campaignTasks(String method, Map<String, Map<String, Object>> stored, List<String> path,
            Map<String, List<String>> query, byte[] body) throws Failure, IOException {
        List<Map<String, Object>> answer = new ArrayList<>();
        if (path.isEmpty() && method.equals("PUT")) {
            for (Map<String, Object> task : (List<Map<String, Object>>) MAPPER.readValue(body, List.class)) {
                Object id = task.get("id");
                Map<String, Object> kept = id == null ? null : stored.get(id.toString());
                if (kept == null) {
                    kept = new LinkedHashMap<>();
                    kept.put("state", "New");
                    id = id == null ? UUID.randomUUID().toString() : id;
                }
                kept.putAll(task);
                kept.put("id", id.toString());
                stored.put(id.toString(), kept);
                answer.add(kept);
            }
            return answer;
        }
        if (path.size() == 1 && path.get(0).equals("consume") && method.equals("POST")) {
            for (Object id : MAPPER.readValue(body, List.class)) {
                Map<String, Object> task = stored.remove(String.valueOf(id));
                if (task != null) {
                    answer.add(task);
                }
            }
            return answer;
        }
        if (path.size() == 2 && path.get(1).equals("externalId") && method.equals("POST")) {
            for (Map<String, Object> change : (List<Map<String, Object>>) MAPPER.readValue(body, List.class)) {
                Map<String, Object> task = stored.get(String.valueOf(change.get("id")));
                if (task != null && path.get(0).equals(task.get("state"))) {
                    task.put("externalId", change.get("externalId"));
                    answer.add(task);
                }
            }
            return answer;
        }
        if (path.size() > 1 || !(method.equals("GET") || method.equals("DELETE"))) {
            throw new Failure(404, null, "No such resource");
        }
        answer = filter(stored.values(), path.isEmpty() ? null : path.get(0), query);
        if (method.equals("DELETE")) {
            for (Map<String, Object> task : answer) {
                stored.remove(task.get("id"));
            }
        }
        return answer;
    }

    /**
     * The tasks in the state (any state when null) whose property, or record field, of each filter's
     * name equals one of its values as text; then the page of them that page and size select.
     */
    private static List<Map<String, Object>> filter(Collection<Map<String, Object>> tasks, String state,
            Map<String, List<String>> query) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> task : tasks) {
            boolean matches = state == null || state.equals(task.get("state"));
            Map<String, Object> record = (Map<String, Object>) task.get("record");
            for (Map.Entry<String, List<String>> filter : query.entrySet()) {
                String name = filter.getKey();
                if (!name.equals("page") && !name.equals("size")) {
                    Object value = task.containsKey(name) || record == null ? task.get(name) : record.get(name);
                    matches &= filter.getValue().contains(String.valueOf(value));
                }
            }
            if (matches) {
                kept.add(task);
            }
        }
        if (!query.containsKey("size")) {
            return kept;
        }
        int size = Integer.parseInt(query.get("size").get(0));
        int from = query.containsKey("page") ? Integer.parseInt(query.get("page").get(0)) * size : 0;
        return kept.subList(Math.min(from, kept.size()), Math.min(from + size, kept.size()));
    }

    private Object schema(String method, List<String> path, byte[] body) throws Failure, IOException {
        if (path.size() == 1 && method.equals("POST")) {
            Map<String, Object> model = MAPPER.readValue(body, Map.class);
            dataModels.put(path.get(0) + "/" + model.get("name"), model);
            return model;
        }
        if (path.size() != 2 || !(method.equals("GET") || method.equals("PUT"))) {
            throw new Failure(404, null, "No such resource");
        }
        String key = path.get(0) + "/" + path.get(1);
        if (!dataModels.containsKey(key)) {
            throw new Failure(404, "SCHEMA_ALL_SCHEMA_NOT_FOUND", "Data model " + key + " not found");
        }
        if (method.equals("PUT")) {
            dataModels.put(key, MAPPER.readValue(body, Map.class));
        }
        return dataModels.get(key);
    }

    private static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        for (Iterator<String> it = segments.iterator(); it.hasNext();) {
            if (it.next().isEmpty()) {
                it.remove();
            }
        }
        return segments;
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String parameter : raw == null ? new String[0] : raw.split("&")) {
            String[] nameAndValue = parameter.split("=", 2);
            List<String> values = query.get(decode(nameAndValue[0]));
            if (values == null) {
                values = new ArrayList<>();
                query.put(decode(nameAndValue[0]), values);
            }
            values.add(nameAndValue.length > 1 ? decode(nameAndValue[1]) : "");
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] json = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, json.length == 0 ? -1 : json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
