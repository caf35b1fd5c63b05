// Part of the company server stand-in: reads XML-RPC method calls and writes responses and faults.
package stub.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class XmlRpc {

    static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    /** A fault answered to the caller. */
    static final class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The method name and its params. */
    static final class Call {
        String method;
        final List<Object> params = new ArrayList<>();
    }

    static Call parse(byte[] body) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        Call call = new Call();
        for (Element e : children(root)) {
            if (e.getTagName().equals("methodName")) {
                call.method = e.getTextContent().trim();
            } else if (e.getTagName().equals("params")) {
                for (Element param : children(e)) {
                    call.params.add(read(children(param).get(0)));
                }
            }
        }
        return call;
    }

    static String response(Object value) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>");
        write(b, value);
        return b.append("</param></params></methodResponse>").toString();
    }

    static String fault(int code, String message) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("faultCode", code);
        f.put("faultString", message);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>");
        write(b, f);
        return b.append("</fault></methodResponse>").toString();
    }

    private static Object read(Element value) throws Exception {
        List<Element> typedList = children(value);
        if (typedList.isEmpty()) {
            return value.getTextContent();
        }
        Element typed = typedList.get(0);
        String text = typed.getTextContent().trim();
        switch (typed.getTagName()) {
            case "string": return typed.getTextContent();
            case "int": case "i4": return Integer.valueOf(text);
            case "i8": return Long.valueOf(text);
            case "boolean": return text.equals("1");
            case "double": return Double.valueOf(text);
            case "dateTime.iso8601": return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
            case "base64": return Base64.getMimeDecoder().decode(text);
            case "nil": return null;
            case "struct":
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(typed)) {
                    List<Element> parts = children(member);
                    map.put(parts.get(0).getTextContent(), read(parts.get(1)));
                }
                return map;
            case "array":
                List<Object> list = new ArrayList<>();
                for (Element item : children(children(typed).get(0))) {
                    list.add(read(item));
                }
                return list;
            default: throw new IllegalArgumentException("Unknown XML-RPC type " + typed.getTagName());
        }
    }

    private static void write(StringBuilder b, Object v) {
        b.append("<value>");
        if (v instanceof String) {
            b.append("<string>").append(escape((String) v)).append("</string>");
        } else if (v instanceof Integer || v instanceof Long) {
            b.append("<int>").append(((Number) v).intValue()).append("</int>");
        } else if (v instanceof Number) {
            b.append("<double>").append(((Number) v).doubleValue()).append("</double>");
        } else if (v instanceof Boolean) {
            b.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
        } else if (v instanceof Date) {
            b.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) v))
                    .append("</dateTime.iso8601>");
        } else if (v instanceof byte[]) {
            b.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
        } else if (v instanceof Map) {
            b.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() != null) {
                    b.append("<member><name>").append(escape(String.valueOf(e.getKey()))).append("</name>");
                    write(b, e.getValue());
                    b.append("</member>");
                }
            }
            b.append("</struct>");
        } else if (v instanceof List) {
            b.append("<array><data>");
            for (Object item : (List<?>) v) {
                write(b, item);
            }
            b.append("</data></array>");
        } else {
            throw new IllegalArgumentException("Cannot write " + v);
        }
        b.append("</value>");
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }
}
