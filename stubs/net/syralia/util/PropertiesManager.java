// Stand-in for the platform's class of the same name: the server's settings. Each loaded
// entry is also set as a system property.
package net.syralia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PropertiesManager {

    private static PropertiesManager instance = new PropertiesManager();
    private Properties properties = new Properties();

    public static PropertiesManager getInstance() {
        return instance;
    }

    public void loadProperties(String file) throws IOException {
        Properties loaded = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            loaded.load(in);
        } finally {
            in.close();
        }
        for (Iterator it = loaded.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            setProperty((String) e.getKey(), (String) e.getValue());
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public int getNumericProperty(String key, int def) {
        String value = getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBooleanProperty(String key) {
        return "true".equalsIgnoreCase(getProperty(key));
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        System.setProperty(key, value);
    }
}
