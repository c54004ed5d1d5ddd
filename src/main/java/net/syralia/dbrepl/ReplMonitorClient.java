/*
 * Command-line client that sends one replication monitor command as an XML request to the local
 * server's API handler and logs the outcome. `main` loads the server properties, takes the opcode
 * from the first argument minus its leading character and passes any further arguments on as
 * target names. `sendRequest` builds a document whose root element names the handler and
 * application, and a per-opcode helper adds the opcode and target elements and posts it through
 * RemoteMessage. A status reply is turned into readable text, and a failed request is reported
 * from the reply's status code and arguments.
 */
package net.syralia.dbrepl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.xml.transform.TransformerException;

import net.syralia.appproto.RemoteMessage;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ReplMonitorClient {
    private static final String SDA_PROPERTIES = "server.properties";
    private static final String SDA_INCLUDE = "server.include.file";
    /**
     * Fixed local endpoint for every request; the host, port and path are not read from the loaded
     * properties.
     */
    private static final String url = "https://localhost:9443/sda/servlet/ApiHandler";
    /**
     * Root element name and the value of its `app` attribute, which the server side uses to route
     * the request.
     */
    private static final String HANDLER = "dbreplMonitor";
    private static final String APPLICATION = "_dbreplMonitor";
    private static final String APP_ATTR = "app";

    //*------------------------------------------------------------------------------------------------
    public static void main(String args[]) {
    //*------------------------------------------------------------------------------------------------
        loadProperties();

        ReplMonitorClient r = new ReplMonitorClient();
        String argus[] = null;
        String req = null;

        if (args.length > 0) {
            // The first character is dropped as the option marker, so "-status" becomes the opcode
            // "status".
            req = args[0].substring(1);
            if (args.length > 1) {
                // Remaining arguments are copied as target names; with a single argument `argus`
                // stays null.
                argus = new String[args.length - 1];
                for (int i = 0; i < argus.length; i++) {
                    argus[i] = args[i + 1];
                }
            }
        }

        if (req != null) {
            r.sendRequest(req, argus);
        } else {
            // Without arguments only a usage text is logged and no request is sent.
            Log.log(null, "Arguments are\n"+
                    "   -status\n"+
                    "   -resynch target1...\n"+
                    "   -scantargets\n"+
                    "   -forcescan target1...",
                    4, 16);
        }
    }

    //*-----------------------------------------------------------------------------------------------
    public void sendRequest(String opcode, String[] args) {
    //*-----------------------------------------------------------------------------------------------
        Document doc = null;
        Element  ele = null;
        StringBuilder request = new StringBuilder();
        StringBuilder response = new StringBuilder();

        try {
            RemoteMessage rm = new RemoteMessage(url);
            doc = XMLUtil.newDocument();
            // Every request starts from the same root element with the application attribute; the
            // helper for the chosen opcode appends the remaining children.
            ele = doc.createElement(HANDLER);
            ele.setAttribute(APP_ATTR, APPLICATION);
            doc.appendChild(ele);
            boolean ok = false;

            // status
            if (opcode.equals("status")) {
                Log.log(this, "Requesting status...");
                ok = statusRequest(rm, doc, ele);
            }

            // resynch <target>+
            if (opcode.equals("resynch")) {
                Log.log(this, "Requesting resynch...");
                ok = resynchRequest(rm, doc, ele, args);
            }

            // scantargets
            if (opcode.equals("scantargets")) {
                Log.log(this, "Requesting scan of updated target definitions...");
                ok = scanRequest(rm, doc, ele);
            }

            // forcescan <target>+
            if (opcode.equals("forcescan")) {
                Log.log(this, "Requesting forced scan...");
                ok = forceScan(rm, doc, ele, args);
            }

            // An opcode that matches no branch leaves `ok` false, so it is reported through
            // `processError` just like a failed request.
            if (! ok) {
                processError(rm);
            }
        } catch (Exception e) {
            // Exceptions from building or sending the request are logged and printed; they are not
            // rethrown.
            Log.log(this, e.toString());
            e.printStackTrace();
        }

    }


    //*-----------------------------------------------------------------------------------------------
    private boolean statusRequest(RemoteMessage rm, Document doc, Element ele) throws Exception {
    //*-----------------------------------------------------------------------------------------------
        XMLUtil.addElementText(doc, ele, "opcode", "status");
        if (processXML(doc, rm)) {
            // display status
            String statusText = displayStatus(rm.getInXML());
            Log.log(this, statusText);
            return true;
        }
        return false;
    }


    //*-----------------------------------------------------------------------------------------------
    private boolean resynchRequest(RemoteMessage rm, Document doc, Element ele, String[] args) throws Exception {
    //*-----------------------------------------------------------------------------------------------
        String msg = "";
        XMLUtil.addElementText(doc, ele, "opcode", "resynch");
        // One target element is added per name, and the names are joined for the log; for example,
        // "a" and "b" give "a, b".
        for (int i = 0; i < args.length; i++)  {
            XMLUtil.addElementText(doc, ele, "target", args[i]);
            msg += (msg.length() > 0 ? ", " : "") + args[i];
        }

        if (processXML(doc, rm)) {
            Log.log(this, "Initiated resynch for targets: " + msg);
            return true;
        }
        return false;
    }

    //*-----------------------------------------------------------------------------------------------
    private boolean scanRequest(RemoteMessage rm, Document doc, Element ele) throws Exception {
    //*-----------------------------------------------------------------------------------------------
        XMLUtil.addElementText(doc, ele, "opcode", "scantargets");
        if (processXML(doc, rm)) {
            Log.log(this, "Requested immediate scan for targets definitions updates");
            return true;
        }
        return false;
    }

    //*-----------------------------------------------------------------------------------------------
    private boolean forceScan(RemoteMessage rm, Document doc, Element ele, String[] args) throws Exception {
    //*-----------------------------------------------------------------------------------------------
        String msg = "";
        // Builds the same shape as a resynch request, only with the forcescan opcode.
        XMLUtil.addElementText(doc, ele, "opcode", "forcescan");
        for (int i = 0; i < args.length; i++)  {
            XMLUtil.addElementText(doc, ele, "target", args[i]);
            msg += (msg.length() > 0 ? ", " : "") + args[i];
        }

        if (processXML(doc, rm)) {
            Log.log(this, "Initiated forced scan for targets: " + msg);
            return true;
        }
        return false;
    }

    //*-----------------------------------------------------------------------------------------------
    private boolean processXML(Document doc, RemoteMessage rm)
                               throws TransformerException, MalformedURLException, UnknownHostException, IOException {
    //*-----------------------------------------------------------------------------------------------
        rm.putOutXML(doc);
        return rm.sendRequest();
    }

    //*-----------------------------------------------------------------------------------------------
    private String displayStatus(Document res) {
    //*-----------------------------------------------------------------------------------------------
        Element root = null;
        String lineSep = System.getProperty("line.separator");
        String statusText = "";

        root = res.getDocumentElement();
        NodeList nl = root.getElementsByTagName("target");
        // A reply with no target elements gives a single message instead of a table.
        if (nl == null || nl.getLength() == 0) {
            statusText = "No target is currently registered for replication";
        } else {
            for (int i = 0; i < nl.getLength(); i++) {
                Element ele = (Element)nl.item(i);

                NodeList nlChild = ele.getElementsByTagName("name");
                statusText += "Target: " + XMLUtil.getElementText(nlChild.item(0)) + lineSep;

                // Status is a bitmask shown as a list of flag names, and min-status is a single
                // activity code; a missing or non-numeric value raises an exception here.
                int status = Integer.parseInt(XMLUtil.getElementText(ele.getElementsByTagName("status").item(0)));
                statusText += "\tStatus:                " + displayStatus(status) + lineSep;

                int activity = Integer.parseInt(XMLUtil.getElementText(ele.getElementsByTagName("min-status").item(0)));
                statusText += "\tCurrent activity:      " + displayActivity(activity) + lineSep;

                nlChild = ele.getElementsByTagName("start-time");
                statusText += "\tReplication started:   " + XMLUtil.getElementText(nlChild.item(0)) + lineSep;
                
                nlChild = ele.getElementsByTagName("last-scan");
                statusText += "\tLast scan for updates: " + XMLUtil.getElementText(nlChild.item(0)) + lineSep;

                nlChild = ele.getElementsByTagName("completed");
                statusText += "\tNb. Synchronizations:  " + XMLUtil.getElementText(nlChild.item(0)) + lineSep;

                nlChild = ele.getElementsByTagName("last-error");
                // The error block appears only when the target has a last-error element, and the
                // count since the last error is printed only inside that block.
                if (nlChild.getLength() > 0) {
                    Element lastErr = (Element) nlChild.item(0);
                    statusText += "\tLast error: " + lineSep;

                    NodeList nlErr = lastErr.getElementsByTagName("err-code");
                    statusText += "\t\tError code: " + XMLUtil.getElementText(nlErr.item(0)) + lineSep;

                    nlErr = lastErr.getElementsByTagName("reason");
                    statusText += "\t\tReason:     " + XMLUtil.getElementText(nlErr.item(0)) + lineSep;

                    nlErr = lastErr.getElementsByTagName("message");
                    statusText += "\t\tMessage:    " + XMLUtil.getElementText(nlErr.item(0)) + lineSep;

                    nlErr = lastErr.getElementsByTagName("details");
                    statusText += "\t\tDetails:    " + XMLUtil.getElementText(nlErr.item(0)) + lineSep;

                    nlErr = lastErr.getElementsByTagName("err-time");
                    statusText += "\t\tTime:       " + XMLUtil.getElementText(nlErr.item(0)) + lineSep;

                    nlChild = ele.getElementsByTagName("last-completed");
                    statusText += "\tNb. Synchronizations since last error: " + XMLUtil.getElementText(nlChild.item(0)) + lineSep;
                }
            }
        }

        return statusText;
    }

    //*------------------------------------------------------------------------------------------------
    private void processError(RemoteMessage rm) {
    //*------------------------------------------------------------------------------------------------
        int status = rm.getStatusCode();
        String phrase = rm.getReasonPhrase();
        // Missing values are replaced by empty strings so that the message never shows "null".
        if (phrase == null) {
            phrase = "";
        }
        String errmsg = rm.getInArgument("errmsg");
        if (errmsg == null) {
            errmsg = "";
        }
        String details = rm.getInArgument("details");
        if (details == null) {
            details = "";
        }

        String log = "ERROR: " +
                     " - " + status + "  " + phrase + "\n" +
                     "errmsg = " + errmsg + "\n" +
                     "details = " + details;
        Log.log(this, log);
    }

    //*------------------------------------------------------------------------------------------------
    private String displayStatus(int status) {
    //*------------------------------------------------------------------------------------------------
        String msg = "";
        // Each set bit adds its label in a fixed order, joined by commas; for example, the ACTIVE
        // and COMM_ERROR bits give "Active, Communication error", and zero gives an empty string.
        if ((status & IReplMonitor.THRST_INITIALIZING) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Initializing";
        }
        if ((status & IReplMonitor.THRST_ACTIVE) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Active";
        }
        if ((status & IReplMonitor.THRST_COMM_ERROR) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Communication error";
        }
        if ((status & IReplMonitor.THRST_TARGET_ERROR) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Target error";
        }
        if ((status & IReplMonitor.THRST_PUBLISHER_ERROR) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Publisher error";
        }
        if ((status & IReplMonitor.THRST_STOPPED) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Stopped";
        }
        if ((status & IReplMonitor.THRST_RESYNC) != 0) {
            msg += (msg.length() > 0 ? ", " : "") + "Resynchronizing";
        }
        return msg;
    }

    //*------------------------------------------------------------------------------------------------
    private String displayActivity(int status) {
    //*------------------------------------------------------------------------------------------------
        switch (status) {
        // Maps a single activity code to a label; any code not listed gives "unknown".
        case IReplMonitor.RT_INITIALIZING :
            return "initializing";
        case IReplMonitor.RT_READING_DB_QUEUE :
            return "Reading DB queue";
        case IReplMonitor.RT_WAITING_TARGET :
            return "Waiting for target response";
        case IReplMonitor.RT_REMOVING_FROM_DB_QUEUE :
            return "Removing records from DB queue";
        case IReplMonitor.RT_SLEEPING :
            return "Sleeping";
        default : 
            return "unknown";
        }
    }


    private static void loadProperties() {
        try {
            // Loads the base server properties, then an extra file named by the include property
            // if it is set; failures are only logged, so the request is still attempted.
            PropertiesManager.getInstance().loadProperties(SDA_PROPERTIES);
            String sda_include = PropertiesManager.getInstance().getProperty(SDA_INCLUDE);
            if (sda_include != null) {
                PropertiesManager.getInstance().loadProperties(sda_include);
            }
        } catch (Exception e) {
            Log.log(null, e.toString(), 4, 16);
        }
    }

}
