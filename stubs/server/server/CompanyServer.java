// Stand-in for the company server that the app calls: sign-in, app version, soil dictionary,
// group projects and project upload. It listens on 127.0.0.1 only and answers from the data files
// of its folder (users.json, version.json, dictionary.json, group_projects.json) and from the
// projects it has been sent while running.
package server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompanyServer {
    public static final File DEFAULT_DATA = new File("stubs/server");
    private static final String[] ELEMENT_LISTS = {"boreholes", "dpxs", "cpts", "vsss", "lpds", "cores"};
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer http;
    private final JsonNode users;
    private final JsonNode version;
    private final JsonNode dictionary;
    private final JsonNode groupProjects;
    // own projects by the global id given to them; group projects: masterId -> e-mail -> elements
    private final Map<Long, Upload> projects = new HashMap<>();
    private final Map<Long, Map<String, ArrayNode>> groupUploads = new HashMap<>();
    private long nextGlobalId = 1;

    private record Upload(String email, String name, JsonNode project) {}

    private interface Endpoint {
        ObjectNode answer(JsonNode request) throws Refused, IOException;
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public CompanyServer(int port, File dataDir) throws IOException {
        users = mapper.readTree(new File(dataDir, "users.json"));
        version = mapper.readTree(new File(dataDir, "version.json"));
        dictionary = mapper.readTree(new File(dataDir, "dictionary.json"));
        groupProjects = mapper.readTree(new File(dataDir, "group_projects.json"));
        for (JsonNode group : groupProjects) {
            nextGlobalId = Math.max(nextGlobalId, group.path("masterId").asLong() + 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/android/api/login", exchange -> serve(exchange, this::login));
        http.createContext("/android/api/getVersion", exchange -> serve(exchange, this::appVersion));
        http.createContext("/android/api/getDictionaryVersion", exchange -> serve(exchange, this::dictionaryVersion));
        http.createContext("/android/api/getDictionary", exchange -> serve(exchange, this::dictionary));
        http.createContext("/android/api/getGroupProjects", exchange -> serve(exchange, this::groupProjects));
        http.createContext("/android/api/uploadProject", exchange -> serve(exchange, this::uploadProject));
        http.start();
    }

    public static CompanyServer start(int port) throws IOException {
        return new CompanyServer(port, DEFAULT_DATA);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: port (0 = any free one) and optionally the data folder. Prints the port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = args.length > 1 ? new File(args[1]) : DEFAULT_DATA;
        System.out.println(new CompanyServer(port, dataDir).getPort());
    }

    private synchronized void serve(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        ObjectNode answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
            answer = endpoint.answer(request);
        } catch (JsonProcessingException exception) {
            status = 400;
            answer = failure("Niepoprawny format zapytania");
        } catch (Refused refused) {
            status = refused.status;
            answer = failure(refused.getMessage());
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ObjectNode failure(String message) {
        return mapper.createObjectNode().put("error", true).put("message", message);
    }

    private static ObjectNode success(String message) {
        return mapper.createObjectNode().put("error", false).put("message", message);
    }

    private JsonNode findUser(JsonNode request) {
        String email = request.path("email").asText();
        String password = request.path("password").asText();
        for (JsonNode user : users) {
            if (user.path("email").asText().equalsIgnoreCase(email) && user.path("password").asText().equals(password)
                    && !password.isEmpty()) {
                return user;
            }
        }
        return null;
    }

    /** The user of the request's credentials; a wrong password or an inactive account is refused. */
    private JsonNode signedIn(JsonNode request) throws Refused {
        JsonNode user = findUser(request);
        if (user == null) {
            throw new Refused(401, "Niepoprawny e-mail lub hasło");
        }
        if (!user.path("is_active").asBoolean()) {
            throw new Refused(403, "Konto jest nieaktywne");
        }
        return user;
    }

    private static boolean isMember(JsonNode group, String email) {
        for (JsonNode member : group.path("users")) {
            if (member.asText().equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private ObjectNode login(JsonNode request) {
        JsonNode user = findUser(request);
        if (user == null) {
            return failure("Niepoprawny e-mail lub hasło");
        }
        boolean active = user.path("is_active").asBoolean();
        return success(active ? "Zalogowano" : "Konto jest nieaktywne")
                .put("id", user.path("id").asInt())
                .put("user", user.path("user").asText())
                .put("is_active", active);
    }

    private ObjectNode appVersion(JsonNode request) {
        return mapper.createObjectNode().put("version", version.path("version").asText());
    }

    private ObjectNode dictionaryVersion(JsonNode request) throws Refused {
        signedIn(request);
        return mapper.createObjectNode().put("version", dictionary.path("version").asInt());
    }

    private ObjectNode dictionary(JsonNode request) throws Refused, IOException {
        signedIn(request);
        return mapper.createObjectNode()
                .put("version", dictionary.path("version").asInt())
                .put("dictionary", mapper.writeValueAsString(dictionary.path("entries")));
    }

    /** The group projects the user belongs to; onlyNew leaves out those the user has uploaded to. */
    private ObjectNode groupProjects(JsonNode request) throws Refused, IOException {
        String email = signedIn(request).path("email").asText();
        boolean onlyNew = request.path("onlyNew").asBoolean(false);
        ArrayNode list = mapper.createArrayNode();
        for (JsonNode group : groupProjects) {
            Map<String, ArrayNode> uploads = groupUploads.getOrDefault(group.path("masterId").asLong(), Map.of());
            if (!isMember(group, email) || (onlyNew && uploads.containsKey(email))) continue;
            ObjectNode sent = group.deepCopy();
            sent.remove("users");
            sent.put("points", mapper.writeValueAsString(group.path("points")));
            list.add(sent);
        }
        return success("Projekty grupowe: " + list.size()).put("data", mapper.writeValueAsString(list));
    }

    /**
     * Keeps the project sent (a JSON string of {"project": JSON string of the project}). A group
     * project (masterId set) keeps the sender's elements and answers with the elements the other
     * members uploaded in "sync"; an own project gets a global id, the same one on each upload.
     */
    private ObjectNode uploadProject(JsonNode request) throws Refused, IOException {
        String email = signedIn(request).path("email").asText();
        JsonNode project = mapper.readTree(mapper.readTree(request.path("project").asText()).path("project").asText());
        if (!project.isObject()) {
            throw new Refused(400, "Brak projektu w zapytaniu");
        }
        String name = project.path("nazwa").asText();
        ArrayNode elements = mapper.createArrayNode();
        for (String list : ELEMENT_LISTS) {
            if (project.path(list).isArray()) elements.addAll((ArrayNode) project.get(list));
        }

        if (project.path("masterId").isNumber()) {
            long masterId = project.get("masterId").asLong();
            JsonNode group = null;
            for (JsonNode candidate : groupProjects) {
                if (candidate.path("masterId").asLong() == masterId && isMember(candidate, email)) group = candidate;
            }
            if (group == null) {
                return failure("Projekt grupowy " + name + " nie jest dostępny");
            }
            Map<String, ArrayNode> uploads = groupUploads.computeIfAbsent(masterId, id -> new LinkedHashMap<>());
            uploads.put(email, elements);
            ArrayNode sync = mapper.createArrayNode();
            uploads.forEach((member, theirs) -> {
                if (!member.equals(email)) sync.addAll(theirs);
            });
            return success("Przesłano projekt grupowy " + name + " (badań: " + elements.size() + ")")
                    .put("globalId", masterId)
                    .put("sync", mapper.writeValueAsString(sync));
        }

        long globalId = -1;
        Upload known = projects.get(project.path("globalId").asLong(-1));
        if (known != null && known.email().equals(email)) {
            globalId = project.get("globalId").asLong();
        }
        for (Map.Entry<Long, Upload> entry : projects.entrySet()) {
            if (globalId == -1 && entry.getValue().email().equals(email) && entry.getValue().name().equals(name)) {
                globalId = entry.getKey();
            }
        }
        if (globalId == -1) {
            globalId = nextGlobalId++;
        }
        projects.put(globalId, new Upload(email, name, project));
        return success("Przesłano projekt " + name + " (badań: " + elements.size() + ")").put("globalId", globalId);
    }
}
