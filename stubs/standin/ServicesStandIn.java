// Stand-in for the company's SOAP web services (accounts, tasks, check-ins, logo), served over HTTPS and reached through the JVM's HTTPS proxy setting; not the real services.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTPS server for every service host the app names (certificate standin.p12 beside the seed,
 * password "standin", naming all those hosts), behind an HTTPS proxy on PORT: the app's JVM uses it
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT, trusting standin.p12), its CONNECT tunnels
 * lead to the HTTPS server, and requests are answered by the method element of the SOAP body,
 * whatever the host or path.
 * Run: java stubs/standin/ServicesStandIn.java PORT stubs/standin/seed.txt
 */
public class ServicesStandIn {
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("EEEE dd MMMM", Locale.ENGLISH);
    // the app's comment codes ;00; to ;16; (detalle_tarea.wsservice_accion)
    private static final String[] CODES = {" ", "ñ", "Ñ", "á", "é", "í", "ó", "ú", "Á", "É", "Í", "Ó", "Ú", "(", ")", ",", "-"};
    private static final Pattern CODE = Pattern.compile(";(\\d\\d);");
    private static final Pattern LOGO = Pattern.compile(".*/logos/([^/]+)/logo\\.png");
    private static final String[] ONE = {"resultado"};
    private static final String[] GROUP = {"tareas", "fecha"};
    private static final String[] TASK = {"id", "cliente", "detalle", "fecha", "direccion", "telefonos", "contacto", "lat", "lon", "unread", "status"};
    private static final String[] DAY = {"style", "anno", "mes", "dia"};
    private static final String ALL_STARTED = "#2E7D32";
    private static final String NOT_ALL_STARTED = "#C62828";

    private static class User {
        String corp, email, password, device;
        boolean active;
    }

    private static class Task {
        String id, corp, user, cliente, detalle, direccion, telefonos, contacto, lat, lon, comentario = "";
        LocalDate date;
        boolean unread, started;
        int estado; // 0 open, 1 completed, 2 cancelled, 3 pending
    }

    private final Map<String, String> companies = new LinkedHashMap<>();
    private final List<String> withLogo = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final List<String> checkins = new ArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final byte[] logo;
    private HttpServer server;
    private ServerSocket proxy;

    private ServicesStandIn(Path seedFile) throws IOException {
        LocalDate today = LocalDate.now();
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("company")) {
                companies.put(f[1], f[2]);
                if (f[3].equals("yes")) {
                    withLogo.add(f[1]);
                }
            } else if (f[0].equals("user")) {
                User u = new User();
                u.corp = f[1];
                u.email = f[2];
                u.password = f[3];
                u.active = f[4].equals("yes");
                users.add(u);
            } else if (f[0].equals("task")) {
                Task t = new Task();
                t.id = f[1];
                t.corp = f[2];
                t.user = f[3];
                t.date = today.plusDays(Integer.parseInt(f[4]));
                t.cliente = f[5];
                t.detalle = f[6];
                t.direccion = f[7];
                t.telefonos = f[8];
                t.contacto = f[9];
                t.lat = f[10];
                t.lon = f[11];
                t.unread = f[12].equals("true");
                t.started = f[13].equals("1");
                tasks.put(t.id, t);
            } else {
                throw new IOException("seed: unknown line: " + line);
            }
        }
        logo = Files.readAllBytes(seedFile.toAbsolutePath().getParent().resolve("logo.png"));
    }

    public static ServicesStandIn start(int port, Path seedFile) throws IOException {
        ServicesStandIn s = new ServicesStandIn(seedFile);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(seedFile.toAbsolutePath().getParent().resolve("standin.p12"))));
        s.server = https;
        s.server.createContext("/", s::handle);
        s.server.start();
        s.proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!s.proxy.isClosed()) {
                try {
                    Socket client = s.proxy.accept();
                    daemon(() -> s.tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return s;
    }

    /** The server's TLS from the default provider (Conscrypt under Robolectric, where SunJSSE's TLS fails to start). */
    private static SSLContext tls(Path keyStoreFile) throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers one CONNECT request (any host) and pipes the tunnel both ways to the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            // the tunnel ends
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void daemon(Runnable run) {
        Thread t = new Thread(run, "services stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
    }

    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static void main(String[] args) throws IOException {
        ServicesStandIn s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("services stand-in on 127.0.0.1:" + s.port() + " (use it as the HTTPS proxy)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("GET")) {
                Matcher m = LOGO.matcher(ex.getRequestURI().getPath());
                boolean found = m.matches() && withLogo.contains(m.group(1));
                log("GET " + ex.getRequestURI(), Map.of(), found ? "logo" : "404");
                send(ex, found ? 200 : 404, "image/png", found ? logo : new byte[0]);
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();
            String method = null, namespace = null, result, outcome;
            try {
                XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(ex.getRequestBody());
                while (r.next() != XMLStreamConstants.START_ELEMENT || !r.getLocalName().equals("Body")) {
                    // skip to the SOAP body
                }
                r.nextTag();
                method = r.getLocalName();
                namespace = r.getNamespaceURI();
                while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    p.put(r.getLocalName(), r.getElementText());
                }
                String[] reply = answer(method, p);
                result = reply[0];
                outcome = reply[1];
            } catch (Exception e) {
                log(method == null ? "?" : method, p, "fault: " + e.getMessage());
                sendXml(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                        + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
                return;
            }
            log(method, p, outcome);
            sendXml(ex, 200, envelope("<" + method + "Response xmlns=\"" + esc(namespace) + "\"><"
                    + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"));
        } finally {
            ex.close();
        }
    }

    /** The inner XML of the method's Result element and the outcome to log. */
    private String[] answer(String method, Map<String, String> p) {
        String corp = p.get("id_corp");
        switch (method) {
            case "empresaexistetoken": {
                String err = check(corp, p.get("myname"), p.get("clave"), "noactive");
                if (err == null) {
                    user(corp, p.get("myname")).device = p.get("id");
                }
                String value = err != null ? err : companies.get(corp);
                return new String[] {dataSet(value), value};
            }
            case "olvidoclave": {
                User u = user(corp, p.get("email"));
                String value = !companies.containsKey(corp) ? "nocorp" : u == null ? "nomail" : "yesmail";
                if (u != null) {
                    System.out.println("mail to " + u.email + ": su clave de " + companies.get(corp) + " es " + u.password);
                }
                return new String[] {dataSet(value), value};
            }
            case "CheckIntoken":
            case "CheckIntokentask": {
                String err = check(corp, p.get("myname"), p.get("clave"), "noactive2");
                if (err == null) {
                    checkins.add(LocalDateTime.now() + " " + p.get("myname") + " lat=" + p.get("latitud") + " lon=" + p.get("longitud")
                            + " estado=" + p.get("estado") + (p.containsKey("idtarea") ? " idtarea=" + p.get("idtarea") : ""));
                }
                String value = err != null ? err : "ok";
                return new String[] {dataSet(value), value + (err == null ? " (check-in " + checkins.size() + ")" : "")};
            }
            case "listatareas":
            case "listatareascalendar":
                return lists(method.equals("listatareascalendar"), p);
            case "initarea": {
                Task t = tasks.get(p.get("idtarea"));
                String msg = t == null ? "La tarea no existe" : t.started ? "La tarea ya estaba iniciada" : "Tarea iniciada";
                if (t != null) {
                    t.started = true;
                }
                return new String[] {row(new String[] {"idtarea", "mensaje"}, p.get("idtarea"), msg), msg};
            }
            case "upd_unread": {
                Task t = tasks.get(p.get("idtarea"));
                if (t != null) {
                    t.unread = false;
                }
                String value = t == null ? "notask" : "ok";
                return new String[] {value, value};
            }
            case "changetipotarea": {
                Task t = tasks.get(p.get("idtarea"));
                String tipo = p.get("idtipo");
                String value = t == null ? "notask" : tipo.matches("[123]") ? "ok" : "notipo";
                if (value.equals("ok")) {
                    t.estado = Integer.parseInt(tipo);
                    t.comentario = decode(p.getOrDefault("comentario", ""));
                }
                return new String[] {row(new String[] {"idtarea", "resultado"}, p.get("idtarea"), value),
                        value + (value.equals("ok") ? " estado=" + t.estado + " comentario=" + t.comentario : "")};
            }
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    /** listatareas and listatareascalendar: rows [tareas, fecha] and [TASK...], or days [style, yyyy, MM, dd]. */
    private String[] lists(boolean calendar, Map<String, String> p) {
        StringBuilder rows = new StringBuilder();
        String outcome = check(p.get("id_corp"), p.get("email"), p.get("clave"), "noactive");
        if (outcome == null) {
            boolean days = calendar && "2".equals(p.get("today"));
            LocalDate date = calendar && !days ? LocalDate.of(Integer.parseInt(p.get("anno")),
                    Integer.parseInt(p.get("mes")), Integer.parseInt(p.get("dia"))) : null;
            TreeMap<LocalDate, List<Task>> byDate = new TreeMap<>();
            for (Task t : tasks.values()) {
                if (t.corp.equals(p.get("id_corp")) && t.user.equalsIgnoreCase(p.get("email"))
                        && t.estado != 1 && t.estado != 2 && (date == null || t.date.equals(date))) {
                    byDate.computeIfAbsent(t.date, d -> new ArrayList<>()).add(t);
                }
            }
            for (Map.Entry<LocalDate, List<Task>> e : byDate.entrySet()) {
                LocalDate d = e.getKey();
                if (days) {
                    boolean allStarted = e.getValue().stream().allMatch(t -> t.started);
                    rows.append(row(DAY, allStarted ? ALL_STARTED : NOT_ALL_STARTED, String.valueOf(d.getYear()),
                            String.format("%02d", d.getMonthValue()), String.format("%02d", d.getDayOfMonth())));
                    continue;
                }
                rows.append(row(GROUP, String.valueOf(e.getValue().size()), d.format(FECHA)));
                for (Task t : e.getValue()) {
                    rows.append(row(TASK, t.id, t.cliente, t.detalle, d.format(FECHA), t.direccion, t.telefonos,
                            t.contacto, t.lat, t.lon, String.valueOf(t.unread), t.started ? "1" : "0"));
                }
            }
            outcome = byDate.isEmpty() ? "nodata" : days ? byDate.size() + " days"
                    : byDate.values().stream().mapToInt(List::size).sum() + " tasks";
        }
        if (rows.length() == 0) {
            rows.append(row(ONE, outcome));
        }
        return new String[] {"<NewDataSet xmlns=\"\">" + rows + "</NewDataSet>", outcome};
    }

    /** null when the company, user and password are right and the user is active, else the service's code. */
    private String check(String corp, String email, String clave, String inactive) {
        User u = user(corp, email);
        return !companies.containsKey(corp) ? "nocorp" : u == null ? "nomail"
                : !u.password.equals(clave) ? "nopass" : !u.active ? inactive : null;
    }

    private User user(String corp, String email) {
        for (User u : users) {
            if (u.corp.equals(corp) && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static String decode(String s) {
        Matcher m = CODE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int code = Integer.parseInt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(code < CODES.length ? CODES[code] : m.group()));
        }
        return m.appendTail(sb).toString();
    }

    /** A .NET DataSet of one value: [schema, diffgram], diffgram > NewDataSet > Table > resultado. */
    private static String dataSet(String value) {
        return "<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"NewDataSet\">"
                + "<xs:complexType><xs:choice maxOccurs=\"unbounded\"><xs:element name=\"Table\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"resultado\" type=\"xs:string\" minOccurs=\"0\"/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:choice></xs:complexType></xs:element></xs:schema>"
                + "<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">"
                + row(ONE, value) + "</NewDataSet></diffgr:diffgram>";
    }

    private static String row(String[] names, String... values) {
        StringBuilder sb = new StringBuilder("<Table>");
        for (int i = 0; i < names.length; i++) {
            sb.append('<').append(names[i]).append('>').append(esc(values[i])).append("</").append(names[i]).append('>');
        }
        return sb.append("</Table>").toString();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void log(String method, Map<String, String> p, String outcome) {
        StringBuilder sb = new StringBuilder(method);
        p.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        String line = sb.append(" -> ").append(outcome).toString();
        calls.add(line);
        System.out.println(line);
    }

    private static void sendXml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
