// Stand-in for the platform's class of the same name: the client side of the remote API.
package net.syralia.appproto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.TransformerException;

import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;

public class RemoteMessage {

    private String url;
    private Document outXML;
    private Document inXML;
    private int statusCode;
    private String reasonPhrase;

    public RemoteMessage(String url) {
        this.url = url;
    }

    public void reset() {
        outXML = null;
        inXML = null;
        statusCode = 0;
        reasonPhrase = null;
    }

    public void putOutXML(Document doc) {
        outXML = doc;
    }

    // POSTs the document: true on 200, false on an error status
    public boolean sendRequest() throws TransformerException, IOException {
        byte[] body = XMLUtil.toString(outXML).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.close();
        statusCode = conn.getResponseCode();
        reasonPhrase = conn.getResponseMessage();
        InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
        inXML = null;
        if (in != null) {
            try {
                inXML = XMLUtil.parse(in);
            } catch (Exception e) {
                // not an XML reply: no arguments to read
            } finally {
                in.close();
            }
        }
        return statusCode == 200;
    }

    public Document getInXML() {
        return inXML;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    // Text of element name in the reply, or null
    public String getInArgument(String name) {
        if (inXML == null) {
            return null;
        }
        return XMLUtil.getElementText(inXML.getElementsByTagName(name).item(0));
    }
}
