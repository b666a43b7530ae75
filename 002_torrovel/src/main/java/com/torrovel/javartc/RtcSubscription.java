/*
 * Active Objects entity for one connection's membership in one channel, indexed for lookups by
 * channel and by connection id plus channel. Both expirations are ISO-8601 instant strings read
 * with Instant.parse; a null userId means no presence.
 */
package com.torrovel.javartc;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;

@Indexes({
	@Index(name = "rtcSubscriptionByChannel", methodNames = { "getChannel" }),
	@Index(name = "rtcSubscriptionByConnectionIdAndChannel", methodNames = { "getConnectionId", "getChannel" })
})
@Preload
public interface RtcSubscription extends Entity {

	@NotNull
	public String getConnectionId();
	public void setConnectionId(String connectionId);


	@NotNull
	public String getChannel();
	public void setChannel(String channel);


	@NotNull
	public String getExpiration();
	public void setExpiration(String expiration);


	public String getUserId();
	public void setUserId(String userId);

	public String getUserInfoExpiration();
	public void setUserInfoExpiration(String userInfoExpiration);
}
