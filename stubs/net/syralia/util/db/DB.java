// Stand-in for the platform's class of the same name: SQL quoting.
package net.syralia.util.db;

public class DB {

    // Quoted identifier
    public static String elemQuote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // SQL string literal, NULL for null
    public static String quotes(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
