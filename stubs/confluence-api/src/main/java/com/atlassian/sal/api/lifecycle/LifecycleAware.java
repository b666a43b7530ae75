// Stand-in for the host's LifecycleAware: the host calls onStart once the plug-in is up and onStop at shutdown.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
