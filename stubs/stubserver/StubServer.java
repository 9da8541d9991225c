// Stand-in for the game's report server and the Aliyun OSS signing and storage services, bound to 127.0.0.1 on a free port.
package stubserver;

import com.alibaba.sdk.android.oss.common.utils.CRC64;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final String KEY_ID = "stub-id", KEY_SECRET = "stub-secret";

    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    public volatile int reportStatus = 200;

    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final int port;
    private final NanoHTTPD http;

    public StubServer() {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    return handle(session);
                } catch (Exception e) {
                    return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", e.toString());
                }
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }
        };
    }

    public void begin() {
        try {
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void end() {
        http.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private Response handle(IHTTPSession s) throws Exception {
        String length = s.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(s.getInputStream()).readFully(body);
        String uri = s.getUri();
        Method method = s.getMethod();

        if (method == Method.POST && uri.equals("/report")) {
            reports.add(new String(body, UTF_8));
            Status status = Status.lookup(reportStatus);
            return newFixedLengthResponse(status != null ? status : Status.INTERNAL_ERROR,
                    "application/json", "{\"code\":0,\"msg\":\"ok\"}");
        }
        if (method == Method.POST && uri.equals("/sign")) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(KEY_SECRET.getBytes(UTF_8), "HmacSHA1"));
            byte[] content = jsonString(new String(body, UTF_8), "Content").getBytes(UTF_8);
            String sign = "OSS " + KEY_ID + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content));
            issued.add(sign);
            return newFixedLengthResponse(Status.OK, "application/json", "{\"SignStr\":\"" + sign + "\"}");
        }

        // object storage: /<bucket>/<object>
        String key = uri.substring(1);
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // Any signature string handed out by /sign passes for any request, unlike OSS, which
        // recomputes the signature over the method, headers and resource and rejects a mismatch.
        if (!issued.contains(s.getHeaders().getOrDefault("authorization", ""))) {
            return ossError(Status.FORBIDDEN, "AccessDenied", "Signature was not issued here.", requestId);
        }
        if (method == Method.PUT) {
            // Objects are stored under the full path, bucket included, with no bucket check; OSS
            // answers NoSuchBucket when the bucket does not exist.
            objects.put(key, body);
            return withObjectHeaders(newFixedLengthResponse(Status.OK, "text/plain", ""), body, requestId);
        }
        byte[] data = objects.get(key);
        // Only GET and HEAD read objects; any other method, such as DELETE, gets 404 NoSuchKey,
        // whereas OSS deletes the object and answers 204.
        if ((method != Method.GET && method != Method.HEAD) || data == null) {
            return ossError(Status.NOT_FOUND, "NoSuchKey", "The specified key does not exist.", requestId);
        }
        Response r = newFixedLengthResponse(Status.OK, "application/octet-stream",
                new ByteArrayInputStream(data), data.length);
        return withObjectHeaders(r, data, requestId);
    }

    private static Response withObjectHeaders(Response r, byte[] data, String requestId) throws Exception {
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        CRC64 crc = new CRC64();
        crc.update(data, data.length);
        r.addHeader("ETag", "\"" + md5 + "\"");
        r.addHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
        r.addHeader("x-oss-request-id", requestId);
        return r;
    }

    private static Response ossError(Status status, String code, String message, String requestId) {
        Response r = newFixedLengthResponse(status, "application/xml", "<Error><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>" + requestId
                + "</RequestId><HostId>127.0.0.1</HostId></Error>");
        r.addHeader("x-oss-request-id", requestId);
        return r;
    }

    // value of a string field in a flat JSON object, with escapes undone
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        String raw = m.find() ? m.group(1) : "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
