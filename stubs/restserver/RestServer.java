// Replacement for the REST server that the MIDlet talks to, which cannot be had here: a small
// program on the JDK's HTTP server that serves listProjects, getTags and insertTransaction for
// the accounts and projects of a plain text data file, and keeps the transactions in memory.
package restserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestServer implements HttpHandler {

    static class Project {
        String id;
        String name;
        double balance;
        String currency;
        String htmlchar;
        final Set<String> tags = new LinkedHashSet<>();
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Project>> projects = new HashMap<>();
    /** Each stored transaction: its query values project, description, amount, tags and date. */
    public final List<Map<String, String>> transactions = Collections.synchronizedList(new ArrayList<>());

    public RestServer(String dataFile) throws IOException {
        Map<String, Project> accountProjects = null;
        Project project = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] field = line.trim().split("\\s+", 6);
            if (field[0].equals("account")) {
                passwords.put(field[1], field[2]);
                accountProjects = new LinkedHashMap<>();
                projects.put(field[1], accountProjects);
            } else if (field[0].equals("project")) {
                project = new Project();
                project.id = field[1];
                project.currency = field[2];
                project.htmlchar = field[3];
                project.balance = Double.parseDouble(field[4]);
                project.name = field[5];
                accountProjects.put(project.id, project);
            } else if (field[0].equals("tags")) {
                addTags(project, line.trim().substring("tags".length()));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RestServer server = new RestServer(args.length > 1 ? args[1] : "stubs/restserver/data.txt");
        int bound = server.listen(port).getAddress().getPort();
        System.out.println("REST server replacement on http://localhost:" + bound + "/api/rest/");
    }

    public HttpServer listen(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/rest/", this);
        http.start();
        return http;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String account = login(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        Map<String, Project> own = projects.get(account);
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri);
        String command = uri.getPath().substring("/api/rest/".length());
        StringBuilder xml = new StringBuilder();
        if (command.equals("listProjects")) {
            xml.append("<projects>");
            for (Project project : own.values()) {
                xml.append("<project id=\"").append(escape(project.id)).append("\">")
                        .append("<name>").append(escape(project.name)).append("</name>")
                        .append("<balance>").append(project.balance).append("</balance>")
                        .append("<currency>").append(escape(project.currency)).append("</currency>")
                        .append("<htmlchar>").append(escape(project.htmlchar)).append("</htmlchar>")
                        .append("</project>");
            }
            xml.append("</projects>");
        } else if (command.equals("getTags")) {
            xml.append("<tags>");
            Project project = own.get(query.get("project"));
            for (String tag : project == null ? Collections.<String>emptySet() : project.tags) {
                xml.append("<tag><valortag>").append(escape(tag)).append("</valortag></tag>");
            }
            xml.append("</tags>");
        } else if (command.equals("insertTransaction")) {
            String error = insertTransaction(account, own, query);
            xml.append(error == null ? "<result code=\"done\"/>"
                    : "<result code=\"error\"><error>" + escape(error) + "</error></result>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Returns null when the transaction is stored, else what is wrong with it. */
    private String insertTransaction(String account, Map<String, Project> own, Map<String, String> query) {
        Project project = own.get(query.get("project"));
        if (project == null) {
            return "Unknown project.";
        }
        if (query.getOrDefault("description", "").trim().isEmpty()) {
            return "The description is empty.";
        }
        double amount;
        try {
            amount = Double.parseDouble(query.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return "The amount is not a number.";
        }
        try {
            LocalDate.parse(query.getOrDefault("date", ""));
        } catch (DateTimeParseException e) {
            return "The date is not yyyy-MM-dd.";
        }
        transactions.add(query);
        project.balance += amount;
        addTags(project, query.getOrDefault("tags", ""));
        System.out.println("transaction of " + account + ": " + query);
        return null;
    }

    /** Returns the username when the header holds it with the hex MD5 of its password, else null. */
    private String login(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] user;
        try {
            user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String password = passwords.get(user[0]);
        if (password == null || user.length < 2
                || !MD5.toHex(new MD5(password.getBytes(StandardCharsets.UTF_8)).doFinal()).equals(user[1])) {
            return null;
        }
        return user[0];
    }

    /** Splits the raw query, then percent-decodes each name and value: a '+' stays a plus. */
    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
    }

    private static void addTags(Project project, String tags) {
        for (String tag : tags.trim().split("\\s+")) {
            if (!tag.isEmpty()) {
                project.tags.add(tag);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
