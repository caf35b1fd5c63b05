/*
 * SOAP client over HTTPS. SoapRequest builds an envelope whose body wraps a connectionID element
 * and any added parameters in an element named after the command. parseResponse posts that
 * envelope through sendRequest, parses the reply into a DOM Document, and returns either the root
 * element or the single element named by the response tag. The decode helpers then read tag texts
 * from that Element. Calls run in order: newRequest, then any addParameter calls, then
 * parseResponse, then the getters.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class CloudSoapClient extends SoapClient {

    /**
     * Log tag used by every log call in this class except the response-code line in sendRequest.
     */
    String tag = "CloudSoapTemplate";
    @Override
    SoapRequestBuilder newRequest(String command, String responseTag) {
        return new SoapRequest(command, responseTag);
    }

    @Override
    Object parseResponse(SoapRequestBuilder request) throws CloudException {

        Object al = null;

        String query = (String) request.build();

        try {
            Document doc = sendRequest(query);
            // parseDocument returns null when parsing fails, so this check covers both an empty
            // reply and an unreadable one.
            if (doc == null) throw new CloudException(0, "Empty response from service");

            Object o = doc.getDocumentElement();

            if(request.getResponseTag() != null){
                NodeList nl = ((Element)o).getElementsByTagName(request.getResponseTag());
                if(nl.getLength() == 1){
                    Node n2 = nl.item(0);
                    if(n2 instanceof Element)
                        o = (Element) n2;
                } else throw new CloudException(0, String.format("%s: %d(<>1) answers in service message", request.getCommand(), nl.getLength()));
            }

            al = o;
        } catch (CloudException ex) {
            // Also logs the CloudExceptions raised inside sendRequest, then rethrows so callers
            // still see the response code.
            Log.e(tag, String.format("CloudException: response %d", ex.getResponseCode()), ex.getCause());
            throw ex;
        }
        return al;
    }

    @Override
    int countChildNodes(Object e){
        // DOM child nodes include text and whitespace nodes, so the count can be higher than the
        // number of child elements.
        NodeList nl = ((Element)e).getChildNodes();
        int count = nl.getLength();
        return count;
    }

    @Override
    List<DeviceEntry> decodeDeviceList(Object doc){
        List<DeviceEntry> devices = new ArrayList<>();
        if(doc != null) {
            // Collects every ConnectionsAvailableEx2 element at any depth below the given element.
            NodeList deviceList = ((Element) doc).getElementsByTagName("ConnectionsAvailableEx2");
            Log.v(tag, "decodeDeviceList() device list : " + deviceList.getLength());
            if (deviceList.getLength() != 0) {
                for (int i = 0; i < deviceList.getLength(); i++) {
                    Element device = (Element) deviceList.item(i);
                    try {
                        Log.v(tag, "decodeDeviceList() device list : " + elementToString(device));
                    } catch (TransformerException e) {
                        e.printStackTrace();
                    }
                    // Each entry needs a SerialNumber element; if it is missing, item(0) returns
                    // null and this line throws NullPointerException.
                    String serialNo = device.getElementsByTagName("SerialNumber").item(0).getTextContent();
                    String friendlyName = "";
                    // The name counts as empty when the FriendlyName tag is missing or its text is
                    // "anyType{}".
                    if(device.getElementsByTagName("FriendlyName").getLength() == 0 || device.getElementsByTagName("FriendlyName").item(0).getTextContent().equals("anyType{}")){
                        friendlyName = "";
                    } else {
                        friendlyName = device.getElementsByTagName("FriendlyName").item(0).getTextContent();
                    }
                    // Falls back to the serial plus the first word of ProductName. Example: serial
                    // "123" and product "Alpha Probe" give "123 Alpha".
                    if (friendlyName.isEmpty()) friendlyName = serialNo + " " + device.getElementsByTagName("ProductName").item(0).getTextContent().split(" ")[0];
                    devices.add(new DeviceEntry(serialNo, friendlyName));
                }
            }
        }
        return devices;
    }

    /**
     * Serialises an element to XML text, used only for the verbose device log.
     */
    private String elementToString(Element e) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(e);
        StreamResult sr = new StreamResult(new StringWriter());
        transformer.transform(source, sr);
        String buf = sr.getWriter().toString();
        return buf;
    }

    private Document sendRequest(String xmlString) throws CloudException {
        return sendRequest(xmlString, true);
    }

    /**
     * The one-argument overload passes true, so that path always logs the outgoing XML, whatever
     * logLevel is set to.
     */
    private Document sendRequest(String xmlString, boolean permitLogs) throws CloudException {
        HttpsURLConnection urlConnection  = null;
        InputStream in;
        Document root = null;
        URL url = null;

        try {
            url = new URL("https://service.example/externalapp.asmx");

            urlConnection = (HttpsURLConnection)url.openConnection();

            byte[] sendmsg = xmlString.getBytes("UTF-8");
            Log.d(tag, "sendRequest(String xmlString) bytes " + sendmsg.length);
            if(logLevel == LogLevel.ALL || permitLogs) Log.d(tag, "SEND XML: " + xmlString);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The length is the UTF-8 byte count, which differs from the string length when there
            // are multi-byte characters.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(sendmsg.length));
            urlConnection.getOutputStream().write(sendmsg);
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            urlConnection.connect();

            Log.d("sendRequest", "response code " + urlConnection.getResponseCode());
            in = urlConnection.getInputStream();

            // At log level ALL, the whole body is read into memory so it can be logged. It is then
            // handed to the parser again as a new ByteArrayInputStream, because the network stream
            // can only be read once.
            if(logLevel == LogLevel.ALL){
                int buf = 4096;
                int c = 0;
                byte[] data = new byte[buf];
                ByteArrayOutputStream stream = new ByteArrayOutputStream(buf);
                while ((c = in.read(data)) != -1) {
                    stream.write(data, 0, c);
                }
                stream.flush();
                String output = new String(stream.toString(StandardCharsets.UTF_8.name()));

                if(logLevel == LogLevel.ALL) Log.d(tag, "RECEIVE XML: " + output);
                in = new ByteArrayInputStream(stream.toByteArray());
            }

            root = parseDocument(in);

        } catch(UnknownHostException ex){
            Log.e(tag, "Unknown Host Exception: hostname=service.example");
            throw new CloudException(-1, ex);
        }
        catch (Exception e) {
            // Stays -1 if no connection was opened or its status can't be read. Otherwise the HTTP
            // status, such as 404 or 500, goes into the CloudException.
            int responseCode = -1;
            if (urlConnection != null) {
                try {
                    responseCode = urlConnection.getResponseCode();
                } catch (IOException ioex) {
                    //silently ignore exception retrieving the response status code
                }
            }
            Log.e(tag, "getInputStream threw: Response code " + responseCode, e);
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                Log.e(tag, "NOT FOUND: " + (url != null ? url.toString() : "<not set>"));

            e.printStackTrace();
            throw new CloudException(responseCode, e);
        } finally {
            // Runs on both success and failure, so the connection is released even when a
            // CloudException is thrown.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return root;
    }

    /**
     * Returns null instead of throwing when the stream is not well-formed XML.
     */
    private Document parseDocument(InputStream in) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document root = null;
        try{
            root = dbf.newDocumentBuilder().parse(new InputSource(in));
        }catch(Exception e){
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public String getTagText(Object e, String tagName){
        String value = "";
        if(e != null){
            NodeList nl = ((Element) e).getElementsByTagName(tagName);
            if(nl.getLength() == 1){
                Node nv = nl.item(0);
                value = nv.getTextContent();
            } else throw new IllegalArgumentException(String.format("Tag '%s' is not found or is not unique", tagName));
        }
        return value;
    }

    @Override
    List<String> getTagTexts(Object e, String tagName){
        List<String> tagTexts = new ArrayList<>();
        if(e != null){
            NodeList nl = ((Element) e).getElementsByTagName(tagName);
            if(nl.getLength() > 0) {
                for (int i = 0; i< nl.getLength(); i++){
                    tagTexts.add(nl.item(i).getTextContent());
                }
            }
        }
        return tagTexts;
    }

    class SoapRequest extends SoapRequestBuilder {

        private StringBuilder body;
        private final String envelopeTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "%s" +
                "</soap:Body>" +
                "</soap:Envelope>";

        /**
         * Every request body starts with the connectionID element taken from Connection.id, before
         * any added parameters.
         */
        SoapRequest(String cmd, String dvtag){
            super(cmd, dvtag);
            String paramName = "connectionID";
            String paramValue = Connection.id.toString();
            body = new StringBuilder(wrapElement(paramName, paramValue));
        }

        @Override
        SoapRequestBuilder addParameter(String key, Object value){
            String s = String.valueOf(value);
            String elem = wrapElement(key, s);
            body.append(elem);
            return this;
        }

        @Override
        Object build(){
            String contentXmlns = getCommand();
            String content = body.toString();
            String wrappedContent = wrapWithNamespace(contentXmlns, content);
            String message = String.format(envelopeTemplate, wrappedContent);
            return message;
        }

        private String wrapElement(String key, String value){
            return String.format("<%s>%s</%s>", key, value, key);
        }

        /**
         * The second argument is the inner element content, not a namespace; the namespace is
         * fixed in the format string.
         */
        private String wrapWithNamespace(String contentName, String xmlns){
            return String.format("<%s xmlns=\"http://www.vendor.example/Protocols/ProtocolTestSupport/V1\">%s</%s>", contentName, xmlns, contentName);
        }
    }

}
