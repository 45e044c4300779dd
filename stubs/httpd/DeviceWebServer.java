// Stand-in for the device's web server on port 80 of the loopback address, which these machines do
// not have. It serves what the host's jobs ask of it:
// - the files of a document root (--docroot, stubs/httpd/www): the REST UI's toc page
//   (/restui/default/toc.html) and the index page (/);
// - the SOAP portal (POST /iControl/iControlPortal.cgi), answered from the device of the SOAP API
//   stand-in (com.f5.em.icontrol.Interfaces, whose state is the file -Ddevice.icontrol.file names):
//   Management/Device get_version and Management/UserManagement get_list; any other call gets a
//   SOAP fault;
// - /proxy/<host>/<path>, passed on to https://<host>/<path> with its method, headers and body
//   (the JVM's truststore decides which certificates are trusted).
//   java -Ddevice.icontrol.file=run/8100/device/icontrol.json ... httpd.DeviceWebServer --port=80 --docroot=stubs/httpd/www
package httpd;

import com.f5.em.icontrol.Interfaces;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import iControl.ManagementUserManagementUserID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the device's web server over plain HTTP on the loopback address. Each exchange
 * runs on a cached-pool thread and is routed by its raw path. Unlike a real device, whose SOAP
 * portal implements the whole API, this portal answers only Management/Device get_version and
 * Management/UserManagement get_list, and every other call gets a SOAP fault.
 */
public class DeviceWebServer {

    static final String PORTAL_PATH = "/iControl/iControlPortal.cgi";
    static final String NAMESPACE_PREFIX = "urn:iControl:";
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** Headers that belong to one connection, or that the client sets itself. */
    static final Set<String> HOP_HEADERS = Set.of("host", "connection", "content-length", "expect", "upgrade",
            "keep-alive", "transfer-encoding");

    private final Path docRoot;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    DeviceWebServer(Path docRoot) {
        this.docRoot = docRoot;
    }

    /** Starts the server and returns; it runs until the JVM ends. */
    public static void main(String[] args) throws IOException {
        int port = 80;
        String docRoot = "stubs/httpd/www";
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else if (arg.startsWith("--docroot=")) {
                docRoot = arg.substring("--docroot=".length());
            } else {
                throw new IllegalArgumentException("Usage: DeviceWebServer [--port=80] [--docroot=<folder>]");
            }
        }
        DeviceWebServer handler = new DeviceWebServer(Paths.get(docRoot).toAbsolutePath().normalize());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Device web server on 127.0.0.1:" + port + ", documents " + handler.docRoot + ", device "
                + System.getProperty("device.icontrol.file"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/proxy/")) {
                proxy(exchange, path.substring("/proxy/".length()));
            } else if (path.equals(PORTAL_PATH)) {
                portal(exchange);
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            reply(exchange, 502, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** A file of the document root; a folder's file is its index.html. */
    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = docRoot.resolve("." + URI.create(path).getPath()).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (!file.startsWith(docRoot) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        // Only .html files get a text type; every other file, including stylesheets and scripts,
        // goes out as application/octet-stream, whereas a real web server sets the type from the
        // file's extension.
        String type = file.toString().endsWith(".html") ? "text/html" : "application/octet-stream";
        reply(exchange, 200, type, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Passes <host>/<path>?<query> on to https://<host>/<path>?<query> and its answer back. */
    private void proxy(HttpExchange exchange, String target) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://" + target
                + (query == null ? "" : "?" + query)));
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!HOP_HEADERS.contains(header.getKey().toLowerCase())) {
                header.getValue().forEach(value -> request.header(header.getKey(), value));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        request.method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body));
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase())) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
        exchange.getResponseBody().write(response.body());
    }

    /**
     * Answers the call in the SOAP body: its element's namespace names the interface
     * (urn:iControl:Management/Device) and its name the method.
     */
    private void portal(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "The SOAP portal takes POST");
            return;
        }
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
            call = firstChild(body);
            if (call == null) {
                throw new IllegalArgumentException("no call in the SOAP body");
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/xml", fault("Client", "Bad SOAP request: " + e.getMessage()));
            return;
        }
        String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        String method = call.getLocalName();
        String result;
        try {
            // The request's Authorization header is never checked, and every call runs with these
            // fixed credentials. A real device's portal requires HTTP Basic authentication and
            // refuses calls that lack it.
            Interfaces device = new Interfaces("localhost", "admin", "");
            if (ns.equals(NAMESPACE_PREFIX + "Management/Device") && method.equals("get_version")) {
                result = "<return xsi:type=\"xsd:string\">" + escape(device.getManagementDevice().get_version())
                        + "</return>";
            } else if (ns.equals(NAMESPACE_PREFIX + "Management/UserManagement") && method.equals("get_list")) {
                ManagementUserManagementUserID[] users = device.getManagementUserManagement().get_list();
                StringBuilder items = new StringBuilder();
                for (ManagementUserManagementUserID user : users) {
                    items.append("<item><name xsi:type=\"xsd:string\">").append(escape(user.getName()))
                            .append("</name><full_name xsi:type=\"xsd:string\">").append(escape(user.getFull_name()))
                            .append("</full_name></item>");
                }
                result = "<return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"y:Management.UserManagement.UserID["
                        + users.length + "]\">" + items + "</return>";
            } else {
                reply(exchange, 500, "text/xml", fault("Client", "Unknown method \"{" + ns + "}" + method + "\""));
                return;
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/xml", fault("Server", e.getMessage()));
            return;
        }
        reply(exchange, 200, "text/xml", envelope("<m:" + method + "Response xmlns:m=\"" + escape(ns) + "\">" + result
                + "</m:" + method + "Response>"));
    }

    private static Element firstChild(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String fault(String code, String message) {
        return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>"
                + escape(message) + "</faultstring></SOAP-ENV:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV
                + "\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:y=\"urn:iControl\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>\n";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
