/*
 * Registers each connection once its WebSocket handshake completes and hands each text frame,
 * parsed as a JSON object, to a new RtcProtocol. Being @Sharable, one instance serves every
 * channel and keeps no per-channel state.
 */
package com.torrovel.javartc;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
class TorrovelTextWebSocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    private static final Logger _logger = LoggerFactory.getLogger(TorrovelTextWebSocketFrameHandler.class);
    private final RtcServer _server;

    public TorrovelTextWebSocketFrameHandler(RtcServer server) {
        _server = server;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            _server.addConnection(ctx.channel());
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
        if (frame == null) {
            _logger.error("Received an empty frame!");
            return;
        }

        String request = frame.text();
        JSONParser parser= new JSONParser();
        // Malformed text makes parse throw, and a non-object value such as an array fails this
        // cast; both happen before the try, so they reach Netty's pipeline, not the log below.
        JSONObject message = (JSONObject) parser.parse(request);
        String connectionId = ctx.channel().id().asLongText();

        try {
            // Errors here are only logged; the connection stays open.
            new RtcProtocol(_server).handleMessage(connectionId, message);
        } catch (Exception e) {
            _logger.error("RTCServer unexpected error: " + e.getMessage() + " trying to handle message " + message.toJSONString());
        }
    }
}
