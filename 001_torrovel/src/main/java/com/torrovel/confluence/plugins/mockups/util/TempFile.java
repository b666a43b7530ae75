package com.torrovel.confluence.plugins.mockups.util;

import java.io.File;
import java.io.IOException;

/**
 * A file created in the JVM's temporary directory (java.io.tmpdir), deleted by close().
 */
public class TempFile {
    private final File _file;

    public TempFile(String prefix, String suffix) throws IOException {
        _file = File.createTempFile(prefix, suffix);
    }

    public File getFile() {
        return _file;
    }

    public void close() {
        _file.delete();
    }
}
