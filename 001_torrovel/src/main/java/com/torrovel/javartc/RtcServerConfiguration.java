package com.torrovel.javartc;

import org.redisson.api.RedissonClient;

/**
 * Settings of the RTC server: the address and port it binds to, the WebSocket path, and the Redis
 * client shared between nodes (null without Redis).
 */
public class RtcServerConfiguration {
    private String _hostname;
    private int _port;
    private String _path;
    private RedissonClient _redisClient;

    public String getHostname() {
        return _hostname;
    }

    public void setHostname(String hostname) {
        _hostname = hostname;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }

    public RedissonClient getRedisClient() {
        return _redisClient;
    }

    public void setRedisClient(RedissonClient redisClient) {
        _redisClient = redisClient;
    }
}
