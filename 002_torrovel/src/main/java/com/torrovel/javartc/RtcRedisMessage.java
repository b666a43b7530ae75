/*
 * Message relayed between nodes over the Redis topic: sender node id, target connection id and
 * text payload. The no-arg constructor leaves all three fields null.
 */
package com.torrovel.javartc;

import java.io.Serializable;

public class RtcRedisMessage implements Serializable {
    private Long _nodeId;
    private String _connectionId;
    private String _payload;

    public RtcRedisMessage() {

    }

    public RtcRedisMessage(Long nodeId, String connectionId, String payload) {
         _nodeId = nodeId;
         _connectionId = connectionId;
         _payload = payload;
    }

    public Long getNodeId() {
        return _nodeId;
    }

    public String getConnectionId() {
        return _connectionId;
    }

    public String getPayload() {
        return _payload;
    }
}
