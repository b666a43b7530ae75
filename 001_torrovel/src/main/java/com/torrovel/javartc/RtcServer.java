/*
 * Runs the Netty server that carries the real-time connections and holds the state the protocol
 * shares. That state is the map from connection id to ChannelId, the group of open channels, the
 * one-time auth tokens and each connection's user id. start() must run before anything else,
 * because it binds the port and, when Redis is configured, subscribes to the node-to-node topic.
 * sendMessage writes to a local channel when it can, and otherwise publishes to Redis so the node
 * holding the connection delivers it. stop() closes everything and unsubscribes.
 */
package com.torrovel.javartc;

import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty WebSocket server. When a Redis client is configured, nodes share the "TorrovelRtc" topic
 * to reach connections held by other nodes.
 */
public class RtcServer {
    private static final Logger _logger = LoggerFactory.getLogger(RtcServer.class);

    /**
     * A random number in [0, 1000000) that tags this node's Redis messages, so the node can ignore
     * its own publications.
     */
    private final Long _nodeId;
    /**
     * Keyed by ChannelId.asLongText; the ChannelId value is used to find the live Channel in
     * _allConnections.
     */
    private final ConcurrentHashMap<String, ChannelId> _connectionIds = new ConcurrentHashMap<String, ChannelId>();
    /**
     * A DefaultChannelGroup drops channels once they close, so a lookup in it can miss while
     * _connectionIds still holds the id.
     */
    private final ChannelGroup _allConnections = new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
    /**
     * Tokens expire five minutes after being written, the same span as RTC_AUTH_TOKEN_TTL in
     * Redis.
     */
    private final Cache<String, String> _rtcAuthTokens = CacheBuilder.newBuilder()
    .expireAfterWrite(5, TimeUnit.MINUTES)
    .build();
    private final ConcurrentHashMap<String, String> _connectionUserIds = new ConcurrentHashMap<String, String>();
    private final BasService _basService;
    private final RtcServerConfiguration _configuration;
    private final EventLoopGroup _bossGroup = new NioEventLoopGroup();
    private final EventLoopGroup _workerGroup = new NioEventLoopGroup();

    /**
     * The listener id from RTopic.addListener. It stays null unless the Redis listener was
     * registered, and stop() checks it before unsubscribing.
     */
    private Integer _regId;

    private static final String RTC_AUTH_TOKEN_PREFIX = "TorrovelRtcAuth:";

    public RtcServer(BasService basService, RtcServerConfiguration configuration) {
        _nodeId = (long)(Math.random()*1000000);

        _basService = basService;
        _configuration = configuration;
    }

    public void start() {
        InetSocketAddress addr = new InetSocketAddress(_configuration.getPort());
        // Without a hostname the server binds the port on all local addresses.
        if(_configuration.getHostname() != null) {
            addr = new InetSocketAddress(_configuration.getHostname(), _configuration.getPort());
        }

        new ServerBootstrap()
        .group(_bossGroup, _workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new RtcChannelInitializer(this))
        .childOption(ChannelOption.TCP_NODELAY, true)
        .childOption(ChannelOption.SO_KEEPALIVE, true)
        .childOption(ChannelOption.SO_LINGER, -1)
        .option(ChannelOption.SO_REUSEADDR, true)
        .option(ChannelOption.SO_BACKLOG, 1024)
        .bind(addr)
        .addListener(new FutureListener<Void>() {
            @Override
            public void operationComplete(Future<Void> future) throws Exception {
                // The listener runs when the bind completes. On failure, syncUninterruptibly then
                // rethrows the cause, so start() throws after the error is logged.
                if(future.isSuccess()) {
                    RedissonClient redisClient = _configuration.getRedisClient();

                    if(redisClient != null) {
                        RTopic topic = redisClient.getTopic("TorrovelRtc");
                        _regId = topic.addListener(RtcRedisMessage.class, new MessageListener<RtcRedisMessage>() {
                            @Override
                            public void onMessage(CharSequence channel, RtcRedisMessage msg) {
                                // If the message was published by this node, or its connection is not held here,
                                // then we don't need to handle it (publishing it again would bounce it between nodes)
                                if(msg.getNodeId().equals(_nodeId) || !_connectionIds.containsKey(msg.getConnectionId())) return;

                                // The id is known locally at this point, so sendMessage writes to
                                // the channel directly instead of publishing again.
                                sendMessage(msg.getConnectionId(), msg.getPayload());
                            }
                        });
                    }

                    _logger.info("RTC server started at port: {}", _configuration.getPort());
                } else {
                    _logger.error("RTC server start failed at port: {}!", _configuration.getPort());
                }
            }
        })
        .syncUninterruptibly();
    }

    public void stop() {
        // Connections and maps are cleared before the event loops shut down. A Redis message
        // arriving before the listener is removed then finds no local id and is skipped.
        _allConnections.close();
        _connectionIds.clear();
        _rtcAuthTokens.invalidateAll();
        _connectionUserIds.clear();
        // Each shutdown blocks until its event loop group has terminated.
        _bossGroup.shutdownGracefully().syncUninterruptibly();
        _workerGroup.shutdownGracefully().syncUninterruptibly();

        RedissonClient redisClient = _configuration.getRedisClient();

        if(redisClient != null && _regId != null) {
            RTopic topic = redisClient.getTopic("TorrovelRtc");
            topic.removeListener(_regId);
        }

        _logger.info("RTC server stopped");
    }

    public BasService getBasService() {
        return _basService;
    }

    public RtcServerConfiguration getConfiguration() {
        return _configuration;
    }

    public void addConnection(Channel connection) {
        // Registration in both structures is needed before sendMessage can reach this channel
        // locally.
        _allConnections.add(connection);
        _connectionIds.put(connection.id().asLongText(), connection.id());
    }

    public void removeConnection(String connectionId) {
        // Only forgets the connection; the channel stays open. Use closeConnection to close it.
        _connectionIds.remove(connectionId);
        _connectionUserIds.remove(connectionId);
    }

    public void closeConnection(String connectionId) {
        ChannelId channelId = _connectionIds.get(connectionId);
        if (channelId != null) {
            Channel channel = _allConnections.find(channelId);
            if (channel != null) {
                channel.close();
            }
        }
        // Cleanup runs even when the id or channel is unknown, so the call can be repeated.
        removeConnection(connectionId);
    }

    private static final Duration RTC_AUTH_TOKEN_TTL = Duration.ofMinutes(5);

    /**
     * Tokens go into the local cache and, with Redis, into a Redis bucket with the same
     * five-minute TTL, so a join may be accepted by any node.
     */
    public void registerAuthToken(String token, String userId) {
        // Store locally
        _rtcAuthTokens.put(token, userId);

        // If Redis is configured, also store it in Redis
        RedissonClient redisClient = _configuration.getRedisClient();
        if (redisClient != null) {
            RBucket<String> bucket = redisClient.getBucket(RTC_AUTH_TOKEN_PREFIX + token);
            bucket.set(userId, RTC_AUTH_TOKEN_TTL);
        }
    }

    /**
     * Validates and consumes an auth token (one-time use).
     * Returns the userId if the token is valid, null otherwise.
     */
    public String validateAndConsumeAuthToken(String token) {
        if (token == null) {
            return null;
        }

        RedissonClient redisClient = _configuration.getRedisClient();
        // With Redis, only the Redis value decides the result; the local cache entry is just
        // discarded.
        if (redisClient != null) {
            // Redis mode: use distributed store
            RBucket<String> bucket = redisClient.getBucket(RTC_AUTH_TOKEN_PREFIX + token);

            // Atomically get and delete - this ensures one-time use
            String userId = bucket.getAndDelete();

            // Also remove from local cache
            _rtcAuthTokens.invalidate(token);

            return userId;
        } else {
            // Non-Redis mode: use local cache only
            String userId = _rtcAuthTokens.getIfPresent(token);
            _rtcAuthTokens.invalidate(token);
            return userId;
        }
    }

    public void setConnectionUserId(String connectionId, String userId) {
        _connectionUserIds.put(connectionId, userId);
    }

    public String getConnectionUserId(String connectionId) {
        return _connectionUserIds.get(connectionId);
    }

    public void sendMessage(String connectionId, String payload) {
        ChannelId channelId = _connectionIds.get(connectionId);
        // An unknown id is routed through Redis. Without Redis the message is dropped.
        if(channelId == null) {
            RedissonClient redisClient = _configuration.getRedisClient();

            if(redisClient != null) {
                // Not a local connection: publish so another node can deliver it
                RTopic topic = redisClient.getTopic("TorrovelRtc");
                topic.publish(new RtcRedisMessage(_nodeId, connectionId, payload));
            }
        } else {
            Channel connection = _allConnections.find(channelId);
            if(connection == null) {
                // The channel has closed and left the group, so its id and user id are forgotten
                // and the message is dropped.
                removeConnection(connectionId);
            } else {
                connection.writeAndFlush(new TextWebSocketFrame(payload));
            }
        }
    }
}
