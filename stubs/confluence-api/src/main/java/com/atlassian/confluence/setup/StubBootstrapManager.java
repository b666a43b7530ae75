// Stand-in for the host's BootstrapManager service: the home folder, uploads saved to ${localHome}/temp.
package com.atlassian.confluence.setup;

import java.io.File;

public class StubBootstrapManager implements BootstrapManager {
    private final File home;

    public StubBootstrapManager(File home) {
        this.home = home;
        new File(home, "temp").mkdirs();
    }

    @Override
    public Object getProperty(String key) {
        // Other keys give null here; the host reads them from its configuration.
        if ("webwork.multipart.saveDir".equals(key) || "struts.multipart.saveDir".equals(key)) {
            return "${localHome}/temp";
        }
        return null;
    }

    @Override
    public File getLocalHome() {
        return home;
    }

    @Override
    public String getConfiguredApplicationHome() {
        return home.getPath();
    }
}
