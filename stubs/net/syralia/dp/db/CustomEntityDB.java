// Stand-in for the platform's class of the same name: custom entities. CustomAttr lists
// their attributes; each entity has a table of its own (id and a column an attribute), and
// each attribute group a table entity_N (prim_key_, id and the group's columns).
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomEntityDB {

    // One element a row of the entity's table, with one child an attribute
    public Document getEntityXML(String entity, String ism) throws SQLException {
        ConfigDB db = new ConfigDB();
        try {
            ArrayList names = attributes(db.getConnection(), entity, ism, "");
            Document doc = XMLUtil.newDocument();
            Element root = doc.createElement("entity");
            root.setAttribute("name", entity);
            doc.appendChild(root);
            ResultSet rs = db.executeQuery("SELECT * FROM " + entity);
            while (rs.next()) {
                Element row = XMLUtil.addElementText(doc, root, "row", null);
                for (int i = 0; i < names.size(); i++) {
                    String name = (String) names.get(i);
                    XMLUtil.addElementText(doc, row, name, rs.getString(name));
                }
            }
            return doc;
        } finally {
            db.close();
        }
    }

    // Names of the entity's attributes held in its own table (repTypeCond narrows them)
    static ArrayList attributes(Connection conn, String entity, String ism, String repTypeCond) throws SQLException {
        ArrayList names = new ArrayList();
        ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM CustomAttr WHERE entity = " + DB.quotes(entity)
                + (ism == null ? "" : " AND ism = " + DB.quotes(ism)) + " AND type <> 'group'" + repTypeCond);
        while (rs.next()) {
            names.add(rs.getString(1).trim());
        }
        return names;
    }

    // Creates the entity's tables and index, and records its attributes in CustomAttr
    public void defineCustomAttributes(String entity, String ism, String[] attrs, String[][] groups, String[] indexes,
            Object unused1, Object unused2, boolean replicated) throws SQLException {
        ConfigDB db = new ConfigDB();
        HashMap tableOf = new HashMap();
        try {
            db.executeUpdate("CREATE TABLE IF NOT EXISTS " + entity + " (id VARCHAR(255) PRIMARY KEY)");
            addColumns(db, entity, ism, entity, attrs, "varchar", replicated, tableOf);
            for (int j = 0; j < groups.length; j++) {
                String table = entity + "_" + (j + 1);
                db.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (prim_key_ BIGINT PRIMARY KEY, id VARCHAR(255))");
                addColumns(db, entity, ism, table, groups[j], "group", replicated, tableOf);
            }
            for (int j = 0; j < indexes.length; j++) {
                String table = (String) tableOf.get(indexes[j]);
                if (table != null) {
                    db.executeUpdate("CREATE INDEX IF NOT EXISTS " + table + "_" + indexes[j] + "_idx ON "
                            + table + " (" + DB.elemQuote(indexes[j]) + ")");
                }
            }
        } finally {
            db.close();
        }
    }

    private void addColumns(ConfigDB db, String entity, String ism, String table, String[] attrs, String type,
            boolean replicated, HashMap tableOf) throws SQLException {
        for (int i = 0; i < attrs.length; i++) {
            db.executeUpdate("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + DB.elemQuote(attrs[i]) + " VARCHAR(4000)");
            db.executeUpdate("DELETE FROM CustomAttr WHERE ism = " + DB.quotes(ism) + " AND entity = " + DB.quotes(entity)
                    + " AND name = " + DB.quotes(attrs[i]));
            db.executeUpdate("INSERT INTO CustomAttr (ism, entity, name, type, repType) VALUES (" + DB.quotes(ism) + ", "
                    + DB.quotes(entity) + ", " + DB.quotes(attrs[i]) + ", " + DB.quotes(type) + ", " + (replicated ? 1 : 0) + ")");
            tableOf.put(attrs[i], table);
        }
    }
}
