package com.torrovel.javartc;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

final class RtcGardener {

    private RtcGardener() {
        throw new UnsupportedOperationException();
    }

    public static RtcGardeningResult gardenSetOfConnections(RtcSubscription[] subscriptions) {
        return _gardenSetOfConnections(subscriptions, null);
    }

    public static RtcGardeningResult gardenSetOfConnections(RtcSubscription[] subscriptions, RtcPresenceChange presenceChange) {
        return _gardenSetOfConnections(subscriptions, presenceChange);
    }

    private static RtcGardeningResult _gardenSetOfConnections(RtcSubscription[] subscriptions, RtcPresenceChange presenceChange) {
        // Find the set of subscriptions with a userId, before any changes are made.
        HashSet<String> subscriptionsWithPresence = new HashSet<>();
        UserIdMaps userMaps = new UserIdMaps();

        for (RtcSubscription subscription : subscriptions) {
            if (subscription.getUserId() != null) {
                userMaps.addUserId(subscription.getChannel(), subscription.getUserId(), UserIdMaps.When.BEFORE);
                subscriptionsWithPresence.add(subscription.getChannel() + ":" + subscription.getConnectionId());
            }
        }

        // Delete any expired subscriptions,
        // And clear the userId of subscriptions that are leaving
        // Or that have an expired userInfoExpiration
        ArrayList<RtcSubscription> subscriptionsToDelete = new ArrayList<>();
        ArrayList<RtcSubscription> subscriptionsToClearUser = new ArrayList<>();

        for (RtcSubscription subscription : subscriptions) {
            if (_isSubscriptionExpired(subscription) ) {
                subscriptionsToDelete.add(subscription);
                if (subscription.getUserId() != null) {
                    // New maps already have expired ones removed. Just remove it from this one.
                    subscriptionsWithPresence.remove(subscription.getChannel() + ":" + subscription.getConnectionId());
                }

                continue;
            }

            // Don't add the user to channel presence, if they just left.
            if (presenceChange != null && subscription.getChannel().equals(presenceChange.channel) && subscription.getConnectionId().equals(presenceChange.connectionId)) {
                // This is an update to this subscription.
                if (presenceChange.newUserId != null) {
                    // Heartbeat carrying a userId
                    userMaps.addUserId(subscription.getChannel(), presenceChange.newUserId, UserIdMaps.When.AFTER);
                    subscriptionsWithPresence.add(subscription.getChannel() + ":" + subscription.getConnectionId());
                } else if (subscription.getUserId() != null) {
                    // Leaving, and the userId has to be cleared.
                    subscription.setUserId(null);
                    subscriptionsToClearUser.add(subscription);
                    subscriptionsWithPresence.remove(subscription.getChannel() + ":" + subscription.getConnectionId());
                }

                continue;
            }

            if (subscription.getUserId() != null) {
                if (_isSubscriptionUserInfoExpired(subscription)) {
                    // Remove expired user info.
                    subscription.setUserId(null);
                    subscriptionsToClearUser.add(subscription);
                    subscriptionsWithPresence.remove(subscription.getChannel() + ":" + subscription.getConnectionId());
                } else {
                    // Have a userId, and it's not expired.
                    userMaps.addUserId(subscription.getChannel(), subscription.getUserId(), UserIdMaps.When.AFTER);
                }
            }
        }

        // Group subscriptions by channel, so we send each update once for each channel
        // But only if the set of userIds in that channel actually changed.
        HashMap<String, ArrayList<RtcSubscription>> subscriptionsGroupedByChannel = new HashMap<>();
        for (RtcSubscription subscription : subscriptions) {
            ArrayList<RtcSubscription> subscriptionsForChannel = subscriptionsGroupedByChannel.get(subscription.getChannel());
            if (subscriptionsForChannel == null) {
                subscriptionsForChannel = new ArrayList<>();
                subscriptionsGroupedByChannel.put(subscription.getChannel(), subscriptionsForChannel);
            }

            subscriptionsForChannel.add(subscription);
        }

        // For each channel that changed, create the deltas to fire for each subscription.
        ArrayList<RtcSubscription> subscriptionsToNotifyPresenceChange = new ArrayList<>();
        for (String channel : userMaps.getChannels()) {
            HashSet<String> beforeUserIds = userMaps.getBeforeUserIds(channel);
            HashSet<String> afterUserIds = userMaps.getAfterUserIds(channel);

            if (!beforeUserIds.equals(afterUserIds)) {
                // Only bother with presence if there is actually a change.

                ArrayList<RtcSubscription> subscriptionsInThisChannel = subscriptionsGroupedByChannel.get(channel);

                if (subscriptionsInThisChannel != null) {
                    for (RtcSubscription subscription : subscriptionsInThisChannel) {
                        if (subscriptionsWithPresence.contains(subscription.getChannel() + ":" + subscription.getConnectionId())) {
                            // This subscription has a presence, so send presence events to it
                            subscriptionsToNotifyPresenceChange.add(subscription);
                        }
                    }
                }
            }

        }

        return new RtcGardeningResult(
            subscriptionsToDelete.toArray(new RtcSubscription[0]),
            subscriptionsToClearUser.toArray(new RtcSubscription[0]),
            subscriptionsToNotifyPresenceChange.toArray(new RtcSubscription[0])
        );
    }

    private static boolean _isSubscriptionExpired(RtcSubscription subscription) {
        return Instant.parse(subscription.getExpiration()).isBefore(Instant.now());
    }

    private static boolean _isSubscriptionUserInfoExpired(RtcSubscription subscription) {
        if (subscription.getUserId() == null) {
            return false;
        }

        return Instant.parse(subscription.getUserInfoExpiration()).isBefore(Instant.now());
    }

}
