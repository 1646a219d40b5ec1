/*
 * Stand-in for the two HTTPS services that the app talks to and that can't be reached here: the
 * contact service (https://api.moon-ray.com/cdata.php, used by EmailAggregator) and Amazon SNS's
 * Query API (https://sns.us-east-1.amazonaws.com/, used by AmazonHandler through
 * aws-android-sdk-sns), with only the calls that the app makes. JDK only, on 127.0.0.1:443 (needs
 * root). Surefire's argLine points both host names here (stubs/hosts) and trusts
 * stubs/standin.p12, which is also this server's key store. Its TLS comes from Conscrypt, which
 * the app's connections use under Robolectric.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    /** Contacts added through /cdata.php, each with its fields by name; a contact's id is its index + 1. */
    public static final List<Map<String, String>> CONTACTS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** SNS platform endpoints by ARN, each with its attributes (Token, Enabled). */
    public static final Map<String, Map<String, String>> ENDPOINTS = new ConcurrentHashMap<String, Map<String, String>>();
    /** SNS subscriptions: topic ARN to endpoint ARN to subscription ARN. */
    public static final Map<String, Map<String, String>> SUBSCRIPTIONS = new ConcurrentHashMap<String, Map<String, String>>();

    private static HttpsServer sServer;

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (sServer != null)
            return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keyManagers.getKeyManagers(), null, null);

        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        sServer.createContext("/cdata.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, addContact(readForm(exchange)));
            }
        });
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Real Amazon SNS rejects requests that lack a valid Signature Version 4. This
                // stub reads no credentials or signature and answers any request posted to a path
                // other than /cdata.php.
                sns(exchange, readForm(exchange));
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    // The contact service: reqType=add with the contact's XML in data.
    private static String addContact(Map<String, String> form) {
        String failure = "<result><status>Failure</status></result>";
        if (isEmpty(form.get("appid")) || isEmpty(form.get("key")) || !"add".equals(form.get("reqType")) ||
                form.get("data") == null)
            return failure;
        Map<String, String> contact = new HashMap<String, String>();
        try {
            NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(form.get("data").getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                contact.put(field.getAttribute("name"), field.getTextContent());
            }
        } catch (Exception e) {
            return failure;
        }
        if (isEmpty(contact.get("E-Mail")))
            return failure;
        CONTACTS.add(contact);
        return "<result><contact id=\"" + CONTACTS.size() + "\"/><status>Success</status></result>";
    }

    // Amazon SNS: the Query API actions that AmazonHandler calls.
    private static void sns(HttpExchange exchange, Map<String, String> form) throws IOException {
        String action = form.get("Action");
        if ("CreatePlatformEndpoint".equals(action)) {
            Map<String, String> requested = attributes(form);
            requested.put("Token", form.get("Token"));
            if (!requested.containsKey("Enabled"))
                requested.put("Enabled", "true");
            for (Map.Entry<String, Map<String, String>> endpoint : ENDPOINTS.entrySet()) {
                if (form.get("Token").equals(endpoint.getValue().get("Token"))) {
                    if (endpoint.getValue().equals(requested))
                        answer(exchange, action, "<EndpointArn>" + endpoint.getKey() + "</EndpointArn>");
                    else
                        error(exchange, 400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " +
                                endpoint.getKey() + " already exists with the same token, but different attributes.");
                    return;
                }
            }
            // Real SNS answers NotFound when the platform application does not exist. Here any
            // PlatformApplicationArn is accepted and becomes an endpoint ARN by swapping ":app/"
            // for ":endpoint/" and adding a random UUID.
            String arn = form.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            ENDPOINTS.put(arn, requested);
            answer(exchange, action, "<EndpointArn>" + arn + "</EndpointArn>");
        } else if ("GetEndpointAttributes".equals(action) || "SetEndpointAttributes".equals(action) ||
                "Subscribe".equals(action)) {
            String endpointArn = form.get("Subscribe".equals(action) ? "Endpoint" : "EndpointArn");
            Map<String, String> attributes = ENDPOINTS.get(endpointArn);
            if (attributes == null) {
                error(exchange, 404, "NotFound", "Endpoint does not exist");
            } else if ("GetEndpointAttributes".equals(action)) {
                StringBuilder entries = new StringBuilder("<Attributes>");
                for (Map.Entry<String, String> attribute : attributes.entrySet())
                    entries.append("<entry><key>").append(attribute.getKey()).append("</key><value>")
                            .append(attribute.getValue()).append("</value></entry>");
                answer(exchange, action, entries.append("</Attributes>").toString());
            } else if ("SetEndpointAttributes".equals(action)) {
                attributes.putAll(attributes(form));
                answer(exchange, action, null);
            } else {
                // Real SNS answers NotFound for a topic that does not exist and requires a
                // Protocol. Here a topic's map is created on its first Subscribe and any Protocol
                // is ignored.
                Map<String, String> subscriptions = SUBSCRIPTIONS.get(form.get("TopicArn"));
                if (subscriptions == null) {
                    subscriptions = new ConcurrentHashMap<String, String>();
                    SUBSCRIPTIONS.put(form.get("TopicArn"), subscriptions);
                }
                if (!subscriptions.containsKey(endpointArn))
                    subscriptions.put(endpointArn, form.get("TopicArn") + ":" + UUID.randomUUID());
                answer(exchange, action, "<SubscriptionArn>" + subscriptions.get(endpointArn) + "</SubscriptionArn>");
            }
        } else {
            error(exchange, 400, "InvalidAction", "Unknown action " + action);
        }
    }

    // The request's Attributes.entry.N.key / .value pairs.
    private static Map<String, String> attributes(Map<String, String> form) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++)
            attributes.put(form.get("Attributes.entry." + i + ".key"), form.get("Attributes.entry." + i + ".value"));
        return attributes;
    }

    private static void answer(HttpExchange exchange, String action, String result) throws IOException {
        answer(exchange, 200, "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" +
                (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>") +
                "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" +
                action + "Response>");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        answer(exchange, status, "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error>" +
                "<Type>Sender</Type><Code>" + code + "</Code><Message>" + message + "</Message></Error>" +
                "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return form;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
