// Stand-in for the host's BootstrapManager.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    Object getProperty(String key);

    File getLocalHome();

    String getConfiguredApplicationHome();
}
