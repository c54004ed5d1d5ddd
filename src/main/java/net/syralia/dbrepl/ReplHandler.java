package net.syralia.dbrepl;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class receives replication messages. It transforms the received message
 * into a XML document and then, for each request sent in the document, converts
 * it into a SQL statement. Then it sends this statement to the DB of the
 * application.
 * 
 */
public class ReplHandler implements Handler {

    private static final String REPL_DEBUG = "server.dbrep.debug";
    /**
     * Read once, when the class loads. Only the value "true", in any case, turns debug logging on;
     * a missing property leaves it off.
     */
    private static final boolean debug = "true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty(REPL_DEBUG));
    /**
     * Tables whose "unknown" row may already exist. insertCore tolerates a failed insert of that
     * row into one of these.
     */
    private static final String[] INIT_TABLES = { "Application", "DeviceArchitecture", "DeviceType" };

    /**
     * @see net.syralia.appproto.Handler#getName()
     */
    public String getName() {
        return "dbrepl";
    }

    /**
     * @see net.syralia.appproto.Handler#getAppName()
     */
    public String getAppName() {
        return "_dbrepl";
    }

    /**
     * @see net.syralia.appproto.Handler#execute(
     *      net.syralia.appproto.ParameterSource)
     */
    public Result execute(ParameterSource params) throws BadParameterException {

        // lastSeq stays 0 if LastSeq has no row, so every request with seq 0 or below is then
        // skipped.
        int seq = 0, opcode, lastSeq = 0;
        NodeList reqNl;
        Element elem;
        ConfigDB configDB = null;

        // Get the document describing the requests to be replicated
        Document doc = params.getDocument();
        Element root = doc.getDocumentElement();

        // Get the list of individual requests to process
        reqNl = root.getElementsByTagName("req");
        // An empty message is rejected before any database access.
        if (reqNl == null || reqNl.getLength() == 0) {
            throw new BadParameterException("Missing req element(s) in remote db request");
        }

        int count = reqNl.getLength();

        if (debug)
            Log.log(this, "Received remote message with " + count + " requests", 1, 528);

        // lastSeq is read once per message. Within the message, requests are compared only against
        // this value, which changes only on opcode 12.
        try {

            // Retrieve the sequence number of the last operation that was repilcated
            configDB = new ConfigDB();
            ResultSet rs = configDB.executeQuery("SELECT seq FROM LastSeq");
            if (rs.next())
                lastSeq = rs.getInt(1);

        } catch (SQLException e) {

            if (debug)
                Log.log(this, "Unable to acces LastSeq: " + e.toString(), 8, 528);
            throw new BadParameterException(e.toString());

        } finally {
            if (configDB != null)
                configDB.close();
        }

        // Process each request in the list
        for (int i = 0; i < count; i++) {

            elem = (Element) reqNl.item(i);

            // Extract the replication opcode
            opcode = getElement(elem, "opcode");

            // Do not process the request if it was already executed (i.e., if
            // its sequence number is less than or equal to the last operation
            // executed). However always process an operation that resets the
            // sequence numbers to 0.
            seq = getElement(elem, "seq");
            // The whole document is logged once, when the first request reaches this point.
            if (debug && i == 0)
                Log.log(this, "Replication req: " + xmlToString(doc), 1, 528);
            // Example: with lastSeq 40, a request with seq 40 is skipped and one with seq 41 is
            // applied. Opcode 12 is applied whatever its seq.
            if (opcode != 12 && seq <= lastSeq) {
                if (debug)
                    Log.log(this, "Skipping request with seq = " + seq, 1, 528);
                continue;
            }

            // Processing stops at the first failing request. Earlier requests have already
            // committed their change and their seq, so a resent message skips them.
            try {
                switch (opcode) {
                    case 1:
                        insertValues(elem, false);
                        break;
                    case 2:
                        deleteValues(elem, false);
                        break;
                    case 3:
                        updateValues(elem, false);
                        break;
                    case 4:
                        insertValues(elem, true);
                        break;
                    case 5:
                        deleteValues(elem, true);
                        break;
                    case 6:
                        updateValues(elem, true);
                        break;
                    case 7:
                        insertSchema(elem);
                        break;
                    case 8:
                        insertCore(elem);
                        break;
                    case 10:
                        updateCore(elem);
                        break;
                    // The case order here does not matter; opcode 9 deletes and 10 updates.
                    case 9:
                        deleteCore(elem);
                        break;
                    case 11:
                        clearTable(elem);
                        break;
                    // Both the local value and the stored LastSeq are reset, so later requests in
                    // this message with small seq values are applied.
                    case 12:
                        lastSeq = 0;
                        updateLastSeq(lastSeq);
                        break;
                    // An unknown opcode aborts the rest of the message. Requests already applied
                    // remain in place.
                    default:
                        throw new BadParameterException("Unrecognized opcode value " + opcode +
                                " in remote db request");
                }
            } catch (SQLException e) {
                if (debug)
                    Log.log(this, "DB replication error: " + e.toString(), 8, 528);
                throw new BadParameterException(e.toString());
            }

        }

        // The same single empty OK document is returned even when every request was skipped.
        Document result = XMLUtil.newDocument();
        Element exeElem = result.createElement("OK");
        result.appendChild(exeElem);
        return new ResultImpl(result);
    }

    /**
     * Method appelee pour executer l'ajout d'une entite
     */
    private void insertSchema(Element element) throws BadParameterException, SQLException {

        // Get the parameters
        String entityName = getChildValue(element, "entity");
        String parentEntity = getChildValue(element, "ism");
        String[] attrs = getElements(getChildNode(element, "singleAttrs"));
        String[] searchAttrs = getElements(getChildNode(element, "indexes"));
        // getElementsByTagName searches all descendants, so a group element at any depth under the
        // request is collected.
        NodeList nl = element.getElementsByTagName("group");
        int length = nl.getLength();
        String[][] multiAttrs = new String[length][];
        for (int j = 0; j < length; j++)
            multiAttrs[j] = getElements(nl.item(j));
        // getElements returns an empty array for a missing singleAttrs or indexes node, so only
        // entity and ism are required.
        if (entityName == null || parentEntity == null)
            throw new BadParameterException("Missing elements entity and/or ism");

        // Execute the command
        CustomEntityDB customEntityDB = new CustomEntityDB();
        // The schema change and the LastSeq update below are separate steps, not one transaction.
        // If the update throws, the request is reported as failed while the schema change stays.
        customEntityDB.defineCustomAttributes(entityName, parentEntity, attrs, multiAttrs, searchAttrs, null, null, true);

        // Update the last sequence number
        ConfigDB configDB = new ConfigDB();
        String seqStr = getChildValue(element, "seq");
        // seq was already parsed as an integer in execute from this same element text, so only
        // digits and a sign reach this statement.
        String updStmt = "UPDATE LastSeq SET seq = " + seqStr;
        try {
            configDB.executeUpdate(updStmt);
        } finally {
            configDB.close();
        }
    }

    /**
     * Method appele lorsqu'un attribut est ajoute a un object ayant une cle
     * primaire
     * 
     * @param element Element containing the request to execute
     * @param hasKey  true is the table has a primary key
     * @throws BadParameterException Invalid request
     * @throws SQLException Replication resulted in SQL Error
     */
    private void insertValues(Element element, boolean hasKey) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");
        String id = getChildValue(element, "id");
        if (id == null)
            throw new BadParameterException("Missing id element");
        String prim_key = null;
        if (hasKey) {
            prim_key = getChildValue(element, "prim_key_");
            if (prim_key == null)
                throw new BadParameterException("Missing prim_key_ element");
        }
        // Each child of values supplies a column name (its node name) and a value (its text).
        Node valuesNode = getChildNode(element, "values");
        NodeList nl = valuesNode.getChildNodes();
        int length = nl.getLength();
        String[] names = new String[length];
        String[] values = new String[length];
        for (int j = 0; j < length; j++) {
            Node node = nl.item(j);
            names[j] = node.getNodeName();
            values[j] = XMLUtil.getElementText(node);
        }

        // Update the DB
        String qry = null;
        // Columns are prim_key_ (keyed tables only), then id, then the value names. The VALUES
        // list below must follow the same order.
        if (hasKey)
            qry = "INSERT INTO " + DB.elemQuote(table) + "(prim_key_, " + DB.elemQuote("id");
        else
            qry = "INSERT INTO " + DB.elemQuote(table) + "(" + DB.elemQuote("id");
        for (int j = 0; j < length; j++) {
            qry += ", " + DB.elemQuote(names[j]);
        }
        if (hasKey)
            qry += ") VALUES (?, " + DB.quotes(id);
        else
            qry += ") VALUES (" + DB.quotes(id);
        for (int j = 0; j < length; j++) {
            qry += ", " + DB.quotes(values[j]);
        }
        qry += ")";
        updateDb(element, qry, hasKey ? new Object[] { prim_key } : new Object[0]);
    }

    /**
     * Method appele lorsqu'un attribut est enleve a un objet ayant une cle
     * primaire
     * 
     * @param element Element containing the request to execute
     * @param hasKey  true is the table has a primary key
     * @throws BadParameterException Invalid request
     * @throws SQLException Replication resulted in SQL Error
     */
    private void deleteValues(Element element, boolean hasKey) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");
        String id = null;
        String prim_key = null;
        // Keyed tables match rows only by prim_key_ and never read id. Other tables match by id,
        // which removes every row having that id.
        if (hasKey) {
            prim_key = getChildValue(element, "prim_key_");
            if (prim_key == null)
                throw new BadParameterException("Missing prim_key_ element");
        }
        else {
            id = getChildValue(element, "id");
            if (id == null)
                throw new BadParameterException("Missing id element");
        }
        // Update the DB
        String qry = "DELETE FROM " + DB.elemQuote(table) + " WHERE ";
        if (hasKey)
            qry += "prim_key_ = ?";
        else
            qry += "id = " + DB.quotes(id);
        updateDb(element, qry, hasKey ? new Object[] { prim_key } : new Object[0]);
    }

    /**
     * Method appele lorsqu'une valeur est changee pour un attribut
     * dejá positionne dans un objet ayant une cle primaire
     * 
     * @param element Element containing the request to execute
     * @param hasKey  true is the table has a primary key
     * @throws BadParameterException Invalid request
     * @throws SQLException Replication resulted in SQL Error
     */
    private void updateValues(Element element, boolean hasKey) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");
        String id = null;
        String prim_key = null;
        if (hasKey) {
            prim_key = getChildValue(element, "prim_key_");
            if (prim_key == null)
                throw new BadParameterException("Missing prim_key_ element");
        }
        else {
            id = getChildValue(element, "id");
            if (id == null)
                throw new BadParameterException("Missing id element");
        }
        Node valuesNode = getChildNode(element, "values");
        NodeList nl = valuesNode.getChildNodes();
        int length = nl.getLength();
        String[] names = new String[length];
        String[] values = new String[length];
        for (int j = 0; j < length; j++) {
            Node node = nl.item(j);
            names[j] = node.getNodeName();
            values[j] = XMLUtil.getElementText(node);
        }
        // Each value child becomes one "column = literal" assignment, joined by commas.
        String qry = "UPDATE " + DB.elemQuote(table) + " SET ";
        for (int j = 0; j < length; j++) {
            if (j > 0)
                qry += ", ";
            qry += DB.elemQuote(names[j]) + " = " + DB.quotes(values[j]);
        }
        qry += " WHERE ";
        // Keyed tables match on a bound prim_key_; other tables match on the quoted id literal.
        if (hasKey)
            qry += "prim_key_= ?";
        else
            qry += DB.elemQuote("id") + " = " + DB.quotes(id);
        updateDb(element, qry, hasKey ? new Object[] { prim_key } : new Object[0]);
    }

    /**
     * Method appelee lorsqu'un object complet est introduit dans l'application
     */
    private void insertCore(Element element) throws BadParameterException, SQLException {

        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null) {
            throw new BadParameterException("Missing table element");
        }
        // The id element gives the key column through its name attribute and the key value through
        // its text.
        Element idElement = (Element) getChildNode(element, "id");
        String idVal = XMLUtil.getElementText(idElement);
        if (idVal == null) {
            throw new BadParameterException("Missing id element");
        }
        String idName = idElement.getAttribute("name");
        if (idName == null)
            throw new BadParameterException("Missing name attribute in id element");
        Node valuesNode = getChildNode(element, "values");
        NodeList nl = valuesNode.getChildNodes();
        int length = nl.getLength();
        String[] names = new String[length];
        String[] types = new String[length];
        String[] values = new String[length];
        for (int j = 0; j < length; j++) {
            Node node = nl.item(j);
            names[j] = node.getNodeName();
            // The type attribute of each value selects its conversion in getObjects.
            types[j] = ((Element) node).getAttribute("type");
            values[j] = XMLUtil.getElementText(node);
        }
        // Conversion runs before any database access, so a bad type or value fails the request
        // with nothing written.
        Object[] param = getObjects(types, values);

        // Update the DB
        String qry = "INSERT INTO " + DB.elemQuote(table) + "(" + DB.elemQuote(idName);
        for (int j = 0; j < length; j++)
            qry += ", " + DB.elemQuote(names[j]);
        // The key value is inlined; every other column is bound as a parameter in the order of the
        // value elements.
        qry += ") VALUES (" + DB.quotes(idVal);
        for (int j = 0; j < length; j++)
            qry += ", ? ";
        qry += ")";

        try {
            updateDb(element, qry, param);
        } catch (SQLException e) {
            // The insert may fail because the 'unknown' row
            // already exists in one of the init tables;
            // that's ok.

            if (idName.equalsIgnoreCase("name") && idVal.equalsIgnoreCase("unknown")) {
                // The id name, the id value and the table name are all matched case-insensitively.
                boolean initTable = false;
                for (int k = 0; k < INIT_TABLES.length; k++) {
                    if (table.equalsIgnoreCase(INIT_TABLES[k])) {
                        initTable = true;
                        break;
                    }
                }

                // if it's one of those tables, then ignore
                if (initTable) {
                    // must still update the seq!
                    ConfigDB configDB = new ConfigDB();
                    String seqStr = getChildValue(element, "seq");
                    String updStmt = "UPDATE LastSeq SET seq = " + seqStr;
                    try {
                        configDB.executeUpdate(updStmt);
                    } finally {
                        configDB.close();
                    }
                    return;
                }
            }
            // otherwise rethrow the exception!
            throw e;
        }
    }

    /**
     * Method appele lorsuqu'un objet complet est mis-a-jour
     */
    private void updateCore(Element element) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");
        Element idElement = (Element) getChildNode(element, "id");
        String idVal = XMLUtil.getElementText(idElement);
        if (idVal == null)
            throw new BadParameterException("Missing id element");
        String idName = idElement.getAttribute("name");
        if (idName == null)
            throw new BadParameterException("Missing name attribute in id element");
        Node valuesNode = getChildNode(element, "values");
        NodeList nl = valuesNode.getChildNodes();
        int length = nl.getLength();
        String[] names = new String[length];
        String[] types = new String[length];
        String[] values = new String[length];
        for (int j = 0; j < length; j++) {
            Node node = nl.item(j);
            names[j] = node.getNodeName();
            types[j] = ((Element) node).getAttribute("type");
            values[j] = XMLUtil.getElementText(node);
        }
        Object[] param = getObjects(types, values);

        // Update the DB
        String qry = "UPDATE " + DB.elemQuote(table) + " SET ";
        for (int j = 0; j < length; j++) {
            if (j > 0)
                qry += ", ";
            qry += DB.elemQuote(names[j]) + "= ?";
        }
        qry += " WHERE " + DB.elemQuote(idName) + " = " + DB.quotes(idVal);
        updateDb(element, qry, param);
    }

    /**
     * Method appele lorsqu'une object complet est enleve de l'application
     */
    private void deleteCore(Element element) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");
        Element idElement = (Element) getChildNode(element, "id");
        String idVal = XMLUtil.getElementText(idElement);
        if (idVal == null)
            throw new BadParameterException("Missing id element");
        String idName = idElement.getAttribute("name");
        if (idName == null)
            throw new BadParameterException("Missing name attribute in id element");

        // Update the DB
        String qry = "DELETE FROM " + DB.elemQuote(table) + " WHERE " + DB.elemQuote(idName) + " = " + DB.quotes(idVal);
        updateDb(element, qry);
    }

    /**
     * Method appee lorsqu'une table complet est vide
     */
    private void clearTable(Element element) throws BadParameterException, SQLException {
        // Get the parameters
        String table = getChildValue(element, "table");
        if (table == null)
            throw new BadParameterException("Missing table element");

        // Update the DB
        String qry = "DELETE FROM " + DB.elemQuote(table);
        updateDb(element, qry);
    }

    /**
     * Utility method used to extract a String array from a DOM node
     * 
     * @param parent a Node object
     * @return a String array containing all values found in the node
     */
    private String[] getElements(Node parent) {
        NodeList nl = null;
        int length = 0;
        // A null parent yields an empty array. Otherwise there is one entry per child node, in
        // document order.
        if (parent != null) {
            nl = parent.getChildNodes();
            length = nl.getLength();
        }
        String[] vals = new String[length];
        for (int j = 0; j < length; j++)
            vals[j] = XMLUtil.getElementText(nl.item(j));
        return vals;
    }

    /**
     * Utility method used to retrieve a named Node from an Element. Returns the
     * first matching node, or null if there is none.
     * 
     * @param element an Element object
     * @param name    the name of the Node to retrieve
     * @return a Node
     */
    private Node getChildNode(Element element, String name) {
        // Searches all descendants, not just direct children, and returns the first match in
        // document order.
        NodeList nl = element.getElementsByTagName(name);
        if (nl.getLength() == 0)
            return null;
        return nl.item(0);
    }

    /**
     * Utility method used to retrieve a simple String-based node value from an
     * Element object.
     * 
     * @param element an Element object
     * @param name    the name of the node to retrieve
     * @return a String containing the element's node value
     */
    private String getChildValue(Element element, String name) {
        Node child = getChildNode(element, name);
        if (child == null) {
            return null;
        }
        return XMLUtil.getElementText(child);
    }

    /**
     * Update the DB and the sequencial number in same transaction
     * 
     * @param element Element containing the request to execute
     * @param qry     the SQL query to execute
     * @throws SQLException
     */
    private void updateDb(Element element, String qry) throws SQLException {
        ConfigDB configDB = new ConfigDB();
        String seqStr = getChildValue(element, "seq");
        String updStmt = "UPDATE LastSeq SET seq = " + seqStr;
        try {
            configDB.startTransaction();
            configDB.executeUpdate(qry);
            configDB.executeUpdate(updStmt);
            configDB.commitTransaction();
        } catch (SQLException e) {
            configDB.rollbackTransaction();
            throw e;
        }
        finally {
            configDB.close();
        }
    }

    /**
     * Set the sequencial number to the given value
     * 
     * @param seq New sequencial number
     * @throws SQLException
     */
    private void updateLastSeq(int seq) throws SQLException {
        ConfigDB configDB = new ConfigDB();
        // This update runs outside any transaction.
        String updStmt = "UPDATE LastSeq SET seq = " + seq;
        configDB.executeUpdate(updStmt);
        configDB.close();
    }

    /**
     * Insert or update data into replicated database and sequencial number in same
     * transaction.
     * 
     * @param element Element containing the request to execute
     * @param qry     the SQL query to execute
     * @param params  parameters for the SQL query
     * @throws SQLException Exception thrown if the query fails.
     */
    private void updateDb(Element element, String qry, Object[] params) throws SQLException {
        ConfigDB configDB = new ConfigDB();
        String seqStr = getChildValue(element, "seq");
        String updStmt = "UPDATE LastSeq SET seq = " + seqStr;
        try {
            configDB.startTransaction();
            configDB.executeUpdate(qry, params);
            configDB.executeUpdate(updStmt);
            configDB.commitTransaction();
        } catch (SQLException e) {
            configDB.rollbackTransaction();
            throw e;
        }
        finally {
            configDB.close();
        }
    }

    /**
     * Utility method to conver an XML document into a string
     * 
     * @param doc the document
     * @return the same document in String format
     */
    private String xmlToString(Document doc) {
        // Returns error text instead of throwing. Its only caller is the debug logging in execute.
        TransformerFactory tf;
        Transformer t;
        StringWriter outWriter = null;
        String outXml = null;
        StreamResult result = null;

        // Create the transformer
        try {
            tf = TransformerFactory.newInstance();
            t = tf.newTransformer();
        } catch (TransformerException ex) {
            return "Internal Error: " + ex.toString();
        }

        outWriter = new StringWriter();
        result = new StreamResult(outWriter);

        try {
            t.transform(new DOMSource(doc), result);
            // Get the serialized document
            outXml = outWriter.toString();

        } catch (TransformerException e) {
            outXml = "Internal Error: " + e.toString();
        }

        return (outXml);
    }

    /**
     * Utility method used to retrieve an integer value from an element. Throws a
     * BadParameterException containing the given error message if the value
     * cannot be found or cannot be converted into an integer.
     * 
     * @param element the element to look for the value
     * @param key     the tag name that will identify the element
     * @return the value for the element as an int
     * @throws BadParameterException if the value cannot be converted to an int
     *                               or if the value does not exist
     */
    private int getElement(Element element, String key) throws BadParameterException {
        // Uses the first matching descendant. Example: a seq text of "42" gives 42; "4x" is
        // rejected with BadParameterException.
        NodeList list = element.getElementsByTagName(key);

        if (list == null || list.getLength() == 0)
            throw new BadParameterException("Missing " + key + " element in remote db request");

        String string = XMLUtil.getElementText(list.item(0));
        if (string == null) {
            throw new BadParameterException("Missing " + key + " value in remote db request");
        }

        int result = 0;
        try {
            result = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            if (debug)
                Log.log(this, "Invalid " + key + " value in remote db request", 8, 528);
            throw new BadParameterException("Invalid " + key + " value in remote db request");
        }

        return result;
    }

    /**
     * Converts each value according to its type name and returns an array parallel to values.
     * Numeric type names must match exactly. String and binary types match by prefix, so
     * "varchar(50)" counts as varchar.
     */
    private Object[] getObjects(String[] types, String[] values) throws BadParameterException {
        Object[] res = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            try {
                if (types[i].equals("int"))
                    res[i] = new Integer(Integer.parseInt(values[i]));
                if (types[i].equals("smallint"))
                    res[i] = new Short(Short.parseShort(values[i]));
                if (types[i].equals("long"))
                    res[i] = new Long(Long.parseLong(values[i]));
                if (types[i].equals("float"))
                    res[i] = new Double(Double.parseDouble(values[i]));
                if (types[i].equals("datetime")) {
                    // Format is abbreviated month, day, year, then hour:minute:second:millis and
                    // an AM/PM marker. A new formatter is built per value, and month names follow
                    // the default locale.
                    SimpleDateFormat fmt = new SimpleDateFormat("MMM d yyyy h:m:s:Sa");
                    res[i] = new Timestamp(fmt.parse((values[i])).getTime());
                }
                if (types[i].startsWith("varchar") || types[i].startsWith("nvarchar")) {
                    // A null string value is bound as an empty string, not as SQL NULL.
                    if (values[i] != null)
                        res[i] = values[i];
                    else
                        res[i] = "";
                }
                if (types[i].startsWith("varbinary") || types[i].startsWith("binary")) {
                    // skip the first two characters(0x)
                    res[i] = ByteUtil.parseHexBytes(values[i].substring(2));
                }
                // A null result here means no type name matched, so the whole request is rejected.
                if (res[i] == null)
                    throw new BadParameterException("ReplHandler.getObjects(): Unsupported type: " + types[i]);
            } catch (NumberFormatException nfe) {
                throw new BadParameterException(nfe.toString() + ": value" + values[i]);
            } catch (ParseException pe) {
                throw new BadParameterException(pe.toString() + ": value" + values[i]);
            }
        }
        return res;
    }

}
