/*
 * Stand-in for com.lorrivia.xgen.core.drm.licensing.AssetsHelper of the vendor's licence library,
 * which no registry serves. Reads a key from the properties file assets/licensing.properties: null
 * when the key is missing, IOException when the file cannot be read.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AssetsHelper {
    private static final String FILE = "licensing.properties";

    private AssetsHelper() {
    }

    public static String get(Context context, String key) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(FILE)) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }
}
