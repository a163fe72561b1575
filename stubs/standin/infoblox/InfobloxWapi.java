/*
 * Stand-in for an Infoblox WAPI server (the IPAM component's remote side; the product cannot be had
 * here). Serves over HTTPS, in memory, the WAPI calls InfobloxHelper makes under /wapi/v<version>/:
 * network containers, networks, ranges, host, A and CNAME records (create, search, read by
 * reference, delete) and the functions next_available_network and next_available_ip, which are
 * computed from the networks, records and ranges it holds. JDK only; run in source-file mode:
 *   java stubs/standin/infoblox/InfobloxWapi.java KEYSTORE.p12 PASSWORD [PORT]
 */
package standin.infoblox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InfobloxWapi {

    /** Fields a read or search returns when no _return_fields is given. */
    private static final Map<String, List<String>> DEFAULT_FIELDS = Map.of(
            "networkcontainer", List.of("network", "network_view"),
            "network", List.of("network", "network_view"),
            "range", List.of("start_addr", "end_addr", "network", "network_view"),
            "record:host", List.of("ipv4addrs", "name", "view"),
            "record:a", List.of("ipv4addr", "name", "view"),
            "record:cname", List.of("canonical", "name", "view"));

    /** Every object held, by its reference "type/id:label". */
    private final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();

    private int sequence;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        InfobloxWapi wapi = new InfobloxWapi();
        server.createContext("/", wapi::handle);
        server.start();
        System.out.println("Infoblox WAPI stand-in on https://127.0.0.1:" + port + "/wapi/v<version>/");
    }

    /** A WAPI error answer: status and the {"Error", "code", "text"} body. */
    static class WapiError extends RuntimeException {
        final int status;
        final String code;

        WapiError(int status, String code, String text) {
            super(text);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) {
        int status;
        Object answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"InfoBlox ONE Platform\"");
                throw new WapiError(401, "Client.Ibap.Auth", "Authorization required");
            }
            String path = exchange.getRequestURI().getRawPath();
            if (!path.matches("/wapi/v[0-9.]+/.+")) {
                throw new WapiError(404, "Client.Ibap.Proto", "Unknown path " + path);
            }
            String target = URLDecoder.decode(path.substring(path.indexOf('/', 6) + 1), StandardCharsets.UTF_8);
            Map<String, String> args = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> fields = body.isBlank() ? new LinkedHashMap<>() : Json.object(body);
            String method = exchange.getRequestMethod();
            status = 200;
            if (target.contains("/")) {
                Map<String, Object> object = objects.get(target);
                if (object == null) {
                    throw new WapiError(404, "Client.Ibap.Data.NotFound", "Reference " + target + " not found");
                }
                if (method.equals("GET")) {
                    answer = view(target, object, args);
                } else if (method.equals("DELETE")) {
                    delete(target, object);
                    answer = target;
                } else if (method.equals("POST") && args.containsKey("_function")) {
                    answer = function(args.get("_function"), target, object, args);
                } else {
                    throw new WapiError(400, "Client.Ibap.Proto", "Unsupported " + method + " on " + target);
                }
            } else {
                if (!DEFAULT_FIELDS.containsKey(target)) {
                    throw new WapiError(400, "Client.Ibap.Proto", "Unknown object type (" + target + ")");
                }
                // Arguments such as _max_results and _paging are ignored and every match is
                // returned. The real WAPI applies them to limit and page search results.
                if (method.equals("GET")) {
                    List<Object> found = new ArrayList<>();
                    for (Map.Entry<String, Map<String, Object>> entry : objects.entrySet()) {
                        if (type(entry.getKey()).equals(target) && matches(entry.getValue(), args)) {
                            found.add(view(entry.getKey(), entry.getValue(), args));
                        }
                    }
                    answer = found;
                } else if (method.equals("POST")) {
                    args.forEach((name, value) -> {
                        if (!name.startsWith("_")) {
                            fields.put(name, value);
                        }
                    });
                    String ref = create(target, fields);
                    status = 201;
                    answer = args.containsKey("_return_fields") || args.containsKey("_return_fields+")
                            ? view(ref, objects.get(ref), args) : ref;
                } else {
                    throw new WapiError(400, "Client.Ibap.Proto", "Unsupported " + method + " on " + target);
                }
            }
        } catch (WapiError e) {
            status = e.status;
            answer = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error("Client.Ibap.Proto", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            status = 500;
            answer = error("Server", String.valueOf(e));
        }
        try {
            byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static Map<String, Object> error(String code, String text) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("Error", code + ": " + text);
        error.put("code", code);
        error.put("text", text);
        return error;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> args = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    args.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return args;
    }

    private static String type(String ref) {
        return ref.substring(0, ref.indexOf('/'));
    }

    /** Search arguments (those not starting with "_") must all equal the object's fields. */
    private static boolean matches(Map<String, Object> object, Map<String, String> args) {
        // Only exact, case-insensitive equality is tested. The real WAPI also takes search
        // modifiers appended to the field name, such as "name~" for a regular expression. Here
        // such a name is looked up as a literal field, which no stored object has.
        for (Map.Entry<String, String> arg : args.entrySet()) {
            if (arg.getKey().startsWith("_")) {
                continue;
            }
            String wanted = arg.getKey().equals("network") ? Cidr.parse(arg.getValue()).toString() : arg.getValue();
            if (!wanted.equalsIgnoreCase(String.valueOf(object.get(arg.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /** The object as WAPI shows it: _ref, plus the default fields, the listed ones, or both. */
    private static Map<String, Object> view(String ref, Map<String, Object> object, Map<String, String> args) {
        List<String> names = new ArrayList<>();
        if (args.containsKey("_return_fields")) {
            names.addAll(Arrays.asList(args.get("_return_fields").split(",")));
        } else {
            names.addAll(DEFAULT_FIELDS.get(type(ref)));
            if (args.containsKey("_return_fields+")) {
                names.addAll(Arrays.asList(args.get("_return_fields+").split(",")));
            }
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("_ref", ref);
        for (String name : names) {
            if (object.containsKey(name.trim())) {
                shown.put(name.trim(), object.get(name.trim()));
            }
        }
        return shown;
    }

    private String newRef(String type, String label) {
        String id = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((type + "$" + ++sequence).getBytes(StandardCharsets.UTF_8));
        return type + "/" + id + ":" + label;
    }

    private static String required(Map<String, Object> fields, String name) {
        Object value = fields.get(name);
        if (!(value instanceof String) || ((String) value).isBlank()) {
            throw new WapiError(400, "Client.Ibap.Proto", "Field " + name + " is required");
        }
        return (String) value;
    }

    private List<Map<String, Object>> all(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        objects.forEach((ref, object) -> {
            if (type(ref).equals(type)) {
                found.add(object);
            }
        });
        return found;
    }

    private void conflict(String type, String key, Object value, String view) {
        for (Map<String, Object> other : all(type)) {
            if (String.valueOf(value).equalsIgnoreCase(String.valueOf(other.get(key)))
                    && (view == null || view.equals(other.get(type.startsWith("record:") ? "view" : "network_view")))) {
                throw new WapiError(400, "Client.Ibap.Data.Conflict", "The " + type + " " + value + " already exists");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private String create(String type, Map<String, Object> fields) {
        Map<String, Object> object = new LinkedHashMap<>(fields);
        String label;
        if (type.equals("networkcontainer") || type.equals("network")) {
            Cidr cidr = Cidr.parse(required(fields, "network"));
            String view = fields.get("network_view") == null ? "default" : (String) fields.get("network_view");
            conflict(type, "network", cidr, view);
            if (type.equals("network")) {
                for (Map<String, Object> other : all("network")) {
                    if (view.equals(other.get("network_view")) && cidr.overlaps(Cidr.parse((String) other.get("network")))) {
                        throw new WapiError(400, "Client.Ibap.Data.Conflict",
                                "The network " + cidr + " overlaps the network " + other.get("network"));
                    }
                }
            }
            object.put("network", cidr.toString());
            object.put("network_view", view);
            object.put("netmask", cidr.prefix);
            object.putIfAbsent("extattrs", new LinkedHashMap<>());
            label = cidr + "/" + view;
        } else if (type.equals("range")) {
            long start = Cidr.address(required(fields, "start_addr"));
            long end = Cidr.address(required(fields, "end_addr"));
            String view = fields.get("network_view") == null ? "default" : (String) fields.get("network_view");
            Map<String, Object> network = null;
            for (Map<String, Object> candidate : all("network")) {
                Cidr cidr = Cidr.parse((String) candidate.get("network"));
                if (view.equals(candidate.get("network_view")) && cidr.contains(start) && cidr.contains(end)) {
                    network = candidate;
                }
            }
            if (start > end || network == null) {
                throw new WapiError(400, "Client.Ibap.Data", "The range " + fields.get("start_addr") + "-"
                        + fields.get("end_addr") + " is not inside one network of view " + view);
            }
            object.put("network", network.get("network"));
            object.put("network_view", view);
            label = fields.get("start_addr") + "/" + fields.get("end_addr") + "/" + view;
        } else {
            String name = required(fields, "name").toLowerCase();
            String view = fields.get("view") == null ? "default" : (String) fields.get("view");
            conflict(type, "name", name, view);
            object.put("name", name);
            object.put("view", view);
            if (type.equals("record:host")) {
                List<Object> addresses = new ArrayList<>();
                if (!(fields.get("ipv4addrs") instanceof List) || ((List<?>) fields.get("ipv4addrs")).isEmpty()) {
                    throw new WapiError(400, "Client.Ibap.Proto", "Field ipv4addrs is required");
                }
                for (Object entry : (List<?>) fields.get("ipv4addrs")) {
                    Map<String, Object> address = new LinkedHashMap<>((Map<String, Object>) entry);
                    String ip = String.valueOf(address.get("ipv4addr"));
                    if (ip.startsWith("func:nextavailableip:")) {
                        String[] parts = ip.substring("func:nextavailableip:".length()).split(",");
                        String networkView = parts.length > 1 ? parts[1] : "default";
                        ip = nextIps(network(parts[0], networkView), 1).get(0);
                    }
                    address.put("ipv4addr", Cidr.format(Cidr.address(ip)));
                    address.put("host", name);
                    address.putIfAbsent("configure_for_dhcp", Boolean.FALSE);
                    address.put("_ref", newRef("record:host_ipv4addr", ip + "/" + name + "/" + view));
                    addresses.add(address);
                }
                object.put("ipv4addrs", addresses);
                object.putIfAbsent("configure_for_dns", Boolean.TRUE);
            } else if (type.equals("record:a")) {
                object.put("ipv4addr", Cidr.format(Cidr.address(required(fields, "ipv4addr"))));
            } else {
                object.put("canonical", required(fields, "canonical").toLowerCase());
            }
            object.putIfAbsent("extattrs", new LinkedHashMap<>());
            label = name + "/" + view;
        }
        String ref = newRef(type, label);
        objects.put(ref, object);
        return ref;
    }

    /** Deleting a container or a network also deletes the networks and ranges inside it. */
    private void delete(String ref, Map<String, Object> object) {
        objects.remove(ref);
        if (type(ref).equals("networkcontainer") || type(ref).equals("network")) {
            Cidr cidr = Cidr.parse((String) object.get("network"));
            objects.entrySet().removeIf(entry -> (type(entry.getKey()).equals("network") || type(entry.getKey()).equals("range"))
                    && object.get("network_view").equals(entry.getValue().get("network_view"))
                    && cidr.contains(Cidr.parse((String) entry.getValue().get("network"))));
        }
    }

    private Object function(String name, String ref, Map<String, Object> object, Map<String, String> args) {
        // Only num, and cidr for next_available_network, are read. Other function arguments, such
        // as exclude for next_available_ip, are ignored here, while the real WAPI honors them.
        int num = Integer.parseInt(args.getOrDefault("num", "1"));
        Map<String, Object> result = new LinkedHashMap<>();
        if (name.equals("next_available_network") && type(ref).equals("networkcontainer")) {
            result.put("networks", nextNetworks(object, Integer.parseInt(args.get("cidr")), num));
        } else if (name.equals("next_available_ip") && type(ref).equals("network")) {
            result.put("ips", nextIps(object, num));
        } else {
            throw new WapiError(400, "Client.Ibap.Proto", "Function " + name + " is not valid for this object");
        }
        return result;
    }

    private Map<String, Object> network(String cidr, String view) {
        String wanted = Cidr.parse(cidr).toString();
        for (Map<String, Object> network : all("network")) {
            if (wanted.equals(network.get("network")) && view.equals(network.get("network_view"))) {
                return network;
            }
        }
        throw new WapiError(400, "Client.Ibap.Data", "No network " + cidr + " in network view " + view);
    }

    /** The first num blocks of the given prefix in the container that overlap no network or other container. */
    private List<String> nextNetworks(Map<String, Object> container, int prefix, int num) {
        Cidr outer = Cidr.parse((String) container.get("network"));
        if (prefix <= outer.prefix || prefix > 32) {
            throw new WapiError(400, "Client.Ibap.Proto", "cidr must be between " + (outer.prefix + 1) + " and 32");
        }
        List<Cidr> taken = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : objects.entrySet()) {
            String type = type(entry.getKey());
            if ((type.equals("network") || type.equals("networkcontainer")) && entry.getValue() != container
                    && container.get("network_view").equals(entry.getValue().get("network_view"))) {
                taken.add(Cidr.parse((String) entry.getValue().get("network")));
            }
        }
        List<String> found = new ArrayList<>();
        long size = 1L << (32 - prefix);
        for (long start = outer.first; start <= outer.last && found.size() < num; start += size) {
            Cidr candidate = new Cidr(start, prefix);
            if (taken.stream().noneMatch(candidate::overlaps)) {
                found.add(candidate.toString());
            }
        }
        if (found.size() < num) {
            throw new WapiError(400, "Client.Ibap.Data", "Cannot find " + num + " available network(s) of /" + prefix
                    + " in container " + outer);
        }
        return found;
    }

    /** The first num host addresses of the network used by no host record, A record or range. */
    private List<String> nextIps(Map<String, Object> network, int num) {
        Cidr cidr = Cidr.parse((String) network.get("network"));
        List<long[]> used = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : objects.entrySet()) {
            Map<String, Object> object = entry.getValue();
            switch (type(entry.getKey())) {
                case "record:host":
                    for (Object address : (List<?>) object.get("ipv4addrs")) {
                        long ip = Cidr.address((String) ((Map<?, ?>) address).get("ipv4addr"));
                        used.add(new long[] { ip, ip });
                    }
                    break;
                case "record:a":
                    long ip = Cidr.address((String) object.get("ipv4addr"));
                    used.add(new long[] { ip, ip });
                    break;
                case "range":
                    used.add(new long[] { Cidr.address((String) object.get("start_addr")), Cidr.address((String) object.get("end_addr")) });
                    break;
                default:
                    break;
            }
        }
        long first = cidr.prefix < 31 ? cidr.first + 1 : cidr.first;
        long last = cidr.prefix < 31 ? cidr.last - 1 : cidr.last;
        List<String> found = new ArrayList<>();
        for (long ip = first; ip <= last && found.size() < num; ip++) {
            long candidate = ip;
            if (used.stream().noneMatch(range -> range[0] <= candidate && candidate <= range[1])) {
                found.add(Cidr.format(ip));
            }
        }
        if (found.size() < num) {
            throw new WapiError(400, "Client.Ibap.Data", "Cannot find " + num + " available IP address(es) in network " + cidr);
        }
        return found;
    }

    /** An IPv4 network: first and last address and prefix length. */
    static class Cidr {
        final long first;
        final long last;
        final int prefix;

        Cidr(long address, int prefix) {
            long size = 1L << (32 - prefix);
            this.first = address & ~(size - 1) & 0xFFFFFFFFL;
            this.last = first + size - 1;
            this.prefix = prefix;
        }

        static Cidr parse(String text) {
            String[] parts = text.trim().split("/");
            int prefix = parts.length == 2 && parts[1].matches("[0-9]{1,2}") ? Integer.parseInt(parts[1]) : -1;
            if (prefix < 0 || prefix > 32) {
                throw new WapiError(400, "Client.Ibap.Proto", "Invalid network " + text);
            }
            return new Cidr(address(parts[0]), prefix);
        }

        static long address(String text) {
            String[] octets = text.trim().split("\\.");
            long value = 0;
            for (String octet : octets) {
                if (octets.length != 4 || !octet.matches("[0-9]{1,3}") || Integer.parseInt(octet) > 255) {
                    throw new WapiError(400, "Client.Ibap.Proto", "Invalid IPv4 address " + text);
                }
                value = value << 8 | Integer.parseInt(octet);
            }
            return value;
        }

        static String format(long address) {
            return (address >> 24 & 255) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
        }

        boolean contains(long address) {
            return first <= address && address <= last;
        }

        boolean contains(Cidr other) {
            return first <= other.first && other.last <= last;
        }

        boolean overlaps(Cidr other) {
            return first <= other.last && other.first <= last;
        }

        @Override
        public String toString() {
            return format(first) + "/" + prefix;
        }
    }

    /** The JSON the WAPI exchanges: objects as maps, arrays as lists, strings, numbers, booleans, null. */
    static class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (!(value instanceof Map) || json.at != text.length()) {
                throw new WapiError(400, "Client.Ibap.Proto", "The request body is not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private char next() {
            space();
            if (at >= text.length()) {
                throw new WapiError(400, "Client.Ibap.Proto", "Unexpected end of JSON");
            }
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new WapiError(400, "Client.Ibap.Proto", "Expected '" + c + "' at " + at + " of the JSON body");
            }
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') {
                    at++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && at++ >= 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',' && at++ >= 0);
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] { "true", "false", "null" }) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) {
                throw new WapiError(400, "Client.Ibap.Proto", "Unexpected '" + c + "' at " + start + " of the JSON body");
            }
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
