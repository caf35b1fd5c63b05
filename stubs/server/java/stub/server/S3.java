// Stand-in for Amazon S3 (the support bucket: PUT, GET and list of objects) and for the Slack webhook the support
// upload posts its summary to. The JVM reaches them through its https proxy settings (StubServer.useTrustStore):
// a CONNECT proxy on 127.0.0.1 tunnels these hosts and the free-trial sign-up host (StubServer.SIGNUP_HOST) to the
// server's HTTPS port and every other host to itself.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class S3 {

    static final String BUCKET = "mobile-client-logs-2018";
    /** The access key of a signature (version 4 or 2) and the parts of an S3 host: bucket, region. */
    private static final Pattern CREDENTIAL = Pattern.compile("(?:Credential=|^AWS )([^/:,\\s]+)");
    private static final Pattern HOST = Pattern.compile("(?:(.+)\\.)?s3(?:[.-]([a-z0-9-]+))?\\.amazonaws\\.com");

    /** Objects of the bucket by key: data, ETag (quoted MD5 hex), time stored. */
    final Map<String, Object[]> objects = new TreeMap<>();
    final List<String> slackMessages = new ArrayList<>();
    private final Set<String> mIssuedKeys;
    private final ServerSocket mProxy;

    S3(Set<String> issuedKeys, int httpsPort, ExecutorService executor) throws IOException {
        mIssuedKeys = issuedKeys;
        mProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!mProxy.isClosed()) {
                try {
                    Socket client = mProxy.accept();
                    executor.execute(() -> tunnel(client, httpsPort, executor));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int proxyPort() {
        return mProxy.getLocalPort();
    }

    static boolean serves(String host) {
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        return HOST.matcher(host).matches() || host.equals("hooks.slack.com");
    }

    /** One CONNECT request: the stand-in's hosts go to its HTTPS port, any other host to that host. */
    private void tunnel(Socket client, int httpsPort, ExecutorService executor) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) {
                continue;
            }
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon);
            try (Socket upstream = serves(host) || host.equalsIgnoreCase(StubServer.SIGNUP_HOST) ? new Socket(InetAddress.getLoopbackAddress(), httpsPort)
                    : new Socket(host, Integer.parseInt(request[1].substring(colon + 1)))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                executor.execute(() -> copy(upstream, c));
                copy(c, upstream);
            } catch (IOException e) {
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("closed");
            }
            out.write(b);
        }
        return out.toString(StandardCharsets.US_ASCII).trim();
    }

    void handle(HttpExchange exchange, String host, byte[] body) throws Exception {
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        if (host.equals("hooks.slack.com")) {
            // Any body is recorded and answered "ok", whereas Slack rejects a malformed webhook
            // payload with an error such as invalid_payload.
            slackMessages.add(new String(body, StandardCharsets.UTF_8));
            StubServer.send(exchange, 200, "text/plain", "ok");
            return;
        }
        Matcher credential = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        Matcher endpoint = HOST.matcher(host);
        endpoint.matches();
        String path = exchange.getRequestURI().getPath();
        String bucket = endpoint.group(1) != null ? endpoint.group(1) : path.substring(1).replaceFirst("/.*", "");
        String key = endpoint.group(1) != null ? path.substring(1) : path.substring(1 + bucket.length()).replaceFirst("^/", "");
        String method = exchange.getRequestMethod();
        if (endpoint.group(2) != null && !endpoint.group(2).equals("us-east-1")) {
            exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            error(exchange, 301, "PermanentRedirect", "The bucket you are attempting to access must be addressed using the specified endpoint.");
        } else if (!credential.find() || !mIssuedKeys.contains(credential.group(1))) {
            error(exchange, 403, "InvalidAccessKeyId", "The AWS access key Id you provided does not exist in our records.");
        } else if (!bucket.equals(BUCKET)) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (method.equals("PUT") && !key.isEmpty()) {
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            StringBuilder etag = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                etag.append(String.format("%02x", b));
            }
            objects.put(key, new Object[] {data, "\"" + etag + "\"", new Date()});
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            StubServer.send(exchange, 200, "text/plain", new byte[0]);
        } else if (method.equals("GET") && key.isEmpty()) {
            list(exchange, StubServer.form(exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("GET") && objects.containsKey(key)) {
            Object[] object = objects.get(key);
            exchange.getResponseHeaders().set("ETag", (String) object[1]);
            exchange.getResponseHeaders().set("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", object[2]));
            StubServer.send(exchange, 200, "application/octet-stream", (byte[]) object[0]);
        } else {
            // HEAD and DELETE on a stored key also end here as 404 NoSuchKey, unlike S3, which
            // answers HEAD with the object's headers and removes the object on DELETE.
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    /** ListObjects: the keys under prefix, those past the next delimiter folded into common prefixes. */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", ""), delimiter = query.get("delimiter");
        StringBuilder contents = new StringBuilder();
        Set<String> common = new TreeSet<>();
        for (Map.Entry<String, Object[]> e : objects.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                common.add(key.substring(0, cut + delimiter.length()));
            } else {
                contents.append("<Contents><Key>").append(XmlRpc.escape(key)).append("</Key><LastModified>")
                        .append(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", e.getValue()[2])).append("</LastModified><ETag>")
                        .append(XmlRpc.escape((String) e.getValue()[1])).append("</ETag><Size>")
                        .append(((byte[]) e.getValue()[0]).length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        for (String p : common) {
            contents.append("<CommonPrefixes><Prefix>").append(XmlRpc.escape(p)).append("</Prefix></CommonPrefixes>");
        }
        // Every matching key goes into one response with IsTruncated false, and the max-keys and
        // marker parameters are ignored, whereas S3 returns at most 1000 keys per page. A
        // list-type=2 request also gets this version 1 body rather than a ListObjectsV2 result.
        StubServer.send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + BUCKET + "</Name><Prefix>"
                + XmlRpc.escape(prefix) + "</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys>"
                + (delimiter == null ? "" : "<Delimiter>" + XmlRpc.escape(delimiter) + "</Delimiter>")
                + "<IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>");
    }

    private static String format(String pattern, Object date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** The payload of an aws-chunked body: "size-hex;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (body[eol] != '\n') {
                eol++;
            }
            int size = Integer.parseInt(new String(body, pos, eol - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 1, size);
            pos = eol + 1 + size + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            StubServer.send(exchange, status, "application/xml", new byte[0]);
            return;
        }
        StubServer.send(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + message + "</Message></Error>");
    }
}
