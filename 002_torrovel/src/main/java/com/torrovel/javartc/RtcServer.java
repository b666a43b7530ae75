/*
 * Runs one node's WebSocket server and routes outgoing messages. addConnection records each
 * handshaken channel in a ChannelGroup and in a map keyed by the channel id's long text, the
 * connection id used throughout. sendMessage writes to a local channel when the map has it,
 * otherwise publishes to a Redis topic so the node holding it delivers it. start() binds and, on
 * success, listens on that topic; stop() closes channels, shuts the event loops and drops the
 * listener.
 */
package com.torrovel.javartc;

import com.torrovel.confluence.plugins.mockups.ao.BasService;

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
import java.util.concurrent.ConcurrentHashMap;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcServer {
    private static final Logger _logger = LoggerFactory.getLogger(RtcServer.class);
    /**
     * Random whole number from 0 to 999,999 stamped on this node's Redis messages so its own
     * listener skips them.
     */
    private final Long _nodeId;

    /**
     * A key here is what marks a connection as local for sendMessage and the Redis listener.
     */
    private final ConcurrentHashMap<String, ChannelId> _connectionIds = new ConcurrentHashMap<>();

    /**
     * Netty removes closed channels from a ChannelGroup itself, so find can return null for an id
     * still in _connectionIds.
     */
    private final ChannelGroup _allConnections = new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);

    private final BasService _basService;
    private final RtcServerConfiguration _configuration;

    private final EventLoopGroup _bossGroup = new NioEventLoopGroup();
    private final EventLoopGroup _workerGroup = new NioEventLoopGroup();

    /**
     * Set only when the bind succeeds and a Redis client exists; stop() passes it to
     * removeListener.
     */
    private Integer _regId;


    public RtcServer(BasService basService, RtcServerConfiguration configuration) {
        _nodeId = (long) (Math.random() * 1000000);
        _basService = basService;
        _configuration = configuration;
    }

    /**
     * syncUninterruptibly makes start() wait for the bind, and the Redis listener is registered
     * only when it succeeds.
     */
    public void start() {
        InetSocketAddress addr = new InetSocketAddress(_configuration.getPort());
        if (_configuration.getHostname() != null) {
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
                        if (future.isSuccess()) {
                            RedissonClient redisClient = _configuration.getRedisClient();
                            if (redisClient != null) {
                                // All nodes share this topic name, so every message published
                                // reaches every listening node.
                                RTopic topic = redisClient.getTopic("TorrovelRtc");
                                _regId = topic.addListener(RtcRedisMessage.class, new MessageListener<RtcRedisMessage>() {
                                    @Override
                                    public void onMessage(CharSequence topicName, RtcRedisMessage message) {
                                        // Published by this node, or for a connection not held here: publishing it again would bounce it between nodes
                                        if (message.getNodeId().equals(_nodeId) || !_connectionIds.containsKey(message.getConnectionId())) { return; }
                                        RtcServer.this.sendMessage(message.getConnectionId(), message.getPayload());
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
        _allConnections.close();
        _connectionIds.clear();

        _bossGroup.shutdownGracefully().syncUninterruptibly();
        _workerGroup.shutdownGracefully().syncUninterruptibly();

        RedissonClient redisClient = _configuration.getRedisClient();
        if (redisClient != null) {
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
        _allConnections.add(connection);
        // Same string the frame handler uses as connectionId, so sendMessage can map it back to
        // the channel.
        _connectionIds.put(connection.id().asLongText(), connection.id());
    }

    /**
     * Only unmaps the id; the Netty channel stays open and in the group.
     */
    public void removeConnection(String connectionId) {
        _connectionIds.remove(connectionId);
    }

    /**
     * Three outcomes: id not mapped here, so the payload goes to Redis or is dropped without a
     * client; mapped but closed, so the stale entry is removed and nothing is sent; otherwise a
     * text frame is written and flushed.
     */
    public void sendMessage(String connectionId, String payload) {
        ChannelId channelId = _connectionIds.get(connectionId);
        if (channelId == null) {
            RedissonClient redisClient = _configuration.getRedisClient();
            if (redisClient != null) {
                RTopic topic = redisClient.getTopic("TorrovelRtc");
                topic.publish(new RtcRedisMessage(_nodeId, connectionId, payload));
            }

            return;
        }
        Channel connection = _allConnections.find(channelId);
        if (connection == null) {
            // Remove it so it's not found next time
            removeConnection(connectionId);
        } else {
            connection.writeAndFlush(new TextWebSocketFrame(payload));
        }
    }
}
