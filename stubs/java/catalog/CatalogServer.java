// Stand-in for the sticker catalog server (not to be had here): a small HTTP server that computes
// the catalog's JSON pages (packs, stickers, groups, searches) and serves its image files, all from
// the data in stubs/catalog/. Run: java -cp <class path> catalog.CatalogServer [port] [folder]
package catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class CatalogServer {
    private final File folder;
    private final JsonArray packs;
    private final JsonArray groups;
    private final HttpServer server;

    private CatalogServer(int port, File folder) throws IOException {
        this.folder = folder;
        JsonObject catalog = JsonParser.parseString(
                new String(Files.readAllBytes(new File(folder, "catalog.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        packs = catalog.getAsJsonArray("packs");
        groups = catalog.getAsJsonArray("groups");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static CatalogServer start(int port, File folder) throws IOException {
        CatalogServer catalogServer = new CatalogServer(port, folder);
        catalogServer.server.start();
        return catalogServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CatalogServer catalogServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/catalog"));
        System.out.println("catalog server on http://127.0.0.1:" + catalogServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                JsonObject reply = api(path.substring("/api/".length()), query);
                if (reply == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File file = new File(new File(folder, "files"), path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(new File(folder, "files").getCanonicalPath() + File.separator)) {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/webp", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject api(String endpoint, Map<String, String> query) {
        String keyword = query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        switch (endpoint) {
            case "newstickerpacks":
                return page("newstickerpacks", filter(packs, pack -> true), query);
            case "newstickerpacks/search":
                return page("elasticNewStickerPacks", filter(packs, pack -> matches(pack, "name", keyword)), query);
            case "newstickerpacks/identifier":
                return page("newstickerpacks", filter(packs,
                        pack -> pack.get("identifier").getAsString().equals(query.get("identifier"))), query);
            case "newstickerpacks/group":
                return page("newstickerpacks", filter(packs,
                        pack -> pack.getAsJsonArray("groups").contains(new Gson().toJsonTree(query.get("group")))), query);
            case "newstickers":
                return page("newstickers", filter(stickers(), sticker -> true), query);
            case "newstickers/search":
                return page("elasticNewStickers", filter(stickers(), sticker -> matches(sticker, "title", keyword)), query);
            case "groups":
                List<JsonObject> sorted = filter(groups, group -> true);
                String sortKey = query.getOrDefault("sort", "title").split(",")[0];
                sorted.sort(Comparator.comparing(group -> group.has(sortKey) ? group.get(sortKey).getAsString() : ""));
                return page("groups", sorted, query);
            default:
                return null;
        }
    }

    /** Every sticker of every pack, marked with its pack and kind, and sized from its file. */
    private JsonArray stickers() {
        JsonArray stickers = new JsonArray();
        for (JsonElement element : packs) {
            JsonObject pack = element.getAsJsonObject();
            String identifier = pack.get("identifier").getAsString();
            for (JsonElement stickerElement : pack.getAsJsonArray("stickers")) {
                JsonObject sticker = stickerElement.getAsJsonObject().deepCopy();
                sticker.addProperty("packIdentifier", identifier);
                sticker.addProperty("animatedSticker", pack.has("animatedStickerPack") && pack.get("animatedStickerPack").getAsBoolean());
                sticker.addProperty("size", new File(folder, "files/stickers/whatsapp/" + identifier + "/" + sticker.get("imageFile").getAsString()).length());
                stickers.add(sticker);
            }
        }
        return stickers;
    }

    /** True when the named field or one of the keywords holds the keyword; an empty keyword matches all. */
    private static boolean matches(JsonObject item, String field, String keyword) {
        StringBuilder text = new StringBuilder(item.get(field).getAsString());
        if (item.has("keywords")) {
            for (JsonElement word : item.getAsJsonArray("keywords")) {
                text.append(' ').append(word.getAsString());
            }
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static List<JsonObject> filter(JsonArray items, Predicate<JsonObject> predicate) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : items) {
            if (predicate.test(element.getAsJsonObject())) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /** One zero-based page of items under _embedded.<key>, with the page block. */
    private static JsonObject page(String key, List<JsonObject> items, Map<String, String> query) {
        int number = Integer.parseInt(query.getOrDefault("page", "0"));
        int size = Math.max(1, Integer.parseInt(query.getOrDefault("size", "20")));
        JsonArray content = new JsonArray();
        for (int i = number * size; i < Math.min(items.size(), (number + 1) * size); i++) {
            content.add(items.get(i));
        }
        JsonObject embedded = new JsonObject();
        embedded.add(key, content);
        JsonObject page = new JsonObject();
        page.addProperty("size", size);
        page.addProperty("totalElements", items.size());
        page.addProperty("totalPages", (items.size() + size - 1) / size);
        page.addProperty("number", number);
        JsonObject reply = new JsonObject();
        reply.add("_embedded", embedded);
        reply.add("page", page);
        return reply;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
