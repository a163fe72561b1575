/*
 * Plain stand-in for a NetApp ONTAP filer (a device, not available here): answers ONTAPI XML calls
 * over HTTP. It keeps what the *-create and *-add calls make, answers *-get-iter and *-get from what
 * it holds (seeded from a small cluster description), removes on *-destroy/-delete/-remove, applies
 * volume-modify-iter, and accepts other setting changes that nothing reads back. JDK only:
 *   java stubs/src/main/java/standin/netapp/FilerStandIn.java PORT USER PASSWORD SEED.xml
 */
package standin.netapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FilerStandIn {

    /** Object type (API name without its verb) to the element that describes one object. */
    private static final Map<String, String> INFO = new HashMap<>();
    static {
        String[] pairs = { "vserver", "vserver-info", "vserver-peer", "vserver-peer-info", "system-node",
                "node-details-info", "aggr", "aggr-attributes", "storage-disk", "storage-disk-info", "volume",
                "volume-attributes", "qtree", "qtree-info", "net-interface", "net-interface-info",
                "net-routing-group-route", "routing-group-route-info", "nfs-service", "nfs-info", "nis", "nis-domain-config-info",
                "iscsi-service", "iscsi-service-info", "export-policy", "export-policy-info", "export-rule",
                "export-rule-info", "lun", "lun-info", "lun-map", "lun-map-info", "igroup", "initiator-group-info",
                "security-login", "security-login-account-info", "security-login-role", "security-login-role-info",
                "snapshot-policy", "snapshot-policy-info", "job-schedule", "job-schedule-info", "job-schedule-cron",
                "job-schedule-cron-info", "snapmirror-policy", "snapmirror-policy-info", "qos-policy-group",
                "qos-policy-group-info", "sis-policy", "sis-policy-info", "snapmirror", "snapmirror-info" };
        for (int i = 0; i < pairs.length; i += 2) {
            INFO.put(pairs[i], pairs[i + 1]);
        }
    }
    /** Request children that steer the call and are not kept. */
    private static final List<String> CONTROL = List.of("return-record", "force-subnet-association", "tag", "max-records");

    private final Document store;
    private final Map<String, List<Element>> objects = new LinkedHashMap<>();
    private final String user;
    private final String password;
    private int nextIndex = 1;

    FilerStandIn(String user, String password, File seed) throws Exception {
        this.user = user;
        this.password = password;
        store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed);
        for (Node n = store.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                objects.computeIfAbsent(typeOf(((Element) n).getTagName()), k -> new ArrayList<>()).add((Element) n);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        FilerStandIn filer = new FilerStandIn(args[1], args[2], new File(args[3]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", filer::handle);
        server.start();
        System.out.println("NetApp filer stand-in on 127.0.0.1:" + args[0]);
    }

    private static String typeOf(String infoName) {
        return INFO.entrySet().stream().filter(e -> e.getValue().equals(infoName)).map(Map.Entry::getKey).findFirst().orElse(infoName);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        byte[] answer;
        if (!expected.equals(auth)) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            Element netapp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Element call = firstChild(netapp);
            Element results = store.createElement("results");
            try {
                invoke(call, netapp.getAttribute("vfiler"), results);
                results.setAttribute("status", "passed");
            } catch (IllegalStateException e) {
                results = store.createElement("results");
                results.setAttribute("status", "failed");
                results.setAttribute("errno", e.getMessage().substring(0, e.getMessage().indexOf(' ')));
                results.setAttribute("reason", e.getMessage().substring(e.getMessage().indexOf(' ') + 1));
            }
            answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><netapp version=\"1.15\">" + xml(results) + "</netapp>")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private void invoke(Element call, String vserver, Element results) {
        // A call name that none of the branches below matches passes with an empty result, even a
        // name that is not an ONTAPI call at all. A real filer answers an API it does not know
        // with status failed.
        String api = call.getTagName();
        if (api.equals("system-get-version")) {
            // Both values are fixed, whatever cluster the seed file describes. A real filer
            // reports its own release string here.
            leaf(results, "version", "NetApp Release stand-in");
            leaf(results, "is-clustered", "true");
        } else if (api.endsWith("-get-iter") || api.equals("qtree-list-iter")) {
            // A get-iter call returns every matching object in one reply and never sends a
            // next-tag, so max-records in the request has no effect. A real filer pages these
            // results and returns a next-tag while more records remain.
            String type = api.substring(0, api.lastIndexOf(api.endsWith("-get-iter") ? "-get-iter" : "-list-iter"));
            Element query = child(call, "query");
            Element list = store.createElement("attributes-list");
            int count = 0;
            for (Element object : scoped(type, vserver)) {
                if (query == null || matches(object, firstChild(query))) {
                    list.appendChild(object.cloneNode(true));
                    count++;
                }
            }
            results.appendChild(list);
            leaf(results, "num-records", String.valueOf(count));
        } else if (api.endsWith("-get") && INFO.containsKey(api.substring(0, api.length() - 4))) {
            Element object = find(api.substring(0, api.length() - 4), vserver, call);
            Element attributes = store.createElement("attributes");
            attributes.appendChild(object.cloneNode(true));
            results.appendChild(attributes);
        } else if (api.equals("igroup-add") || api.equals("igroup-remove")) {
            Element group = find("igroup", vserver, call);
            Element initiators = child(group, "initiators");
            if (initiators == null) {
                initiators = (Element) group.appendChild(store.createElement("initiators"));
            }
            String name = text(call, "initiator");
            Element existing = null;
            for (Element info : children(initiators)) {
                if (name.equals(text(info, "initiator-name"))) {
                    existing = info;
                }
            }
            if (api.equals("igroup-add")) {
                if (existing != null) {
                    throw new IllegalStateException("9008 Initiator " + name + " is already in the group");
                }
                leaf((Element) initiators.appendChild(store.createElement("initiator-info")), "initiator-name", name);
            } else if (existing == null) {
                throw new IllegalStateException("9007 Initiator " + name + " is not in the group");
            } else {
                initiators.removeChild(existing);
            }
        } else if (api.endsWith("-create") || api.endsWith("-create-by-size") || api.endsWith("-add-entry") || api.equals("lun-map")) {
            String type = api.replaceAll("-(create|create-by-size|add-entry)$", "");
            Element object = create(type.equals("lun-map") ? "lun-map" : type, vserver, call);
            if (api.equals("lun-map")) {
                leaf(results, "lun-id-assigned", text(object, "lun-id"));
            }
            if ("true".equals(text(call, "return-record"))) {
                Element result = store.createElement("result");
                result.appendChild(object.cloneNode(true));
                results.appendChild(result);
            }
        } else if (api.endsWith("-destroy") || api.endsWith("-delete")) {
            String type = api.substring(0, api.lastIndexOf('-'));
            List<Element> list = objects.getOrDefault(type, new ArrayList<>());
            Element object = find(type, vserver, call);
            list.remove(object);
            // The volume is removed whether or not it was taken offline first, and its LUNs,
            // qtrees and LUN maps are removed with it. A real filer refuses to destroy a volume
            // that is still online.
            if (type.equals("volume")) {
                objects.getOrDefault("lun", new ArrayList<>()).removeIf(lun -> text(object, "name").equals(text(lun, "volume")));
                objects.getOrDefault("qtree", new ArrayList<>()).removeIf(qtree -> text(object, "name").equals(text(qtree, "volume")));
                objects.getOrDefault("lun-map", new ArrayList<>()).removeIf(map -> text(map, "path").startsWith("/vol/" + text(object, "name") + "/"));
            }
        } else if (api.equals("volume-get-volume-path")) {
            Element volume = scoped("volume", vserver).stream().filter(v -> text(call, "volume").equals(text(v, "name"))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("13040 Volume " + text(call, "volume") + " not found"));
            leaf(results, "junction", text(volume, "junction-path"));
        } else if (api.equals("volume-modify-iter")) {
            int count = 0;
            for (Element volume : scoped("volume", vserver)) {
                if (matches(volume, firstChild(child(call, "query")))) {
                    apply(volume, firstChild(child(call, "attributes")));
                    count++;
                }
            }
            // Only the two counts are returned, and num-failed is always 0. A real filer also
            // lists the volumes that succeeded and failed.
            leaf(results, "num-succeeded", String.valueOf(count));
            leaf(results, "num-failed", "0");
        } else if (api.equals("volume-size") || api.equals("lun-resize")) {
            // The new size is only echoed back, so the stored volume or LUN keeps its old size. On
            // a real filer both calls change the size.
            leaf(results, "volume-size", text(call, "new-size"));
        }
        // Other calls (enable, modify, set-option, offline, unmount, start, stop...) change settings
        // that nothing reads back: they pass.
    }

    private List<Element> scoped(String type, String vserver) {
        List<Element> result = new ArrayList<>();
        for (Element object : objects.getOrDefault(type, new ArrayList<>())) {
            String owner = text(object, "vserver");
            if (vserver == null || vserver.isEmpty() || owner == null || owner.equals(vserver) || type.equals("vserver")) {
                result.add(object);
            }
        }
        return result;
    }

    /** The object of the type whose fields equal the request's (leaf) fields that it has. */
    private Element find(String type, String vserver, Element call) {
        for (Element object : scoped(type, vserver)) {
            boolean same = true;
            for (Element field : children(call)) {
                String value = text(object, field.getTagName());
                if (children(field).isEmpty() && value != null && !value.equals(field.getTextContent())) {
                    same = false;
                }
            }
            if (same) {
                return object;
            }
        }
        throw new IllegalStateException("15661 entry doesn't exist");
    }

    private Element create(String type, String vserver, Element call) {
        if (type.equals("volume")) {
            return createVolume(vserver, call);
        }
        Element object = store.createElement(INFO.getOrDefault(type, type + "-info"));
        for (Element field : children(call)) {
            if (!CONTROL.contains(field.getTagName())) {
                object.appendChild(store.importNode(field, true));
            }
        }
        if (text(object, "vserver") == null && vserver != null && !vserver.isEmpty()) {
            leaf(object, "vserver", vserver);
        }
        for (Element other : scoped(type, vserver)) {
            boolean same = false;
            for (Element field : children(object)) {
                if (field.getTagName().endsWith("name") || field.getTagName().equals("path")) {
                    if (!field.getTextContent().equals(text(other, field.getTagName()))) {
                        same = false;
                        break;
                    }
                    same = true;
                }
            }
            if (same && type.matches("export-policy|net-interface|igroup|lun|volume|qtree|vserver|snapshot-policy|snapmirror-policy|nis")) {
                throw new IllegalStateException("17 duplicate entry");
            }
        }
        switch (type) {
            case "net-interface":
                leaf(object, "routing-group-name", "d" + text(object, "address"));
                leaf(object, "current-node", text(object, "home-node"));
                leaf(object, "current-port", text(object, "home-port"));
                leaf(object, "is-home", "true");
                leaf(object, "administrative-status", "up");
                leaf(object, "operational-status", "up");
                leaf(object, "dns-domain-name", "none");
                break;
            case "export-rule":
                leaf(object, "rule-index", String.valueOf(nextIndex++));
                leaf(object, "vserver-name", vserver);
                break;
            case "export-policy":
                leaf(object, "vserver-name", vserver);
                leaf(object, "policy-id", String.valueOf(unused(objects.getOrDefault(type, new ArrayList<>()), "policy-id", 1)));
                break;
            case "snapshot-policy":
                leaf(object, "vserver-name", vserver);
                leaf(object, "policy", text(object, "policy-name"));
                break;
            case "lun-map": // lun ids are per initiator group: the lowest free one, or the one asked if free
                List<Element> group = new ArrayList<>(objects.getOrDefault(type, new ArrayList<>()));
                group.removeIf(map -> !text(map, "initiator-group").equals(text(object, "initiator-group")));
                if (text(object, "lun-id") == null) {
                    leaf(object, "lun-id", String.valueOf(unused(group, "lun-id", 0)));
                } else if (group.stream().anyMatch(map -> text(object, "lun-id").equals(text(map, "lun-id")))) {
                    throw new IllegalStateException("9029 LUN id " + text(object, "lun-id") + " is in use in " + text(object, "initiator-group"));
                }
                break;
            case "lun":
                leaf(object, "volume", text(object, "path").split("/")[2]);
                leaf(object, "online", "true");
                leaf(object, "multiprotocol-type", text(object, "ostype"));
                leaf(object, "is-space-reservation-enabled", text(object, "space-reservation-enabled"));
                leaf(object, "size-used", "0");
                break;
            default:
        }
        objects.computeIfAbsent(type, k -> new ArrayList<>()).add(object);
        return object;
    }

    /** A volume is described in groups of attributes, not in the create call's flat fields. */
    private Element createVolume(String vserver, Element call) {
        String name = text(call, "volume");
        String type = text(call, "volume-type") == null ? "rw" : text(call, "volume-type");
        if (!type.matches("rw|dp|ls")) {
            throw new IllegalStateException("13115 Invalid value specified for \"volume-type\" element within \"volume-create\": \"" + type + "\"");
        }
        for (Element other : scoped("volume", vserver)) {
            if (name.equals(text(other, "name")) && vserver.equals(text(other, "owning-vserver-name"))) {
                throw new IllegalStateException("17 duplicate entry");
            }
        }
        Element volume = store.createElement("volume-attributes");
        Element id = (Element) volume.appendChild(store.createElement("volume-id-attributes"));
        leaf(id, "name", name);
        leaf(id, "owning-vserver-name", vserver);
        leaf(id, "containing-aggregate-name", text(call, "containing-aggr-name"));
        if (text(call, "junction-path") != null) {
            leaf(id, "junction-path", text(call, "junction-path"));
        }
        leaf(id, "type", type);
        Element space = (Element) volume.appendChild(store.createElement("volume-space-attributes"));
        String size = text(call, "size").replaceAll("\\..*", "");
        leaf(space, "size", size);
        leaf(space, "size-total", size);
        leaf(space, "size-available", size);
        leaf(space, "size-used", "0");
        Element state = (Element) volume.appendChild(store.createElement("volume-state-attributes"));
        leaf(state, "state", "online");
        leaf(state, "is-cluster-volume", "true");
        leaf(state, "is-node-root", "false");
        leaf((Element) volume.appendChild(store.createElement("volume-export-attributes")), "policy",
                text(call, "export-policy") == null ? "default" : text(call, "export-policy"));
        leaf((Element) volume.appendChild(store.createElement("volume-security-attributes")), "style",
                text(call, "volume-security-style"));
        objects.computeIfAbsent("volume", k -> new ArrayList<>()).add(volume);
        return volume;
    }

    /** Sets every leaf of the change at the same place in the object. */
    private void apply(Element object, Element change) {
        for (Element field : children(change)) {
            Element have = child(object, field.getTagName());
            if (children(field).isEmpty()) {
                leaf(object, field.getTagName(), field.getTextContent());
            } else {
                apply(have != null ? have : (Element) object.appendChild(store.createElement(field.getTagName())), field);
            }
        }
    }

    /** Every leaf of the query equals the object's leaf at the same place. */
    private boolean matches(Element object, Element query) {
        if (query == null) {
            return true;
        }
        for (Element field : children(query)) {
            Element have = child(object, field.getTagName());
            if (children(field).isEmpty()) {
                String want = field.getTextContent();
                if (!want.equals("*") && (have == null || !want.equals(have.getTextContent()))) {
                    return false;
                }
            } else if (have == null || !matches(have, field)) {
                return false;
            }
        }
        return true;
    }

    private static List<Element> children(Element element) {
        List<Element> list = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element element) {
        List<Element> list = children(element);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element child(Element element, String name) {
        for (Element c : children(element)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The lowest number from {@code from} on that no object holds in {@code field}. */
    private static int unused(List<Element> objects, String field, int from) {
        List<String> used = new ArrayList<>();
        for (Element object : objects) {
            used.add(text(object, field));
        }
        while (used.contains(String.valueOf(from))) {
            from++;
        }
        return from;
    }

    /** The text of the first element of that name below the element. */
    private static String text(Element element, String name) {
        Node c = element.getElementsByTagName(name).item(0);
        return c == null ? null : c.getTextContent();
    }

    private void leaf(Element parent, String name, String value) {
        Element old = child(parent, name);
        if (old != null) {
            parent.removeChild(old);
        }
        Element e = store.createElement(name);
        e.setTextContent(value);
        parent.appendChild(e);
    }

    private static String xml(Element element) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
