// Stand-in for android-xmlrpc's XMLRPCClient: XML-RPC calls over one Apache HttpPost.
package org.xmlrpc.android;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public class XMLRPCClient {

    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private final HttpClient client;
    private HttpPost postMethod;

    public XMLRPCClient(String url) {
        // TLS through the platform socket factory: Android's own org.apache.http.conn.ssl classes
        // shadow those HttpClient's SSLConnectionSocketFactory needs.
        client = HttpClientBuilder.create().useSystemProperties().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build())).build();
        postMethod = new HttpPost(url);
        postMethod.setConfig(RequestConfig.DEFAULT);
    }

    /**
     * No exception is declared, so the XMLRPCException thrown and rethrown here must be unchecked.
     * The library's call methods declare XMLRPCException as a checked exception.
     */
    public Object call(String method, Object... params) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
        body.append(escape(method)).append("</methodName><params>");
        for (Object param : params) {
            body.append("<param>");
            writeValue(body, param);
            body.append("</param>");
        }
        body.append("</params></methodCall>");
        try {
            postMethod.setEntity(new StringEntity(body.toString(), ContentType.create("text/xml", "UTF-8")));
            HttpResponse response = client.execute(postMethod);
            byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new XMLRPCException("HTTP status code: " + status + " != 200");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
            Element first = firstChild(root);
            if (first != null && "fault".equals(first.getTagName())) {
                Map<?, ?> fault = (Map<?, ?>) readValue(firstChild(first));
                throw new XMLRPCFault((String) fault.get("faultString"), (Integer) fault.get("faultCode"));
            }
            if (first == null || !"params".equals(first.getTagName())) {
                throw new XMLRPCException("Bad XML-RPC response: no params");
            }
            return readValue(firstChild(firstChild(first)));
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : new Socket();
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }

    private static void writeValue(StringBuilder out, Object value) {
        out.append("<value>");
        if (value == null) {
            out.append("<nil/>");
        } else if (value instanceof String) {
            out.append("<string>").append(escape((String) value)).append("</string>");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Long) {
            out.append("<i8>").append(value).append("</i8>");
        } else if (value instanceof Double || value instanceof Float) {
            out.append("<double>").append(value).append("</double>");
        } else if (value instanceof Boolean) {
            out.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof Date) {
            out.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value))
                    .append("</dateTime.iso8601>");
        } else if (value instanceof byte[]) {
            out.append("<base64>").append(Base64.encodeBytes((byte[]) value)).append("</base64>");
        } else if (value instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
                writeValue(out, entry.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else if (value instanceof Object[] || value instanceof List) {
            Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            out.append("<array><data>");
            for (Object item : items) {
                writeValue(out, item);
            }
            out.append("</data></array>");
        } else {
            throw new XMLRPCException("Cannot serialize " + value.getClass().getName());
        }
        out.append("</value>");
    }

    private static Object readValue(Element value) throws Exception {
        Element typed = firstChild(value);
        if (typed == null) {
            return value.getTextContent();
        }
        String type = typed.getTagName();
        String text = typed.getTextContent();
        if (type.equals("string")) {
            return text;
        } else if (type.equals("int") || type.equals("i4")) {
            return Integer.valueOf(text.trim());
        } else if (type.equals("i8")) {
            return Long.valueOf(text.trim());
        } else if (type.equals("boolean")) {
            return text.trim().equals("1");
        } else if (type.equals("double")) {
            return Double.valueOf(text.trim());
        } else if (type.equals("dateTime.iso8601")) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text.trim());
        } else if (type.equals("base64")) {
            return java.util.Base64.getMimeDecoder().decode(text.trim());
        } else if (type.equals("nil")) {
            return null;
        } else if (type.equals("struct")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Element member : children(typed)) {
                Element name = firstChild(member);
                Element memberValue = (Element) nextElement(name);
                map.put(name.getTextContent(), readValue(memberValue));
            }
            return map;
        } else if (type.equals("array")) {
            List<Object> items = new ArrayList<Object>();
            for (Element item : children(firstChild(typed))) {
                items.add(readValue(item));
            }
            return items.toArray();
        }
        throw new XMLRPCException("Cannot deserialize " + type);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element parent) {
        List<Element> list = children(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Node nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return n;
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '\r': b.append("&#13;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
