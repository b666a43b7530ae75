/*
 * Collects per-channel userId sets from before and after gardening so RtcGardener can compare
 * them. Each addUserId creates the channel's set in both maps, so every channel from getChannels
 * has a non-null after-set; e.g. u1 added BEFORE and nothing AFTER gives {u1} versus {}, a change.
 */
package com.torrovel.javartc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class UserIdMaps {
    enum When {
        BEFORE,
        AFTER,
    }

    private final HashMap<String, HashSet<String>> _beforeChannelsMap;
    private final HashMap<String, HashSet<String>> _afterChannelsMap;

    public UserIdMaps() {
        _beforeChannelsMap = new HashMap<>();
        _afterChannelsMap = new HashMap<>();
    }

    public void addUserId(String channel, String userId, When when) {
        HashSet<String> userSet = _addSetToMap(_beforeChannelsMap, channel);
        if (when.equals(When.BEFORE)) {
            userSet.add(userId);
        }

        userSet = _addSetToMap(_afterChannelsMap, channel);
        if (when.equals(When.AFTER)) {
            userSet.add(userId);
        }
    }

    public Set<String> getChannels() {
        // Live key view of the before-map, which holds every channel ever added.
        return _beforeChannelsMap.keySet();
    }

    public HashSet<String> getBeforeUserIds(String channel) {
        return _beforeChannelsMap.get(channel);
    }

    public HashSet<String> getAfterUserIds(String channel) {
        return _afterChannelsMap.get(channel);
    }

    private HashSet<String> _addSetToMap(HashMap<String, HashSet<String>> map, String key) {
        HashSet<String> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        return set;
    }

}
