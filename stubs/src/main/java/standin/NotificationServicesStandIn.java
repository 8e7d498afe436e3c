// Stand-in for the notification services, which can't be had here: the Twilio and SMS.to SMS APIs, the mobile
// companion push service (one loopback HTTP service) and an SMTP server on loopback.
package standin;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.subethamail.smtp.server.SMTPServer;

/**
 * The HTTP service checks the credentials of the sample twilio.properties and sms-to.properties and the push API key:
 * <ul>
 * <li>POST /twilio/2010-04-01/Accounts/&lt;sid&gt;/Messages.json: Basic auth sid:authToken, form Body, From, To;
 * 201 with the message, 400 when a field is missing or To equals From, 401 for wrong credentials.</li>
 * <li>POST /smsto/sms/send: Bearer apiKey, JSON message and to; 200 with success true, 400 when a field is missing.</li>
 * <li>POST /push: header apikey, JSON deviceid or userid, type, title and body; 200, or 400 when a field is missing.</li>
 * <li>GET /received: all that the services received, as a JSON array.</li>
 * </ul>
 * The SMTP server accepts every mail (kept with its subject). Each message received is kept in {@link #getReceived()} and printed.
 * <p>
 * Program: {@code NotificationServicesStandIn <config folder> <HTTP port> <SMTP port> <push API key>}
 */
public class NotificationServicesStandIn
{
    private final Properties twilio = new Properties();
    private final Properties smsTo = new Properties();
    private final String pushApiKey;
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer httpServer;
    private final SMTPServer smtpServer;

    public NotificationServicesStandIn(String configFolder, int httpPort, int smtpPort, String pushApiKey) throws IOException
    {
        try (FileInputStream in = new FileInputStream(configFolder + "/twilio.properties"))
        {
            twilio.load(in);
        }
        try (FileInputStream in = new FileInputStream(configFolder + "/sms-to.properties"))
        {
            smsTo.load(in);
        }
        this.pushApiKey = pushApiKey;
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        httpServer.createContext("/twilio/2010-04-01/Accounts/", exchange -> handle(exchange, this::twilio));
        httpServer.createContext("/smsto/sms/send", exchange -> handle(exchange, this::smsTo));
        httpServer.createContext("/push", exchange -> handle(exchange, this::push));
        httpServer.createContext("/received", exchange -> {
            JsonArray all = new JsonArray();
            getReceived().forEach(all::add);
            respond(exchange, 200, all);
        });
        smtpServer = SMTPServer.port(smtpPort).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> {
                    String mail = new String(data, StandardCharsets.UTF_8);
                    // The subject header, unfolded
                    String subject = mail.split("\r\n\r\n", 2)[0].replaceAll("\r\n[ \t]+", " ").replaceAll("(?s).*(^|\r\n)Subject: ([^\r\n]*).*", "$2");
                    keep(new JsonObject().add("service", "smtp").add("from", from).add("to", to).add("subject", subject).add("data", mail));
                })
                .build();
    }

    public void start()
    {
        httpServer.start();
        smtpServer.start();
    }

    public void stop()
    {
        httpServer.stop(0);
        smtpServer.stop();
    }

    /** All that the services received, oldest first. */
    public List<JsonObject> getReceived()
    {
        synchronized (received)
        {
            return new ArrayList<>(received);
        }
    }

    private void keep(JsonObject message)
    {
        received.add(message);
        System.out.println("Received: " + message);
    }

    private interface Service
    {
        /** The answer, {status, body}, to a request with this header and body. */
        Object[] answer(HttpExchange exchange, String body);
    }

    private void handle(HttpExchange exchange, Service service) throws IOException
    {
        if (!exchange.getRequestMethod().equals("POST"))
        {
            respond(exchange, 405, new JsonObject().add("message", "POST only"));
            return;
        }
        Object[] answer;
        try
        {
            answer = service.answer(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (RuntimeException badRequest)
        {
            answer = new Object[] {400, new JsonObject().add("message", String.valueOf(badRequest.getMessage()))};
        }
        respond(exchange, (Integer) answer[0], (com.galnemex.tools.json.eclipsesource.JsonValue) answer[1]);
    }

    private static void respond(HttpExchange exchange, int status, com.galnemex.tools.json.eclipsesource.JsonValue body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String required(String value, String name)
    {
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException("Missing " + name);
        return value;
    }

    private Object[] twilio(HttpExchange exchange, String body)
    {
        String sid = twilio.getProperty("sid", "").trim();
        String credentials = Base64.getEncoder().encodeToString((sid + ":" + twilio.getProperty("authToken", "").trim()).getBytes(StandardCharsets.UTF_8));
        if (!exchange.getRequestURI().getPath().endsWith("/Accounts/" + sid + "/Messages.json") || !("Basic " + credentials).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return new Object[] {401, new JsonObject().add("code", 20003).add("message", "Authenticate")};
        HashMap<String, String> form = new HashMap<>();
        for (String field : body.split("&"))
        {
            int equals = field.indexOf('=');
            if (equals > 0)
                form.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String to = required(form.get("To"), "To");
        String from = required(form.get("From"), "From");
        String text = required(form.get("Body"), "Body");
        if (to.equals(from))
            return new Object[] {400, new JsonObject().add("code", 21266).add("message", "'To' and 'From' number cannot be the same")};
        keep(new JsonObject().add("service", "twilio").add("to", to).add("from", from).add("body", text));
        return new Object[] {201, new JsonObject().add("sid", "SM" + received.size()).add("status", "queued").add("to", to).add("from", from).add("body", text)};
    }

    private Object[] smsTo(HttpExchange exchange, String body)
    {
        if (!("Bearer " + smsTo.getProperty("apiKey", "").trim()).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return new Object[] {401, new JsonObject().add("success", false).add("message", "Unauthorized")};
        JsonObject message = Json.parse(body).asObject();
        String to = required(message.getString("to", ""), "to");
        String text = required(message.getString("message", ""), "message");
        keep(new JsonObject().add("service", "smsto").add("to", to).add("sender_id", message.getString("sender_id", "")).add("body", text));
        return new Object[] {200, new JsonObject().add("success", true).add("message", "Message is queued for sending!").add("message_id", "m" + received.size())};
    }

    private Object[] push(HttpExchange exchange, String body)
    {
        if (!pushApiKey.equals(exchange.getRequestHeaders().getFirst("apikey")))
            return new Object[] {401, new JsonObject().add("message", "Invalid apikey")};
        JsonObject notification = Json.parse(body).asObject();
        if (notification.getString("deviceid", notification.getString("userid", "")).isEmpty())
            throw new IllegalArgumentException("Missing deviceid or userid");
        required(notification.getString("type", ""), "type");
        required(notification.getString("title", ""), "title");
        required(notification.getString("body", ""), "body");
        keep(new JsonObject().add("service", "push").merge(notification));
        return new Object[] {200, new JsonObject().add("message", "Push notification queued")};
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("Usage: NotificationServicesStandIn <config folder> <HTTP port> <SMTP port> <push API key>");
            System.exit(2);
        }
        new NotificationServicesStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]).start();
        System.out.println("Notification services stand-in: HTTP on 127.0.0.1:" + args[1] + ", SMTP on 127.0.0.1:" + args[2]);
    }
}
