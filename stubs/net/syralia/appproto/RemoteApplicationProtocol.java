// Stand-in for the platform's class of the same name: the server's remote API. An XML
// document POSTed over HTTPS to /sda/servlet/ApiHandler goes to the registered Handler
// named by its root element and app attribute; the reply is the result document (200),
// or an error status with errmsg and details.
package net.syralia.appproto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RemoteApplicationProtocol {

    public static final String PATH = "/sda/servlet/ApiHandler";
    private static RemoteApplicationProtocol instance = new RemoteApplicationProtocol();
    private HashMap handlers = new HashMap();

    public static RemoteApplicationProtocol getInstance() {
        return instance;
    }

    public synchronized void register(Handler handler) {
        handlers.put(handler.getName() + "/" + handler.getAppName(), handler);
    }

    // Serves the API on localhost; the key store comes from the javax.net.ssl settings
    public void listen(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(PATH, this::serve);
        server.start();
        Log.log(this, "Remote API listening on https://localhost:" + port + PATH);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Document reply;
        try {
            Document request;
            InputStream in = exchange.getRequestBody();
            try {
                request = XMLUtil.parse(in);
            } finally {
                in.close();
            }
            Element root = request.getDocumentElement();
            String key = root.getNodeName() + "/" + root.getAttribute("app");
            Handler handler;
            synchronized (this) {
                handler = (Handler) handlers.get(key);
            }
            if (handler == null) {
                throw new BadParameterException("No handler registered for " + key);
            }
            reply = handler.execute(new ParameterSource(request)).getDocument();
        } catch (Exception e) {
            status = e instanceof BadParameterException ? 400 : 500;
            reply = XMLUtil.newDocument();
            Element root = reply.createElement("error");
            reply.appendChild(root);
            XMLUtil.addElementText(reply, root, "errmsg", e.getMessage());
            XMLUtil.addElementText(reply, root, "details", e.toString());
        }
        byte[] body;
        try {
            body = XMLUtil.toString(reply).getBytes("UTF-8");
        } catch (Exception e) {
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
