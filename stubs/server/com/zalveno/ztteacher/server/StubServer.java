// The stand-in for the app's backend (HttpApi.BASE_URL): a small local HTTP server with its data in memory.
package com.zalveno.ztteacher.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's form POSTs (act=&lt;action&gt;, data=&lt;JSON&gt;) at eduapp/api/app_teacher/ and at the site
 * root, the upload token at eduapp/UploadQn.Json, file uploads, and by GET the uploaded files (files/...), images
 * (img/&lt;name&gt;.png), the help page (HttpApi.QA_URL), item pages (page/&lt;module&gt;/&lt;id&gt;) and the app
 * download. Binds 127.0.0.1 only. Every answer sets a JSESSIONID cookie.
 */
public final class StubServer {

    static final String API_PATH = "/eduapp/api/app_teacher/";
    static final String UPLOAD_TOKEN_PATH = "/eduapp/UploadQn.Json";
    /** HttpApi.UPLOAD_URL, where the Qiniu client stand-in posts its form uploads. */
    static final String UPLOAD_PATH = "/eduapp/api/upload/index.jsp";
    static final String HELP_PATH = "/eduapp/app/q&a/questionAndAnswerList.jsp";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Api.Handler> actions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        AccountHandlers.register(actions);
        HomeHandlers.register(actions);
        ClassHandlers.register(actions);
        AttendanceHandlers.register(actions);
        PlanHandlers.register(actions);
        InspectionHandlers.register(actions);
        ChatHandlers.register(actions);
        PushHandlers.register(actions);
        VideoHandlers.register(actions);
        CircleHandlers.register(actions);
        MeHandlers.register(actions);
        ScoresHandlers.register(actions);
        CareHandlers.register(actions);
        HealthCheckHandlers.register(actions);
        TeacherAttendanceHandlers.register(actions);
        PublishHandlers.register(actions);
        CookbookHandlers.register(actions);
        CommentHandlers.register(actions);
        TuitionHandlers.register(actions);
        MailHandlers.register(actions);
        KidWorksHandlers.register(actions);
        MealHandlers.register(actions);
        MedicineHandlers.register(actions);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the stand-in on a port (0 = a free one), on 127.0.0.1 only. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PORT " + s.port());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String session = session(ex);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method)) {
                byte[] body = readAll(ex.getRequestBody());
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                UploadHandlers.Answer up = null;
                synchronized (store) {
                    if (path.startsWith("/mkblk/")) {
                        up = UploadHandlers.mkblk(store, auth, body);
                    } else if (path.startsWith("/bput/")) {
                        String[] seg = path.split("/");
                        up = UploadHandlers.bput(store, auth, seg[2], Integer.parseInt(seg[3]), body);
                    } else if (path.startsWith("/mkfile/")) {
                        up = UploadHandlers.mkfile(store, auth, path, body);
                    } else if (type.startsWith("multipart/form-data") && (path.equals("/") || path.equals("/upload") || path.equals(UPLOAD_PATH))) {
                        up = UploadHandlers.form(store, type, body);
                    }
                }
                if (up != null) {
                    ex.getResponseHeaders().add("X-Reqid", "stub" + System.nanoTime());
                    ex.getResponseHeaders().add("X-Log", "stub");
                    send(ex, up.code, "application/json; charset=utf-8", up.body.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (path.equals("/") || path.equals(API_PATH) || path.equals(API_PATH.substring(0, API_PATH.length() - 1))
                        || path.equals(UPLOAD_TOKEN_PATH)) {
                    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                    JSONObject answer = act(path.equals(UPLOAD_TOKEN_PATH), form.get("act"), form.get("data"), session);
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                if (get(ex, path)) {
                    return;
                }
            }
            System.err.println("[stub-server] no such page: " + method + " " + ex.getRequestURI());
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One posted action. The upload-token URL answers whatever its (empty) act is. */
    private JSONObject act(boolean uploadToken, String act, String data, String session) throws JSONException {
        act = act == null ? "" : act;
        JSONObject json;
        try {
            json = data == null || data.trim().isEmpty() || "null".equals(data) ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            System.err.println("[stub-server] " + act + ": data is not a JSON object: " + data);
            return Api.fail("-1", "bad data");
        }
        Api.Handler handler = uploadToken ? UploadHandlers::token : actions.get(act);
        synchronized (store) {
            store.calls.add(uploadToken ? "" : act);
            if (handler == null) {
                System.err.println("[stub-server] unknown action '" + act + "' data=" + data);
                return Api.fail("-1", "unknown action");
            }
            Api call = new Api(act, json, store, session);
            Store.Teacher signedIn = store.teacherById(call.field("userid"));
            String serial = call.field("mobileSerialnumber");
            if (signedIn != null && !serial.isEmpty()) {
                // a device taken off the account is no longer authorised; the latest sign-in elsewhere signs this one out
                if (!signedIn.devices.contains(serial)) {
                    return Api.fail("-12", "device_expired");
                }
                if (signedIn.lastSerial != null && !signedIn.lastSerial.equals(serial)) {
                    return Api.fail("-11", "login_elsewhere").put("loginTime", signedIn.lastLoginTime)
                            .put("mobileType", signedIn.lastMobileType);
                }
            }
            try {
                return handler.handle(call);
            } catch (JSONException e) {
                System.err.println("[stub-server] " + act + ": " + e.getMessage());
                return Api.fail("-1", String.valueOf(e.getMessage()));
            }
        }
    }

    /** GET: uploaded files, images, the help page, item pages, the app download. */
    private boolean get(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/files/")) {
            Store.StoredFile f;
            synchronized (store) {
                f = store.files.get(path.substring("/files/".length()));
            }
            if (f != null) {
                send(ex, 200, f.contentType, f.bytes);
                return true;
            }
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            // Any name under img/ gets a PNG here, even one that was never uploaded: image() draws
            // a 48 by 48 square in one colour taken from the name's hash, where a real image
            // server returns a stored picture.
            send(ex, 200, "image/png", image(path.substring(5, path.length() - 4)));
            return true;
        } else if (path.equals(HELP_PATH)) {
            send(ex, 200, "text/html; charset=utf-8", html("使用帮助",
                    "<h3>如何发布班级圈？</h3><p>进入“班级圈”，点右上角的按钮，选择照片或视频，写下内容后发送。</p>"
                    + "<h3>忘记密码怎么办？</h3><p>在登录页点“忘记密码”，用手机验证码重新设置密码。</p>"
                    + "<h3>换了新手机？</h3><p>新设备第一次登录时需要短信验证，验证后即可正常使用。</p>"));
            return true;
        } else if (path.startsWith("/page/")) {
            String[] seg = path.split("/");
            if (seg.length == 4) {
                JSONObject item = null;
                synchronized (store) {
                    for (JSONObject o : store.list(seg[2])) {
                        if (seg[3].equals(o.optString("ContentID"))) {
                            item = o;
                        }
                    }
                }
                if (item != null) {
                    String title = item.optString("Title", item.optString("Poster"));
                    send(ex, 200, "text/html; charset=utf-8", html(title,
                            "<p>" + escape(item.optString("AddTime")) + " " + escape(item.optString("Poster")) + "</p>"
                            + "<div>" + escape(item.optString("Content")) + "</div>"));
                    return true;
                }
            }
        } else if (path.startsWith("/video/") && path.endsWith(".mp4")) {
            // the seed's album videos: an MP4 header (ftyp box) alone, as the recorder stand-in writes its clips
            send(ex, 200, "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            return true;
        } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
            // The body is a short line of UTF-8 text naming the requested path, not an Android
            // package archive, even though the content type claims one.
            send(ex, 200, "application/vnd.android.package-archive",
                    ("stand-in package " + path).getBytes(StandardCharsets.UTF_8));
            return true;
        } else if (path.equals("/")) {
            send(ex, 200, "text/html; charset=utf-8", html(store.schoolName, "<p>stand-in backend</p>"));
            return true;
        }
        return false;
    }

    private String session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        synchronized (store) {
            for (String header : cookies == null ? List.<String>of() : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && "JSESSIONID".equals(kv[0]) && store.sessions.containsKey(kv[1])) {
                        return kv[1];
                    }
                }
            }
            String id = store.randomHex(12);
            store.sessions.put(id, "");
            return id;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** A small solid square PNG whose colour follows from its name. */
    private byte[] image(String name) throws IOException {
        synchronized (images) {
            byte[] png = images.get(name);
            if (png == null) {
                BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
                for (int y = 0; y < 48; y++) {
                    for (int x = 0; x < 48; x++) {
                        img.setRGB(x, y, color.getRGB());
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
                images.put(name, png);
            }
            return png;
        }
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h2>"
                + escape(title) + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
