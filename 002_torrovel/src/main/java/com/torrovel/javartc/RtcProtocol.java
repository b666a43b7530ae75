/*
 * Turns client JSON actions into subscription-store changes and presence messages. Each action and
 * the periodic garden() load the affected channels' subscriptions from the server's BasService,
 * pass them to RtcGardener, and apply the result through _updateSubscriptionsAndSendNotifications.
 * Join also extends the caller's subscription expiration, and heartbeat also rewrites the caller's
 * userId with a short user-info expiration. An instance holds only the server reference.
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

    /**
     * 20 × 60 × 1000 = 1,200,000 ms, twenty minutes from each join.
     */
    public static final int SESSION_EXPIRATION_MILLISECONDS = 20 * 60 * 1000;
    public static final int HEARTBEAT_INTERVAL_MILLISECONDS = 10 * 1000;

    private final RtcServer _server;

    public RtcProtocol(RtcServer server) {
        _server = server;
    }

    /**
     * A message without "action" makes the first equals throw NullPointerException; an unknown
     * action throws UnsupportedOperationException. Both go to the caller.
     */
    public void handleMessage(String connectionId, JSONObject message) throws Exception {
        if (message.get("action").equals("join")) {
            handleJoinAction(connectionId, message);
        } else if (message.get("action").equals("leave")) {
            handleLeaveAction(connectionId, message);
        } else if (message.get("action").equals("heartbeat")) {
            handleHeartbeatAction(connectionId, message);
        } else if (message.get("action").equals("ping")) {
            // no action needed for ping
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void garden() {
        // With no expired subscriptions the gardener gets an empty array and returns three empty
        // arrays.
        RtcSubscription[] subscriptions = _server.getBasService().getExpiredSubscriptions();
        // Garden the whole channels of the expired subscriptions, so their live subscribers get the presence change
        HashSet<String> channels = new HashSet<>();
        ArrayList<RtcSubscription> channelSubscriptions = new ArrayList<>();
        try {
            for (RtcSubscription subscription : subscriptions) {
                // HashSet.add returns false for a channel already seen, so each channel is fetched
                // once even with several expired subscriptions.
                if (channels.add(subscription.getChannel())) {
                    channelSubscriptions.addAll(Arrays.asList(_server.getBasService().getAllSubscriptionsForChannel(subscription.getChannel())));
                }
            }
        } catch (Exception e) {
            // Any exception from the lookups, checked ones included, is rethrown unchecked, and
            // nothing is gardened.
            throw new RuntimeException(e);
        }
        // Several channels may share this array; the gardener groups by channel itself. With no
        // presence change, only expiry decides deletions and clears.
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions.toArray(new RtcSubscription[0]));

        _updateSubscriptionsAndSendNotifications(
            gardeningResult.subscriptionsToClearUser,
            gardeningResult.subscriptionsToDelete,
            gardeningResult.subscriptionsToNotifyPresenceChange
        );
    }

    private void handleJoinAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");

        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions);

        // A join carries no userId, so it never adds the caller to presence by itself.
        _server.getBasService().createOrUpdateSubscriptionExpiration(connectionId, channel, Instant.now().plusMillis(SESSION_EXPIRATION_MILLISECONDS));

        _updateSubscriptionsAndSendNotifications(
            gardeningResult.subscriptionsToClearUser,
            gardeningResult.subscriptionsToDelete,
            gardeningResult.subscriptionsToNotifyPresenceChange
        );
    }

    private void handleLeaveAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");

        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);
        // A null newUserId makes the gardener clear the caller's userId if set and leave it out of
        // the notified set; the record is kept unless expired.
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions, new RtcPresenceChange(channel, connectionId));

        _updateSubscriptionsAndSendNotifications(
            gardeningResult.subscriptionsToClearUser,
            gardeningResult.subscriptionsToDelete,
            gardeningResult.subscriptionsToNotifyPresenceChange
        );
    }

    private void handleHeartbeatAction(String connectionId, JSONObject message) throws Exception {
        String channel = (String) message.get("channel");
        // When userId is absent this is null and the gardener handles the heartbeat like a leave.
        String userId = (String) message.get("userId");

        // We can store up to heartbeat x 2
        final int USER_INFO_DURATION = 2 * HEARTBEAT_INTERVAL_MILLISECONDS;

        RtcSubscription[] channelSubscriptions = _server.getBasService().getAllSubscriptionsForChannel(channel);
        // The gardener puts this userId in the channel's after-set and marks the caller for
        // notification, so a new or changed userId notifies the channel.
        RtcGardeningResult gardeningResult = RtcGardener.gardenSetOfConnections(channelSubscriptions, new RtcPresenceChange(channel, connectionId, userId));

        ArrayList<RtcSubscription> subscriptionsToUpdate = new ArrayList<>(Arrays.asList(gardeningResult.subscriptionsToClearUser));
        // Written on every heartbeat, so userInfoExpiration moves 20 seconds ahead as an ISO-8601
        // string that Instant.parse reads back.
        subscriptionsToUpdate.add(new InternalRtcSubscription(connectionId, channel, userId, Instant.now().plusMillis(USER_INFO_DURATION).toString()));

        _updateSubscriptionsAndSendNotifications(
            subscriptionsToUpdate.toArray(new RtcSubscription[0]),
            gardeningResult.subscriptionsToDelete,
            gardeningResult.subscriptionsToNotifyPresenceChange
        );
    }

    /**
     * Applies a result in order: user-info writes, deletions, unmapping each deleted connection
     * from the server, then one presence message per listed subscription. Deleted connections are
     * unmapped, not closed, so later sends to them go to Redis when a client is configured.
     */
    private void _updateSubscriptionsAndSendNotifications(RtcSubscription[] subscriptionsToUpdate, RtcSubscription[] subscriptionsToDelete, RtcSubscription[] subscriptionsToNotifyPresenceChange) {
        _server.getBasService().updateSubscriptionUserInfo(subscriptionsToUpdate);

        _server.getBasService().deleteSubscriptions(subscriptionsToDelete);

        for (RtcSubscription _subscription : subscriptionsToDelete) {
            _server.removeConnection(_subscription.getConnectionId());
        }
        for (RtcSubscription subscription : subscriptionsToNotifyPresenceChange) {
            // The payload holds just the channel and type, e.g.
            // {"channel":"c1","type":"presence"}; no userIds are sent.
            HashMap<String, String> _payload = new HashMap<>();
            _payload.put("channel", subscription.getChannel());
            _payload.put("type", "presence");
            _server.sendMessage(subscription.getConnectionId(), new JSONObject(_payload).toString());
        }
    }

    /**
     * Only the connection id, channel, userId and userInfoExpiration getters work; every other
     * member throws, so passing it to RtcGardener would fail at getExpiration.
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

        @Override
        public int getID() { throw new UnsupportedOperationException(); }

        @Override
        public void init() { throw new UnsupportedOperationException(); }

        @Override
        public void save() { throw new UnsupportedOperationException(); }

        @Override
        public EntityManager getEntityManager() { throw new UnsupportedOperationException(); }

        @Override
        public <X extends RawEntity<Integer>> Class<X> getEntityType() { throw new UnsupportedOperationException(); }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) { throw new UnsupportedOperationException(); }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) { throw new UnsupportedOperationException(); }

    }
}
