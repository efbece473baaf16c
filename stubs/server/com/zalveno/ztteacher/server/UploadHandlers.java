// Part of the stand-in for the app's backend: the upload token and the file upload service (Qiniu's form and chunked protocols).
package com.zalveno.ztteacher.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads as the Qiniu client sends them to an upload host: a multipart form (fields token, key, x:..., file)
 * posted to "/" (or "/upload"), or for large files POST /mkblk/&lt;blockSize&gt;, /bput/&lt;ctx&gt;/&lt;offset&gt;
 * and /mkfile/&lt;size&gt;/key/&lt;b64&gt;/x:name/&lt;b64&gt;... with "Authorization: UpToken &lt;token&gt;".
 * Each answer is what UploadHelper reads: {key, hash, fileId (int), fileUrl, fileType}.
 */
final class UploadHandlers {

    /** InitRequest {userid, schoolid, ...} posted to eduapp/UploadQn.Json with an empty act: {status "0", data {token}}. */
    static JSONObject token(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = new JSONObject().put("scope", "ztteacher").put("deadline", deadline).toString();
        // The token is a fixed access key, random hex and the base64url-encoded policy. A Qiniu
        // upload token instead carries an HMAC-SHA1 signature of that policy, made with the secret
        // key. Here a token counts as valid only because it is in uploadTokens, and the policy's
        // deadline is never read again.
        String token = "stub-ak:" + c.store.randomHex(10) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        c.store.uploadTokens.add(token);
        return Api.ok().put("data", new JSONObject().put("token", token));
    }

    /** A multipart form upload; null answer status means 200. */
    static Answer form(Store s, String contentType, byte[] body) throws JSONException {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return error(400, "no multipart boundary");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String fileName = null;
        for (Part part : parts(body, boundary)) {
            if (part.fileName != null || "file".equals(part.name)) {
                file = part.bytes;
                fileName = part.fileName;
            } else if (part.name != null) {
                fields.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            }
        }
        if (!s.uploadTokens.contains(fields.get("token"))) {
            return error(401, "bad token");
        }
        if (file == null) {
            return error(400, "no file");
        }
        String key = fields.containsKey("key") ? fields.get("key") : fileName;
        return store(s, key, file, fields);
    }

    /** POST /mkblk/&lt;blockSize&gt;: a new block with its first chunk. */
    static Answer mkblk(Store s, String auth, byte[] chunk) throws JSONException {
        if (!authorized(s, auth)) {
            return error(401, "bad token");
        }
        String ctx = "blk" + s.newId();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(chunk, 0, chunk.length);
        s.blocks.put(ctx, block);
        return chunkAnswer(s, ctx, block, chunk);
    }

    /** POST /bput/&lt;ctx&gt;/&lt;offset&gt;: the next chunk of a block, at the offset the block has reached. */
    static Answer bput(Store s, String auth, String ctx, int offset, byte[] chunk) throws JSONException {
        if (!authorized(s, auth)) {
            return error(401, "bad token");
        }
        ByteArrayOutputStream block = s.blocks.get(ctx);
        if (block == null) {
            return error(701, "unknown block");
        }
        if (block.size() != offset) {
            return error(400, "offset " + offset + " is not " + block.size());
        }
        block.write(chunk, 0, chunk.length);
        return chunkAnswer(s, ctx, block, chunk);
    }

    /** POST /mkfile/&lt;size&gt;/...: joins the blocks named in the body (comma-separated ctx) into the file. */
    static Answer mkfile(Store s, String auth, String path, byte[] body) throws JSONException {
        if (!authorized(s, auth)) {
            return error(401, "bad token");
        }
        String[] seg = path.substring("/mkfile/".length()).split("/");
        int size = Integer.parseInt(seg[0]);
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 1; i + 1 < seg.length; i += 2) {
            fields.put(seg[i], new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        String ctxs = new String(body, StandardCharsets.UTF_8).trim();
        for (String ctx : ctxs.isEmpty() ? new String[0] : ctxs.split(",")) {
            ByteArrayOutputStream block = s.blocks.remove(ctx);
            if (block == null) {
                return error(701, "unknown block " + ctx);
            }
            file.write(block.toByteArray(), 0, block.size());
        }
        if (file.size() != size) {
            return error(400, "size " + file.size() + " is not " + size);
        }
        return store(s, fields.get("key"), file.toByteArray(), fields);
    }

    private static Answer store(Store s, String key, byte[] bytes, Map<String, String> fields) throws JSONException {
        Store.StoredFile f = new Store.StoredFile();
        f.fileId = Integer.parseInt(s.newId());
        f.key = key == null || key.isEmpty() ? "upload/" + f.fileId : key;
        f.bytes = bytes;
        String lower = f.key.toLowerCase();
        f.fileType = fields.containsKey("x:fileType") ? fields.get("x:fileType") : lower.endsWith(".mp4") ? "2" : "1";
        f.contentType = lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        f.url = s.baseUrl + "files/" + f.key;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getKey().startsWith("x:")) {
                f.params.put(e.getKey(), e.getValue());
            }
        }
        s.files.put(f.key, f);
        CRC32 crc = new CRC32();
        // Qiniu answers with its own SHA-1 based etag as "hash". This stub returns the CRC32 of
        // the stored bytes in hex, so a client comparing against a locally computed Qiniu etag
        // would see a mismatch.
        crc.update(bytes);
        return new Answer(200, new JSONObject()
                .put("key", f.key)
                .put("hash", Long.toHexString(crc.getValue()))
                .put("fileId", f.fileId)
                .put("fileUrl", f.url)
                .put("fileType", f.fileType));
    }

    private static boolean authorized(Store s, String auth) {
        return auth != null && auth.startsWith("UpToken ") && s.uploadTokens.contains(auth.substring(8).trim());
    }

    private static Answer chunkAnswer(Store s, String ctx, ByteArrayOutputStream block, byte[] chunk) throws JSONException {
        CRC32 crc = new CRC32();
        crc.update(chunk);
        return new Answer(200, new JSONObject()
                .put("ctx", ctx)
                .put("checksum", "")
                .put("crc32", crc.getValue())
                .put("offset", block.size())
                .put("host", s.baseUrl.substring(0, s.baseUrl.length() - 1))
                .put("expired_at", System.currentTimeMillis() / 1000 + 3600));
    }

    private static Answer error(int code, String message) throws JSONException {
        System.err.println("[stub-server] upload refused: " + message);
        return new Answer(code, new JSONObject().put("error", message));
    }

    /** An upload service answer: HTTP code and JSON body. */
    static final class Answer {
        final int code;
        final JSONObject body;

        Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Part {
        String name, fileName;
        byte[] bytes;
    }

    private static List<Part> parts(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = param(line, "name");
                    part.fileName = param(line, "filename");
                }
            }
            part.bytes = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String name) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
