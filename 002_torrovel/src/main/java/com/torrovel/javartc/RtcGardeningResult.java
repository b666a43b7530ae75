/*
 * Holds the three arrays RtcGardener returns: subscriptions to delete as expired, ones whose
 * userId was cleared and must be written back, and ones to send a presence message; none is null.
 */
package com.torrovel.javartc;

class RtcGardeningResult {
        public final RtcSubscription[] subscriptionsToDelete;
        public final RtcSubscription[] subscriptionsToClearUser;
        public final RtcSubscription[] subscriptionsToNotifyPresenceChange;

        public RtcGardeningResult(RtcSubscription[] subscriptionsToDelete, RtcSubscription[] subscriptionsToClearUser, RtcSubscription[] subscriptionsToNotifyPresenceChange) {
            this.subscriptionsToDelete = subscriptionsToDelete;
            this.subscriptionsToClearUser = subscriptionsToClearUser;
            this.subscriptionsToNotifyPresenceChange = subscriptionsToNotifyPresenceChange;
        }
    }
