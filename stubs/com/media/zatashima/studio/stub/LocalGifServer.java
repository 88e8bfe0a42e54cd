// Stand-in for the GIF web services the app calls (Tenor v1, Giphy, the video-link resolver, media hosts): a small
// HTTP server on 127.0.0.1 that answers from a folder of files. A search matches file names.
//   GET /v1/trending?limit=N                  Tenor v1 trending: {"results":[{id,title,media:[{gif,mediumgif,tinygif}]}]}
//   GET /v1/search?q=Q&limit=N                Tenor v1 search, same shape
//   GET /v1/gifs/trending?limit=&offset=      Giphy trending: {"data":[Media], "pagination", "meta"}
//   GET /v1/gifs/search?q=Q&limit=&offset=    Giphy search, same shape
//   GET /v1/gifs/{id}                         Giphy gif by id: {"data":Media, "meta"} (404 when unknown)
//   GET /media/{id}/giphy.gif                 Giphy media link of a GIF by id
//   GET /api/info?url=PAGE                    video-link resolver: {"info":{"url","title","ext"}} for the video
//                                             whose name the page link contains (404 when none)
//   GET /files/{name}                         the file itself (GIFs and videos), with its length
// A GIF's id is its file name without extension, letters and digits only ("cat-dance.gif" -> "catdance").
// Point the app's hosts at getBaseUrl(): system properties studio.tenor.url (+ "/v1/"), studio.giphy.url,
// studio.giphy.media.url (+ "/media/"), studio.resolver.url1 and studio.resolver.url2.
package com.media.zatashima.studio.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class LocalGifServer {
    private static final List<String> VIDEOS = Arrays.asList("mp4", "webm", "3gp", "mkv", "mov");
    private final File folder;
    private final Gson gson = new Gson();
    private HttpServer server;

    public LocalGifServer(File folder) {
        this.folder = folder;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public LocalGifServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-gif-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash); Tenor's base URL is this + "/v1/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getFolder() {
        return folder;
    }

    /** Runs the server until the process ends: java ... LocalGifServer FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        LocalGifServer s = new LocalGifServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // No key or api_key parameter is checked, whereas Tenor and Giphy reject requests that
            // lack one.
            int limit = number(q.get("limit"), 25), offset = number(q.get("offset"), 0);
            if (path.equals("/v1/trending")) {
                // next is always empty and paging reads offset, not Tenor's pos, so a client that
                // follows next gets no further page, unlike Tenor, which returns a token for it.
                json(ex, 200, map("results", tenor(page(gifs(null), offset, limit)), "next", ""));
            } else if (path.equals("/v1/search")) {
                json(ex, 200, map("results", tenor(page(gifs(q.get("q")), offset, limit)), "next", ""));
            } else if (path.equals("/v1/gifs/trending") || path.equals("/v1/gifs/search")) {
                List<File> all = gifs(path.endsWith("search") ? q.get("q") : null);
                List<File> list = page(all, offset, limit);
                List<Object> data = new ArrayList<>();
                for (File f : list) data.add(giphy(f));
                json(ex, 200, map("data", data, "pagination",
                        map("total_count", all.size(), "count", list.size(), "offset", offset), "meta", meta(200)));
            } else if (path.startsWith("/v1/gifs/")) {
                File f = byId(path.substring("/v1/gifs/".length()));
                if (f == null) json(ex, 404, map("data", new ArrayList<>(), "meta", meta(404)));
                else json(ex, 200, map("data", giphy(f), "meta", meta(200)));
            } else if (path.startsWith("/media/") && path.endsWith("/giphy.gif")) {
                send(ex, byId(path.substring("/media/".length(), path.length() - "/giphy.gif".length())));
            } else if (path.equals("/api/info")) {
                File video = video(q.get("url"));
                if (video == null) json(ex, 404, map("error", "no video for this link"));
                else json(ex, 200, map("info", map("url", link(video), "title", base(video), "ext", ext(video))));
            } else if (path.startsWith("/files/")) {
                send(ex, byName(path.substring("/files/".length())));
            } else {
                send(ex, null);
            }
        } catch (RuntimeException e) {
            json(ex, 500, map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private List<Map<String, Object>> tenor(List<File> files) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (File f : files) {
            int[] size = gifSize(f);
            // The gif, mediumgif and tinygif formats share one map, so all three name the same
            // file and size, whereas Tenor serves separately scaled renditions.
            Map<String, Object> media = map("url", link(f), "dims", new ArrayList<>(Arrays.asList(size[0], size[1])), "size", f.length());
            results.add(map("id", id(f), "title", base(f),
                    "media", new ArrayList<>(Arrays.asList(map("gif", media, "mediumgif", media, "tinygif", media)))));
        }
        return results;
    }

    private Map<String, Object> giphy(File f) {
        int[] size = gifSize(f);
        // All four Giphy renditions share this one map, so each names the original file, whereas
        // Giphy serves scaled copies.
        Map<String, Object> image = map("url", link(f), "width", String.valueOf(size[0]),
                "height", String.valueOf(size[1]), "size", String.valueOf(f.length()));
        // This page url points at this server, which has no /gifs/ route, so opening it gives the
        // 404 JSON from send, not a web page as on Giphy.
        return map("type", "gif", "id", id(f), "url", getBaseUrl() + "/gifs/" + base(f) + "-" + id(f),
                "title", base(f), "images", map("original", image, "downsized_medium", image, "fixed_width", image,
                        "fixed_width_downsampled", image));
    }

    private List<File> files(boolean videos) {
        File[] all = folder.listFiles(f -> f.isFile() && (videos ? VIDEOS.contains(ext(f)) : ext(f).equals("gif")));
        List<File> list = all == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(all));
        Collections.sort(list);
        return list;
    }

    /** All GIFs, or those whose name holds the query's letters and digits (case ignored). */
    private List<File> gifs(String query) {
        String key = query == null ? "" : plain(query);
        List<File> list = new ArrayList<>();
        for (File f : files(false)) if (plain(base(f)).contains(key)) list.add(f);
        return list;
    }

    private File byId(String id) {
        for (File f : files(false)) if (id(f).equals(id)) return f;
        return null;
    }

    private File byName(String name) {
        File f = new File(folder, name);
        return name.contains("/") || name.contains("\\") || !f.isFile() ? null : f;
    }

    /** The video whose plain name appears in the page link's plain text. */
    private File video(String page) {
        if (page == null) return null;
        String key = plain(page);
        for (File f : files(true)) if (!plain(base(f)).isEmpty() && key.contains(plain(base(f)))) return f;
        return null;
    }

    private String link(File f) {
        try {
            return getBaseUrl() + "/files/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String id(File f) {
        return base(f).replaceAll("[^A-Za-z0-9]", "");
    }

    private static String plain(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static String base(File f) {
        String n = f.getName();
        return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    private static String ext(File f) {
        String n = f.getName();
        return n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** Width and height from the GIF's logical screen descriptor. */
    private static int[] gifSize(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[10];
            in.readFully(h);
            return new int[]{(h[6] & 0xff) | (h[7] & 0xff) << 8, (h[8] & 0xff) | (h[9] & 0xff) << 8};
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(limit, 0))));
    }

    private static Map<String, Object> meta(int status) {
        return map("status", status, "msg", status == 200 ? "OK" : "Not Found");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void send(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            json(ex, 404, map("error", "not found"));
            return;
        }
        String type = ext(f).equals("gif") ? "image/gif" : VIDEOS.contains(ext(f)) ? "video/" + ext(f) : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }
}
