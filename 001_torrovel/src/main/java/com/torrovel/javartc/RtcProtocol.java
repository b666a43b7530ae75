/*
 * Handles the presence protocol for channel subscriptions. handleMessage dispatches each client
 * message by its "action" to a join, leave or heartbeat handler. Each handler loads the channel's
 * subscriptions from BasService, passes them to RtcGardener, and hands the result to
 * _updateSubscriptionsAndSendNotifications. That method stores user info, deletes subscriptions,
 * forgets their connections and sends presence notices. A join must come before heartbeats,
 * because only a join stores the connection's user id, and a heartbeat without one does nothing.
 * garden() runs the same pipeline for channels that hold expired subscriptions.
 */
package com.torrovel.javartc;

import java.beans.PropertyChangeListener;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

import org.json.simple.JSONObject;

public class RtcProtocol {

    public static final int SESSION_EXPIRATION_MILLISECONDS = 1200000; // 20 minutes
    /**
     * A heartbeat stores a user-info expiration of twice this interval ahead, that is 20000 ms.
     */
    public static final int HEARTBEAT_INTERVAL_MILLISECONDS = 10000;
    private final RtcServer _server;

    /**
     * Lightweight in-memory subscription that carries only the connection id, channel, user id and
     * user-info expiration for a heartbeat update. Every setter, getExpiration and every entity
     * method throws UnsupportedOperationException, so code that receives it may use only those
     * four getters.
     */
    private class InternalRtcSubscription implements RtcSubscription {
        private final String _connectionId;
        private final String _channel;
        private final String _userId;
        private final String _userInfoExpiration;

        public InternalRtcSubscription(String connectionId, String channel, String userId, String userInfoExpiration) {
            _connectionId = connectionId;
            _channel = channel;
            _userId = userId;
            _userInfoExpiration = userInfoExpiration;
        }

        @Override
        public String getConnectionId() {
            return _connectionId;
        }

        @Override
        public void setConnectionId(String connectionId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getChannel() {
            return _channel;
        }

        @Override
        public void setChannel(String channel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getExpiration() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setExpiration(String expiration) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getUserId() {
            return _userId;
        }

        @Override
        public void setUserId(String userId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getUserInfoExpiration() {
            return _userInfoExpiration;
        }

        @Override
        public void setUserInfoExpiration(String userInfoExpiration) {
            throw new UnsupportedOperationException();
        }

        public int getID() {
            throw new UnsupportedOperationException();
        }

        public void init() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void save() {
            throw new UnsupportedOperationException();
        }

        public EntityManager getEntityManager() {
            throw new UnsupportedOperationException();
        }

        public <X extends RawEntity<Integer>> Class<X> getEntityType() {
            throw new UnsupportedOperationException();
        }

        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
            throw new UnsupportedOperationException();
        }

        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
            throw new UnsupportedOperationException();
        }
    };

    public RtcProtocol(RtcServer server) {
        _server = server;
    }

    public void handleMessage(String connectionId, JSONObject message) throws Exception {
        // A message without "action" throws NullPointerException here, and an unrecognised action
        // throws UnsupportedOperationException below.
        if(message.get("action").equals("join")) {
            handleJoinAction(connectionId, message);
        } else if(message.get("action").equals("leave")) {
            handleLeaveAction(connectionId, message);
        } else if(message.get("action").equals("heartbeat")) {
            handleHeartbeatAction(connectionId, message);
        } else if (message.get("action").equals("ping")) {
            // NOOP - nothing to do for ping
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs the gardener over the channels that hold a subscription BasService reports as expired,
     * so the live subscribers there get the presence change.
     */
    public void garden() {
        // Checked exceptions from the channel lookups are rethrown below as RuntimeException.
        RtcSubscription[] subscriptions = _server.getBasService().getExpiredSubscriptions();
        HashSet<String> channels = new HashSet<String>();
        ArrayList<RtcSubscription> channelSubscriptions = new ArrayList<RtcSubscription>();
        try {
            for(RtcSubscription subscription: subscriptions) {
                // HashSet.add returns false for a channel already seen, so each channel is loaded
                // once. For example, expired subscriptions in channels A, A and B lead to two
                // lookups.
                if(channels.add(subscription.getChannel())) {
                    channelSubscriptions.addAll(Arrays.asList(_server.getBasService().getAllSubscriptionsForChannel(subscription.getChannel())));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // No presence change is passed, so the gardener works from the loaded subscriptions alone.
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions.toArray(new RtcSubscription[0]));
        _updateSubscriptionsAndSendNotifications(
                gardeningResult.subscriptionsToClearUser,
                gardeningResult.subscriptionsToDelete,
                gardeningResult.subscriptionsToNotifyPresenceChange);
    }

    private void handleJoinAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");
        String authToken = (String) message.get("auth_token");

        // Validate auth token and get user ID
        String userId = _server.validateAndConsumeAuthToken(authToken);
        if (userId == null) {
            // Invalid auth token - send error and close connection
            HashMap<String, String> errorPayload = new HashMap<String, String>();
            // The client gets {"error":"invalid_auth_token"} before its connection is closed.
            errorPayload.put("error", "invalid_auth_token");
            _server.sendMessage(connectionId, new JSONObject(errorPayload).toString());
            _server.closeConnection(connectionId);
            return;
        }

        // Store user ID for this connection
        _server.setConnectionUserId(connectionId, userId);

        // This snapshot is taken before the joiner's expiration is written below, so the gardening
        // works on the channel as it stood before this join.
        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);

        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions);

        // Store subscription expiration
        _server.getBasService().createOrUpdateSubscriptionExpiration(
                connectionId, channel, Instant.now().plusMillis(SESSION_EXPIRATION_MILLISECONDS));

        _updateSubscriptionsAndSendNotifications(
                gardeningResult.subscriptionsToClearUser,
                gardeningResult.subscriptionsToDelete,
                gardeningResult.subscriptionsToNotifyPresenceChange);
    }

    private void handleLeaveAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");

        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);
        // The presence change carries the channel and connection id but no user id, which marks
        // the connection leaving the channel.
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions, new RtcPresenceChange(channel, connectionId));

        _updateSubscriptionsAndSendNotifications(
                gardeningResult.subscriptionsToClearUser,
                gardeningResult.subscriptionsToDelete,
                gardeningResult.subscriptionsToNotifyPresenceChange);
    }

    private void handleHeartbeatAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");

        // Get user ID from connection context
        String userId = _server.getConnectionUserId(connectionId);
        // Without a user id the connection never joined or has been removed, so the heartbeat is
        // ignored and nothing is gardened or refreshed.
        if (userId == null) {
            // No user ID for this connection - skip heartbeat
            return;
        }

        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions, new RtcPresenceChange(channel, connectionId, userId));

        ArrayList<RtcSubscription> subscriptionsToUpdate = new ArrayList<RtcSubscription>(Arrays.asList(gardeningResult.subscriptionsToClearUser));
        // The sender's own subscription is added after the gardener's clear-user list. Its
        // user-info expiration is an ISO-8601 string from Instant.toString, 20 s ahead.
        subscriptionsToUpdate.add(new InternalRtcSubscription(connectionId, channel, userId, Instant.now().plusMillis(HEARTBEAT_INTERVAL_MILLISECONDS * 2).toString()));

        _updateSubscriptionsAndSendNotifications(
                subscriptionsToUpdate.toArray(new RtcSubscription[0]),
                gardeningResult.subscriptionsToDelete,
                gardeningResult.subscriptionsToNotifyPresenceChange);
    }

    private void _updateSubscriptionsAndSendNotifications(RtcSubscription[] subscriptionsToUpdate, RtcSubscription[] subscriptionsToDelete, RtcSubscription[] subscriptionsToNotifyPresenceChange) {
        // Updates are stored first, then deletions, then local connection tracking is dropped, and
        // notifications go last.
        _server.getBasService().updateSubscriptionUserInfo(subscriptionsToUpdate);
        _server.getBasService().deleteSubscriptions(subscriptionsToDelete);

        for(RtcSubscription _subscription: subscriptionsToDelete) {
            // removeConnection only forgets the id and user id; it does not close the channel. A
            // notification aimed at a deleted connection therefore finds no local id and goes to
            // Redis or is dropped.
            _server.removeConnection(_subscription.getConnectionId());
        }

        for(RtcSubscription subscription: subscriptionsToNotifyPresenceChange) {
            // The notice holds only the channel and the "presence" type, with no member list.
            HashMap<String, String> _payload = new HashMap<String, String>();
            _payload.put("channel", subscription.getChannel());
            _payload.put("type", "presence");

            _server.sendMessage(subscription.getConnectionId(), new JSONObject(_payload).toString());
        }
    }
}
