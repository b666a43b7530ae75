// Stand-in for the host's BandanaManager service: values per context, kept in a properties file
// (key "<context>/<key>") that is written after every change. Values are stored as strings; null removes.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class StubBandanaManager implements BandanaManager {
    private final File file;
    private final Properties values = new Properties();

    public StubBandanaManager(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public synchronized Object getValue(ConfluenceBandanaContext context, String key) {
        return values.getProperty(name(context, key));
    }

    @Override
    public synchronized void setValue(ConfluenceBandanaContext context, String key, Object value) {
        if (value == null) {
            values.remove(name(context, key));
        } else {
            // This stub stores toString() of the value, so getValue gives back a String, unlike
            // Confluence's Bandana, which returns the stored object.
            values.setProperty(name(context, key), value.toString());
        }
        save();
    }

    @Override
    public synchronized void removeValue(ConfluenceBandanaContext context, String key) {
        values.remove(name(context, key));
        save();
    }

    private static String name(ConfluenceBandanaContext context, String key) {
        return context.getKey() + "/" + key;
    }

    private void save() {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
