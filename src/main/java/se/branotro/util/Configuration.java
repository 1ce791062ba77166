package se.branotro.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings loaded from a properties file, whose keys start with a prefix such as "global".
 */
public class Configuration {
    private final Properties properties = new Properties();

    /**
     * A missing file throws FileNotFoundException, an IOException, from the constructor.
     */
    public Configuration(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * @return every "fromPrefix.x" as "x", then every "toPrefix.x" as "x", the latter overriding
     */
    public Properties rebase(String fromPrefix, String toPrefix) {
        Properties rebased = new Properties();
        // The "." keeps prefix "a" from matching "ab.x". The from-prefix goes first, so
        // "global.stm.timeout=1" and "a.stm.timeout=2" give "stm.timeout=2".
        for (String prefix : new String[] {fromPrefix + ".", toPrefix + "."}) {
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    rebased.setProperty(key.substring(prefix.length()), properties.getProperty(key));
                }
            }
        }
        return rebased;
    }
}
