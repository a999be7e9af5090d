package com.zenlelor.util.LocalizedString;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The texts of the NuSDK screens, read from the string table shipped with the app
 * (strings.properties beside this class).
 */
public class LocalizedStringManager {
    private static Properties strings = null;

    /**
     * @return the text for the key, or the key itself when the table has none (texts that
     *         servers send arrive as they are shown)
     */
    public static synchronized String getLocalizedString(String key) {
        if (strings == null) {
            strings = new Properties();
            try {
                InputStream in = LocalizedStringManager.class.getResourceAsStream("strings.properties");
                try {
                    strings.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strings.getProperty(key, key);
    }
}
