// Stand-in for the host's ContainerManager: a static registry of host components by name.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {
    private static final Map<Object, Object> COMPONENTS = new ConcurrentHashMap<>();
    private static final ContainerManager INSTANCE = new ContainerManager();
    private final ContainerContext context = new ContainerContext();

    public static void registerComponent(String key, Object component) {
        COMPONENTS.put(key, component);
    }

    /**
     * Only names given to registerComponent resolve; the host searches every bean in its
     * container.
     */
    public static Object getComponent(String key) {
        return COMPONENTS.get(key);
    }

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public ContainerContext getContainerContext() {
        return context;
    }

    public static class ContainerContext {
        public Object getComponent(Object key) {
            return COMPONENTS.get(key);
        }
    }
}
