/*
 * Stand-in for the heater maker's HTTP server (/home/...) and for the OneNET application API
 * (/application). A plain stand-in on 127.0.0.1 built on the JDK's HttpServer: every answer is
 * computed from the request and the folder it serves:
 *   errtxt.txt                    lines "DeviceClassID|ErrorCode|Chinese text|English text"
 *                                 ("*" as DeviceClassID matches every product)
 *   firmware/pass.txt             the upgrade password
 *   firmware/<Produceware>_<Version>.bin   firmware files
 *   images/                       pictures for getImageListName and Download
 *   sensor_uploads.txt            what BleSensorUpdate received, one line each
 *   onenet/<device_name>.properties        status (1 inactive, 2 online, 3 offline) and properties
 *   onenet/<device_name>.events   lines "time|name|value", time in ms
 * Run alone: standin.MakerServer <port> <folder>
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class MakerServer {

    private final HttpServer server;
    private final File folder;

    public MakerServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MakerServer server = new MakerServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("maker server stand-in on " + server.origin() + " serving " + server.folder.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app's server setting (pw_iot2.server) points at. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject json = null;
            if (type != null && type.startsWith("application/json")) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/home/getErrTxt":
                case "/home/getErrTxtE":
                    reply(exchange, 200, errorText(params.get("DeviceClassID"), params.get("ErrorCode"), path.endsWith("E")));
                    break;
                case "/home/BleSensorUpdate":
                    try (Writer out = Files.newBufferedWriter(new File(folder, "sensor_uploads.txt").toPath(), StandardCharsets.UTF_8,
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)) {
                        out.write(params.get("ProduceTime") + "|" + params.get("Mac") + "|" + params.get("Text") + "\n");
                    }
                    reply(exchange, 200, "true");
                    break;
                case "/home/getFirmvareUpFileName":
                    reply(exchange, 200, firmwareName(params.get("Produceware"), params.get("Version"), params.get("Pass")));
                    break;
                case "/home/getImageListName":
                    reply(exchange, 200, imageList());
                    break;
                case "/home/Download":
                    download(exchange, params.get("fileName"));
                    break;
                case "/application":
                    reply(exchange, 200, oneNet(params, json).toString());
                    break;
                default:
                    reply(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private String errorText(String product, String code, boolean english) throws IOException {
        File file = new File(folder, "errtxt.txt");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\\|");
                if (fields.length == 4 && (fields[0].equals(product) || fields[0].equals("*")) && fields[1].equals(code)) {
                    return english ? fields[3] : fields[2];
                }
            }
        }
        return "";
    }

    /** The newest firmware for the product that is newer than the version, or "false". */
    private String firmwareName(String product, String version, String pass) throws IOException {
        File dir = new File(folder, "firmware");
        File passFile = new File(dir, "pass.txt");
        if (!passFile.isFile() || pass == null
                || !new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8).trim().equals(pass)) {
            return "false";
        }
        int current = number(version);
        String best = null;
        int bestVersion = current;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(product + "_") && name.endsWith(".bin")) {
                int v = number(name.substring(product.length() + 1, name.length() - 4));
                if (v > bestVersion) {
                    best = name;
                    bestVersion = v;
                }
            }
        }
        return best == null ? "false" : best;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** "name,size;" for each picture. */
    private String imageList() {
        StringBuilder list = new StringBuilder();
        File[] images = new File(folder, "images").listFiles(File::isFile);
        if (images != null) {
            Arrays.sort(images);
            for (File image : images) {
                list.append(image.getName()).append(',').append(image.length()).append(';');
            }
        }
        return list.toString();
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        for (String dir : new String[]{"firmware", "images"}) {
            File file = new File(new File(folder, dir), name == null ? "" : name);
            if (name != null && !name.contains("/") && !name.contains("\\") && !name.startsWith(".") && file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
        }
        reply(exchange, 404, "no such file");
    }

    private JsonObject oneNet(Map<String, String> params, JsonObject body) throws IOException {
        String action = params.get("action");
        String device = body != null && body.has("device_name") ? body.get("device_name").getAsString() : params.get("device_name");
        JsonObject answer = new JsonObject();
        File propertiesFile = new File(folder, "onenet/" + device + ".properties");
        if (device == null || !propertiesFile.isFile()) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "device not found: " + device);
            return answer;
        }
        Properties properties = new Properties();
        try (Reader in = new FileReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        JsonObject data = new JsonObject();
        if ("QueryDeviceStatus".equals(action)) {
            data.addProperty("status", number(properties.getProperty("status", "3")));
        } else if ("SetDeviceProperty".equals(action)) {
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("params").entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue().getAsString());
                properties.setProperty(entry.getKey() + ".time", String.valueOf(System.currentTimeMillis()));
            }
            try (Writer out = Files.newBufferedWriter(propertiesFile.toPath(), StandardCharsets.UTF_8)) {
                properties.store(out, "OneNET device stand-in");
            }
            data.addProperty("code", 200);
            data.addProperty("msg", "success");
        } else if ("QueryDevicePropertyDetail".equals(action)) {
            for (JsonElement name : body.getAsJsonArray("params")) {
                String value = properties.getProperty(name.getAsString());
                if (value != null) {
                    JsonObject property = new JsonObject();
                    property.addProperty("value", value);
                    property.addProperty("time", properties.getProperty(name.getAsString() + ".time", ""));
                    data.add(name.getAsString(), property);
                }
            }
        } else if ("QueryDeviceEventHistory".equals(action)) {
            long start = Long.parseLong(params.get("start_time"));
            long end = Long.parseLong(params.get("end_time"));
            JsonArray list = new JsonArray();
            File events = new File(folder, "onenet/" + device + ".events");
            List<String> lines = events.isFile() ? Files.readAllLines(events.toPath(), StandardCharsets.UTF_8) : List.of();
            for (String line : lines) {
                String[] fields = line.split("\\|");
                if (fields.length == 3 && Long.parseLong(fields[0]) >= start && Long.parseLong(fields[0]) <= end) {
                    JsonObject event = new JsonObject();
                    event.addProperty("time", fields[0]);
                    event.addProperty("name", fields[1]);
                    event.addProperty("value", fields[2]);
                    list.add(event);
                }
            }
            data.add("list", list);
        } else {
            answer.addProperty("success", false);
            answer.addProperty("msg", "unknown action: " + action);
            return answer;
        }
        answer.addProperty("success", true);
        answer.addProperty("msg", "succ");
        answer.add("data", data);
        return answer;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
