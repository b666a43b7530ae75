/*
 * Wraps one temporary file. Each constructor call looks up the bootstrap manager from the
 * container, reads the upload directory from its properties and creates a uniquely named file
 * there. The caller reaches the file through getFile() and ends its life with close().
 */
package com.torrovel.confluence.plugins.mockups.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.io.IOException;

/**
 * A file created in the host's multipart save directory, the one BasServiceImpl.canCreateTempFile
 * checks (java.io.tmpdir when the host names none), deleted by close().
 */
public class TempFile {
    private final File _file;

    public TempFile(String prefix, String suffix) throws IOException {
        _file = File.createTempFile(prefix, suffix, directory());
    }

    private static File directory() {
        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        String dir = bootstrapManager == null ? null : (String) bootstrapManager.getProperty("webwork.multipart.saveDir");
        // The webwork property wins. The struts property is read only when the webwork one is
        // absent, and both are skipped when no bootstrap manager is registered.
        if (bootstrapManager != null && dir == null) {
            dir = (String) bootstrapManager.getProperty("struts.multipart.saveDir");
        }
        // Placeholders in the configured path are expanded, so "${localHome}/temp" becomes the
        // local home path followed by "/temp". A null directory makes File.createTempFile fall
        // back to java.io.tmpdir.
        return dir == null ? null : new File(dir.replace("${localHome}", bootstrapManager.getLocalHome().getPath())
                .replace("${confluenceHome}", bootstrapManager.getConfiguredApplicationHome()));
    }

    public File getFile() {
        return _file;
    }

    public void close() {
        _file.delete();
    }
}
