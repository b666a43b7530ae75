/*
 * Builds the Netty pipeline for each accepted socket, so every connection gets its own handler
 * instances. Only the RtcServer passed in is shared between them, and the WebSocket path is read
 * from its configuration for each new channel.
 */
package com.torrovel.javartc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * HTTP codec, then the WebSocket handshake on the configured path, then the text frame handler.
 */
public class RtcChannelInitializer extends ChannelInitializer<SocketChannel> {
    private final RtcServer _server;

    public RtcChannelInitializer(RtcServer server) {
        _server = server;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new HttpServerCodec());
        // Joins a request's parts into one message of at most 65536 bytes, because the WebSocket
        // handshake handler needs a complete request.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new WebSocketServerProtocolHandler(_server.getConfiguration().getPath()));
        pipeline.addLast(new TorrovelTextWebSocketFrameHandler(_server));
    }
}
