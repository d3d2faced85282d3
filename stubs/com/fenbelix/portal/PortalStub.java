// Stand-in for the vendor web portal: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver).
// ?c=appLogin checks email+pass (or a client code) against portal/users.json and issues the custom
// token that the Firebase Auth stand-in accepts; ?c=urlB gives a banner; ?c=report renders the
// user's report r, read from the Firestore stand-in, as a one-page PDF; other paths serve the
// images under portal/ (client logos, banner, atlas photos).
package com.fenbelix.portal;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PortalStub {
    // Key shared by the portal (which signs tokens) and the Auth stand-in (which checks them).
    private static final String CLAU_TOKENS = "ediag-portal-stand-in-key";
    private static HttpServer server;
    private static String base;

    /** Starts the server once; points ediag.portal and ediag.images at it; returns the base URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            server.createContext("/", PortalStub::atendre);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("ediag.portal", base);
        System.setProperty("ediag.images", base + "atlas/");
        return base;
    }

    /** Hex HMAC-SHA256 of the uid: a custom token is uid + "." + signatura(uid). */
    public static String signatura(String uid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CLAU_TOKENS.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(uid.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void atendre(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parametres(ex.getRequestURI().getRawQuery());
            p.putAll(parametres(new String(llegir(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.equals("/")) {
                JSONObject u = usuari("id_user", p.get("u"));
                byte[] document;
                if ("appLogin".equals(p.get("c"))) {
                    respondre(ex, 200, "application/json", login(p).toString().getBytes(StandardCharsets.UTF_8));
                } else if ("urlB".equals(p.get("c"))) {
                    JSONObject banner = new JSONObject().put("resultat", true)
                            .put("urlImatge", base + "img/banner.png").put("urlDesti", "https://www.vendor.example/");
                    respondre(ex, 200, "application/json", banner.toString().getBytes(StandardCharsets.UTF_8));
                } else if ("report".equals(p.get("c")) && u != null && (document = informe(u, p.get("r"))) != null) {
                    respondre(ex, 200, "application/pdf", document);
                } else {
                    respondre(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            // Only images are served (not users.json).
            String tipus = URLConnection.guessContentTypeFromName(path);
            InputStream in = PortalStub.class.getResourceAsStream("/portal" + path);
            if (in == null || tipus == null || !tipus.startsWith("image/")) {
                respondre(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respondre(ex, 200, tipus, llegir(in));
            }
        } catch (Exception e) {
            respondre(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject login(Map<String, String> p) throws Exception {
        if (p.containsKey("client")) {
            JSONArray clients = fitxer().getJSONArray("clients");
            for (int i = 0; i < clients.length(); i++) {
                if (clients.getJSONObject(i).getString("client").equals(p.get("client"))) {
                    return new JSONObject().put("resultat", true).put("row", clients.getJSONObject(i));
                }
            }
            return new JSONObject().put("resultat", false).put("descripcio", "<b>Unknown client code</b><br>Check the code and try again.");
        }
        JSONObject u = usuari("email", p.get("email"));
        if (u == null || !u.getString("pass").equals(p.get("pass"))) {
            return new JSONObject().put("resultat", false).put("descripcio", "<b>Access denied</b><br>Wrong email or password.");
        }
        JSONObject row = new JSONObject();
        for (String k : new String[]{"id_user", "client", "client_name", "primaryColor", "primaryLightColor",
                "primaryDarkColor", "primaryTextColor", "activity"}) {
            row.put(k, u.get(k));
        }
        // Real Firebase custom tokens are signed JWTs, but this one is the uid, a dot and the
        // uid's hex HMAC; only the FirebaseAuth class in this program accepts that form, and real
        // Firebase Auth would reject it.
        row.put("userToken", u.getString("uid") + "." + signatura(u.getString("uid")));
        return new JSONObject().put("resultat", true).put("row", row);
    }

    private static JSONObject fitxer() throws Exception {
        return new JSONObject(new String(llegir(PortalStub.class.getResourceAsStream("/portal/users.json")), StandardCharsets.UTF_8));
    }

    /** The user of users.json whose field equals the value, or null. */
    private static JSONObject usuari(String camp, String valor) throws Exception {
        JSONArray users = fitxer().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).get(camp).toString().equals(valor)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The PDF of report r of user u, from users/{uid}/reports/{r} and the farm it names in
     * users/{uid}/farms; null when the user has no such report.
     */
    private static byte[] informe(JSONObject u, String r) throws Exception {
        if (r == null || r.contains("/")) {
            return null;
        }
        DocumentReference usuari = FirebaseFirestore.getInstance().collection("users").document(u.getString("uid"));
        Map<String, Object> informe = Tasks.await(usuari.collection("reports").document(r).get(), 10, TimeUnit.SECONDS).getData();
        if (informe == null) {
            return null;
        }
        Map<String, Object> granja = null;
        if (informe.get("id_farm") != null) {
            granja = Tasks.await(usuari.collection("farms").document(informe.get("id_farm").toString()).get(), 10, TimeUnit.SECONDS).getData();
        }
        Object data = informe.get("date");
        List<String> linies = new ArrayList<>();
        linies.add("User " + u.getInt("id_user") + " (" + u.getString("email") + "), " + u.getString("client_name"));
        linies.add("");
        linies.add("Date: " + (data instanceof Date ? new SimpleDateFormat("dd/MM/yyyy").format((Date) data) : valor(data)));
        linies.add("Farm: " + (granja == null ? "" : valor(granja.get("granja"))));
        afegir(linies, "Description: " + valor(informe.get("description")));
        afegir(linies, "Diagnosis: " + valor(informe.get("diagnose")));
        return pdf("eDiagnostico report " + r, linies);
    }

    private static String valor(Object v) {
        return v == null ? "" : v.toString();
    }

    /** Adds the text's lines, each broken at a space to at most 90 characters. */
    private static void afegir(List<String> linies, String text) {
        for (String l : text.split("\n")) {
            while (l.length() > 90) {
                int tall = l.lastIndexOf(' ', 90);
                tall = tall > 0 ? tall : 90;
                linies.add(l.substring(0, tall));
                l = l.substring(tall).trim();
            }
            linies.add(l);
        }
    }

    /** A one-page PDF showing a title and lines of text. */
    private static byte[] pdf(String titol, List<String> linies) {
        StringBuilder t = new StringBuilder("BT /F1 18 Tf 72 760 Td (" + pdfText(titol) + ") Tj /F1 12 Tf 0 -30 Td");
        for (String linia : linies) {
            t.append(" (").append(pdfText(linia)).append(") Tj 0 -16 Td");
        }
        String text = t.append(" ET").toString();
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            sb.append(String.format("%010d 00000 n \n", o));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Printable Latin-1 only, with the PDF string delimiters escaped. */
    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static Map<String, String> parametres(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String parell : s.split("&")) {
                String[] kv = parell.split("=", 2);
                m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return m;
    }

    private static byte[] llegir(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void respondre(HttpExchange ex, int codi, String tipus, byte[] cos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipus);
        ex.sendResponseHeaders(codi, cos.length);
        OutputStream out = ex.getResponseBody();
        out.write(cos);
        out.close();
    }
}
