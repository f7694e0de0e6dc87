/*
 * A stand-in for the Solr server at http://localhost:8983/solr, used by the project's tests and
 * start command. It keeps the documents it is sent and answers queries from them:
 *   .../update  XML from solrj's HttpSolrServer (<add><doc>, <delete><id>|<query>; commit is a no-op)
 *   .../select  q (field:value, "phrase", prefix*, field:*, *:*, bare terms; OR, or AND when the
 *               query says AND), fq, start, rows; answers in javabin (solrj) or JSON for wt=json
 * Any path under /solr ending in /update or /select is served (the search page posts to
 * <solrURL>/solr/select). In-process: SolrStub.start(port) ... stop(). Command line:
 * java -cp <the project's class path> solrstub.SolrStub [port] (default 8983).
 */
package solrstub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Keeps posted documents in memory as maps from field name to string values and answers update and
 * select requests from that list. handle decodes the parameters, dispatches the request and
 * encodes every reply. handle is synchronized, so requests run one at a time over the shared list.
 */
public class SolrStub {
    final List<Map<String, List<String>>> docs = new ArrayList<>();
    final ObjectMapper json = new ObjectMapper();
    HttpServer server;

    public static SolrStub start(int port) throws IOException {
        SolrStub stub = new SolrStub();
        stub.server = HttpServer.create(new InetSocketAddress(port), 0);
        stub.server.createContext("/solr", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8983);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> p = new HashMap<>();
        params(ex.getRequestURI().getRawQuery(), p);
        if (body.trim().startsWith("{")) {
            json.readValue(body, Map.class).forEach((k, v) -> p.computeIfAbsent(k.toString(), x -> new ArrayList<>()).add(String.valueOf(v)));
        } else if (!body.trim().startsWith("<")) {
            params(body, p);
        }
        NamedList<Object> rsp = new NamedList<>();
        NamedList<Object> header = new NamedList<>();
        header.add("status", 0);
        // QTime is always 0 here, while Solr reports how long the request took.
        header.add("QTime", 0);
        rsp.add("responseHeader", header);
        try {
            if (path.endsWith("/update")) {
                if (body.trim().startsWith("<")) update(body);
            } else if (path.endsWith("/select")) {
                rsp.add("response", select(p));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Exception e) {
            header.setVal(0, 400);
            NamedList<Object> error = new NamedList<>();
            error.add("msg", String.valueOf(e));
            error.add("code", 400);
            rsp.add("error", error);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any wt other than json gets javabin, whereas Solr writes XML for wt=xml.
        boolean asJson = "json".equals(first(p, "wt", "javabin"));
        if (asJson) json.writeValue(out, toJson(rsp));
        else new JavaBinCodec().marshal(rsp, out);
        ex.getResponseHeaders().add("Content-Type", asJson ? "application/json; charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(rsp.get("error") == null ? 200 : 400, out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    static void params(String raw, Map<String, List<String>> p) {
        for (String kv : raw == null || raw.isBlank() ? new String[0] : raw.trim().split("&")) {
            String[] s = kv.split("=", 2);
            p.computeIfAbsent(URLDecoder.decode(s[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(s.length < 2 ? "" : URLDecoder.decode(s[1], StandardCharsets.UTF_8));
        }
    }

    static String first(Map<String, List<String>> p, String name, String dflt) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? dflt : v.get(0);
    }

    void update(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<r>" + xml + "</r>"))).getDocumentElement();
        for (Element cmd : children(root)) {
            for (Element e : children(cmd)) {
                if (cmd.getTagName().equals("add") && e.getTagName().equals("doc")) {
                    Map<String, List<String>> doc = new LinkedHashMap<>();
                    for (Element f : children(e)) doc.computeIfAbsent(f.getAttribute("name"), k -> new ArrayList<>()).add(f.getTextContent());
                    if (doc.containsKey("id")) docs.removeIf(d -> doc.get("id").equals(d.get("id")));
                    docs.add(doc);
                } else if (cmd.getTagName().equals("delete") && e.getTagName().equals("id")) {
                    docs.removeIf(d -> List.of(e.getTextContent()).equals(d.get("id")));
                } else if (cmd.getTagName().equals("delete") && e.getTagName().equals("query")) {
                    docs.removeIf(d -> matches(d, e.getTextContent()));
                }
            }
        }
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) l.add(c);
        return l;
    }

    /**
     * sort and fl are ignored, unlike Solr: hits come in the order they were added, a replaced
     * document moves to the end, and every field is returned, while Solr sorts by score by default
     * and returns only the fields fl names.
     */
    SolrDocumentList select(Map<String, List<String>> p) {
        List<Map<String, List<String>>> hits = docs.stream()
                .filter(d -> matches(d, first(p, "q", "*:*")) && p.getOrDefault("fq", List.of()).stream().allMatch(fq -> matches(d, fq)))
                .collect(Collectors.toList());
        int start = Integer.parseInt(first(p, "start", "0")), rows = Integer.parseInt(first(p, "rows", "10"));
        SolrDocumentList list = new SolrDocumentList();
        list.setNumFound(hits.size());
        list.setStart(start);
        for (Map<String, List<String>> d : hits.subList(Math.min(start, hits.size()), Math.min(start + rows, hits.size()))) {
            SolrDocument doc = new SolrDocument();
            // Every value goes back as the string it was posted as, while Solr returns values
            // typed by the field's schema type.
            d.forEach((k, vs) -> vs.forEach(v -> doc.addField(k, v)));
            list.add(doc);
        }
        return list;
    }

    /** NamedLists and document lists as maps and lists, as Solr writes them in JSON. */
    static Object toJson(Object o) {
        if (o instanceof SolrDocumentList l) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("numFound", l.getNumFound());
            m.put("start", l.getStart());
            m.put("docs", l.stream().map(d -> d.getFieldValueMap().keySet().stream()
                    .collect(Collectors.toMap(k -> k, d::getFieldValue, (a, b) -> a, LinkedHashMap::new))).collect(Collectors.toList()));
            return m;
        }
        if (o instanceof NamedList<?> nl) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < nl.size(); i++) m.put(nl.getName(i), toJson(nl.getVal(i)));
            return m;
        }
        return o;
    }

    // ---- queries

    /** A query: clauses split at unescaped spaces outside quotes; any clause matches, or all with AND. */
    static boolean matches(Map<String, List<String>> doc, String q) {
        List<String> clauses = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\' && i + 1 < q.length()) {
                cur.append(c).append(q.charAt(++i));
                continue;
            }
            if (c == '"') quoted = !quoted;
            if (Character.isWhitespace(c) && !quoted) {
                if (cur.length() > 0) clauses.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) clauses.add(cur.toString());
        boolean and = clauses.remove("AND");
        while (clauses.remove("AND") || clauses.remove("OR")) {
            // the operators themselves are no clauses
        }
        if (clauses.isEmpty()) return true;
        return and ? clauses.stream().allMatch(c -> clause(doc, c)) : clauses.stream().anyMatch(c -> clause(doc, c));
    }

    static boolean clause(Map<String, List<String>> doc, String c) {
        if (c.equals("*:*")) return true;
        int colon = -1;
        for (int i = 0; i < c.length() && colon < 0; i++) {
            if (c.charAt(i) == '\\') i++;
            else if (c.charAt(i) == ':') colon = i;
        }
        String field = colon < 0 ? null : c.substring(0, colon), v = c.substring(colon + 1);
        boolean prefix = v.endsWith("*") && !v.endsWith("\\*");
        if (prefix) v = v.substring(0, v.length() - 1);
        if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
        String value = v.replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
        for (Map.Entry<String, List<String>> f : doc.entrySet()) {
            if (field != null && !field.equals(f.getKey())) continue;
            for (String s : f.getValue()) {
                String low = s.toLowerCase(Locale.ROOT), words = " " + words(low) + " ";
                // Matching is a lowercased comparison of the whole value or of its word sequence,
                // not Solr's per-field analysis from the schema.
                if (prefix ? low.startsWith(value) || words.contains(" " + words(value)) : low.equals(value) || words.contains(" " + words(value) + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    static String words(String s) {
        return String.join(" ", s.split("[^\\p{L}\\p{N}]+")).trim();
    }
}
