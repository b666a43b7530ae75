/*
 * Keeps a single instance that starts and stops the RTC server, using the settings read by the
 * parent configurator. rtcStart may build a Redis client from stored Redis settings, then starts
 * the server on a worker thread while the caller blocks on a latch. On success it also schedules a
 * periodic presence task. rtcStop removes the timer, the server and the Redis client in that order
 * and clears both state flags, so a later rtcStart can run again. Token registration and
 * broadcasts do nothing while no server exists.
 */
package com.torrovel.confluence.plugins.mockups;

import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.javartc.RtcProtocol;
import com.torrovel.javartc.RtcServer;
import com.torrovel.javartc.RtcServerConfiguration;
import com.torrovel.javartc.RtcSubscription;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.simple.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RBitSet;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class RtcServiceManager extends RtcServiceConfigurator {
    /**
     * Built on the first getInstance call; later calls ignore their arguments and return this same
     * object.
     */
    private static RtcServiceManager instance = null;
    private RtcServer _rtcServer;
    private Timer _presenceDisconnectedTimer;
    private final BasService _basService;
    private static final Logger _logger = LoggerFactory.getLogger(RtcServiceManager.class);
    /**
     * A separate XPath object from the parent's private one, used only by readServerXml.
     */
    private final XPath _xPath;
    private boolean _serverStarted = false;
    private boolean _serverStarting = false;
    private RedissonClient _redisson;
    private String _redisEnabled;
    private String _redisSingleServer;
    private String _redisProtocol;
    private String _redisPort;
    /**
     * Holds the result of the last successful server.xml read; a failed read leaves the previous
     * value in place.
     */
    private boolean disableRtcByXml = false;

    private RtcServiceManager(BasService basService, AppPropertiesMigrationFromBandana _appProps, String p_atlassianServerBaseUrl) {
        super(basService, _appProps, p_atlassianServerBaseUrl);
        _basService = basService;
        _xPath = XPathFactory.newInstance().newXPath();
        _logger.debug("RtcServiceManager started");
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RtcServiceManager getInstance(BasService basService, AppPropertiesMigrationFromBandana _appProps, String p_atlassianServerBaseUrl) {
        if (instance == null) {
            instance = new RtcServiceManager(basService, _appProps, p_atlassianServerBaseUrl);
        }

        return instance;
    }

    void rtcStop() {
        // The timer is cancelled first, so the presence task stops calling into the server before
        // that server is stopped and cleared.
        if (_presenceDisconnectedTimer != null) {
            _presenceDisconnectedTimer.cancel();
            try {
            	_presenceDisconnectedTimer.purge();
			} catch (NullPointerException e) {
				// purge can throw NullPointerException after cancel; ignored
			}
            _presenceDisconnectedTimer = null;
        }
        if (_rtcServer != null) {
            _rtcServer.stop();
            _rtcServer = null;
        }
        // rtcStart creates a new Redis client when Redis is enabled
        if (_redisson != null) {
            _redisson.shutdown();
            _redisson = null;
        }


        _serverStarted = false;
        _serverStarting = false;
    }
    
    /**
     * Reads server.xml on every call. A missing TorrovelDisableRtc attribute evaluates to "",
     * which Boolean.valueOf turns into false.
     */
    boolean isRtcDisabledInServerXmlFile() {
    	readServerXml();
    	return disableRtcByXml;
    }
    
    /**
     * Only the four listed checked exceptions are caught; a runtime exception propagates to
     * isRtcDisabledInServerXmlFile's caller.
     */
    private void readServerXml() {
        try {
            // read an existing server.xml file
            String strServerXml = System.getProperty("catalina.base") + File.separator + "conf" + File.separator + "server.xml";
            _logger.debug("server.xml Filename = " + strServerXml);
            File serverXmlFile = new File(strServerXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document serverXmlDoc = builder.parse(serverXmlFile);

            /* rtcDisableString */
            XPathExpression xPathExpressionRtcDisable = _xPath.compile("//Connector/@TorrovelDisableRtc");
            String rtcDisableString = xPathExpressionRtcDisable.evaluate(serverXmlDoc);
            if (rtcDisableString == null || rtcDisableString.isEmpty()) {
                _logger.debug("Rtc value by xml not valid or not existing");
            }
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" leave
            // RTC enabled.
            disableRtcByXml = Boolean.valueOf(rtcDisableString);
            _logger.debug("rtcDisableString: " + rtcDisableString);
            
        } catch (ParserConfigurationException | IOException | XPathExpressionException | SAXException e) {
            e.printStackTrace();
        }


    }


    /**
     * Sets bits 3 and 4 (from inclusive, to exclusive) under the key "testRedis". This command
     * needs a live server, so a bad address fails inside rtcStart's try block.
     */
    private void testRedis(Redisson redisson) {

        RBitSet bitSet = redisson.getBitSet("testRedis");
        bitSet.set(3L, 5L);
    }

    boolean rtcStart() {
        // A one-element array lets the worker lambda write the result, because captured locals
        // must be effectively final.
        final boolean ret[] = {false};
        _logger.debug("RTC: start the server");
        // If the server is already started or still starting, the method skips all work and
        // returns true without waiting.
        if (!_serverStarted && !_serverStarting) {
            _serverStarting = true;
            // REDIS
            try {
                // A null setting makes the next line throw; the catch then disables Redis and
                // aborts the start. A null redisEnabled value does the same.
                if (_basService.getRedisSetting("TORROVEL_REDIS_SETTING") != null) {
                    _logger.debug("APP_SETTING_REDIS existing");
                }

                _redisEnabled = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled");
                _redisProtocol = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisProtocol");
                _redisSingleServer = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer");
                _redisPort = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort");
                _logger.debug("Try to run Redis Server with parameters: redisSingleServer: "+ _redisSingleServer + " redisEnabled: " + _redisEnabled);
                if (_redisEnabled.equalsIgnoreCase("true")) {
                    Config redissonConfig = new Config();
                    redissonConfig
                            .useSingleServer()
                            .setAddress(_redisProtocol + "://" + _redisSingleServer + ":" + _redisPort);
                    _redisson = Redisson.create(redissonConfig);
                    testRedis((Redisson) _redisson);
                } else {
                    _redisson = null;
                }



            } catch (Exception e) {
                _logger.debug("There was a problem connecting to the redis service TORROVEL_REDIS_SETTING", e);
                // Any Redis failure disables Redis in the stored settings, shuts down a partly
                // built client and returns false without starting the RTC server.
                _basService.setRedisEnabled(false);
                if (_redisson != null) {
                    _redisson.shutdown();
                }
                _redisson = null;
                _serverStarting = false;
                _serverStarted = false;

                return false;
            }

            // The latch makes rtcStart synchronous; it is counted down in finally, so the caller
            // is released on success and on failure.
            CountDownLatch latch = new CountDownLatch(1);

            new Thread(() -> {
                try {
                    String hostname = rtcGetHostname();
                    _logger.debug("hostname: " + hostname);
                    int serverPort = rtcGetPort();
                    _logger.debug("Port: " + serverPort);
                    String rtcPath = rtcGetPath();
                    _logger.debug("rtcPath: " + rtcPath);

                    RtcServerConfiguration serverConfig = new RtcServerConfiguration();

                    serverConfig.setHostname(rtcConnectorAddress());
                    _logger.debug("Config setHostname " + rtcConnectorAddress());
                    serverConfig.setPath(rtcPath);
                    _logger.debug("Config set Rtc Path " + rtcPath);
                    _logger.debug("Config getHostname " + serverConfig.getHostname());
                    serverConfig.setPort(serverPort);
                    _logger.debug("Config getPort " + serverConfig.getPort());

                    // web protocol
                    if (isSslCertificateConfigured()) {
                        // case 1 : ssl enabled => HTTPS
                        _logger.debug("SSL configured, set HTTPS protocol on server and client side");
                        rtcSetProtocol("https");
                    } else if (isBaseUrlOnHttps()) {
                        // case 2 : reverse proxy
                        _logger.debug("HTTPS protocol proxy, set HTTP on server side and HTTPS on client side");
                        rtcSetProtocol("https");
                    } else {
                        _logger.debug("Set HTTP protocol on server and client side");
                        rtcSetProtocol("http");
                    }

                    // REDIS
                    serverConfig.setRedisClient(_redisson);

                    // start RTC server
                    _rtcServer = new RtcServer(_basService, serverConfig);
                    _rtcServer.start();

                    _logger.info("RTCServer started with FQDN  " + hostname + " port " + serverPort);
                } catch (Exception startException) {
                    _rtcServer = null;
                    _logger.error("RTCServer failed to start: " + startException.getMessage());
                } finally {
                    _serverStarting = false;
                    // Success is defined as the server object still being non-null after start(),
                    // since the catch clears it.
                    _serverStarted = (_rtcServer != null);
                    if (_serverStarted) {
                        ret[0] = true;


                        _presenceDisconnectedTimer = new Timer();

                        _presenceDisconnectedTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                new RtcProtocol(_rtcServer).garden();
                            }
                        }, 0L, (_basService.getPresenceTimeout() + 1000L)); // presence timeout plus one second
                    }

                    latch.countDown();
                }

            }).start();

            try {
                // If this wait is interrupted, the method returns whatever ret[0] holds at that
                // moment, while the worker thread keeps running.
                latch.await();
            }
            catch (InterruptedException e) {
                _logger.error("RTCServer start was interrupted: " + e.getMessage());
            }
        }
        else {
            ret[0] = true;
        }

        return ret[0];
    }

    void registerRtcAuthToken(String token, String userId) {
        // Without a running server the token is dropped silently.
        if (_rtcServer != null) {
            _rtcServer.registerAuthToken(token, userId);
        }
    }

    /**
     * Mutates the caller's object, adding metadata keys that overwrite any keys with the same
     * name. The same serialized string is then sent to every subscription on the channel, and any
     * exception from sending propagates to the caller.
     */
    void rtcBroadcast(String channel, String archiveRevision, String internalUserID, String username, String displayName, JSONObject objToBroadcast) throws Exception {
        long timestamp = System.currentTimeMillis();

        if (_rtcServer != null) {

            objToBroadcast.put("archiveRevision", archiveRevision);
            objToBroadcast.put("author", internalUserID);
            objToBroadcast.put("username", username);
            objToBroadcast.put("displayName", displayName);
            objToBroadcast.put("timestamp", timestamp);
            objToBroadcast.put("channel", channel);
            objToBroadcast.put("type", "message");
            
            // send message to all connected clients
            for (RtcSubscription subscription : _basService.getAllSubscriptionsForChannel(channel)) { 
                _rtcServer.sendMessage(subscription.getConnectionId(), objToBroadcast.toString());
            }
        } else {
            _logger.info("Torrovel RTC is disabled");
        }

    }

}
