/*
 * Runs the RTC server on top of the settings kept by RtcServiceConfigurator. rtcStart first builds
 * an optional Redisson client from the Redis setting map held by BasService. It then tries to
 * build and start an RtcServer, backing off between failed attempts, with a Timer that
 * periodically runs RtcProtocol.garden. rtcStop cancels the timer, stops the server and shuts down
 * the Redis client. rtcStop has to run before another rtcStart, because the start loop is skipped
 * while _rtcServer is set. rtcBroadcast sends only while a server exists.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.bandana.BandanaManager;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.javartc.RtcProtocol;
import com.torrovel.javartc.RtcServer;
import com.torrovel.javartc.RtcServerConfiguration;
import com.torrovel.javartc.RtcSubscription;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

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

/*
 * Starts and stops the RTC (socket.io) server, using the stored RTC settings,
 * the Redis setting and the Connector attributes of Tomcat's server.xml.
 */

class RtcServiceManager extends RtcServiceConfigurator {

    
    /**
     * Null whenever no server runs: before rtcStart, after rtcStop and after a failed attempt.
     * Both rtcBroadcast and the start loop test it.
     */
    private RtcServer _rtcServer;
    private Timer _presenceDisconnectedTimer;
    private final BasService _basService;
    private static final Logger _logger = LoggerFactory.getLogger(RtcServiceManager.class);
    /**
     * A separate XPath instance, since the superclass field of the same name is private to it.
     */
    private final XPath _xPath;
    
    private RedissonClient _redisson;
    private String _redisEnabled;
    private String _redisSingleServer;
    private String _redisProtocol;
    private String _redisPort;
    
    /**
     * Holds the last value read by readServerXml. It stays false, or at its previous value, when
     * the file cannot be read.
     */
    private boolean disableRtcByXml = false;

    RtcServiceManager(BasService basService, BandanaManager p_bandanaManager, String p_atlassianServerBaseUrl) {
        super(p_bandanaManager, p_atlassianServerBaseUrl);
        _basService = basService;
        _xPath = XPathFactory.newInstance().newXPath();
        _logger.debug("RtcServiceManager started");
    }

    /**
     * Cancels the timer before stopping the server, so no further garden runs are scheduled
     * against it. Each field is nulled, so a repeated call does nothing.
     */
    void rtcStop() {
        if (_presenceDisconnectedTimer != null) {
            _presenceDisconnectedTimer.cancel();
            try { 
                _presenceDisconnectedTimer.purge();
            }
            catch(NullPointerException npe)
            {
                //ignore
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
    }

    boolean isRtcDisabledInServerXmlFile()
    {
        readServerXml();
        return disableRtcByXml;
    }
    
    private void readServerXml() {
        File serverXmlFile;
        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        Document serverXmlDoc;
        
        try {
            String strServerXml = System.getProperty("catalina.base")
                                 + File.separator + "conf"
                                 + File.separator + "server.xml";
            _logger.debug("server.xml Filename = "+strServerXml);
            serverXmlFile = new File(strServerXml );
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            serverXmlDoc = builder.parse(serverXmlFile);
            
            XPathExpression xPathExpressionRtcDisable = _xPath.compile("//Connector/@TorrovelDisableRtc");
            String rtcDisableString = xPathExpressionRtcDisable.evaluate(serverXmlDoc);
            
            if(rtcDisableString == null || rtcDisableString.isEmpty()) {
                 //no Torrovel Rtc disable info in xml
                   _logger.debug("Rtc value by xml not valid or not existing");
            }
            
            // Boolean.valueOf gives true only for "true" in any letter case. A missing attribute
            // evaluates to "" and gives false. Only the four listed exception types are caught
            // here.
            disableRtcByXml = Boolean.valueOf(rtcDisableString);
            
            _logger.debug("rtcDisableString: "+rtcDisableString);
        }
        catch(ParserConfigurationException | IOException | XPathExpressionException | SAXException e) {
            e.printStackTrace();
        }
        
        
    }
        
    /**
     * The write forces a round trip to Redis, so an unreachable server throws here, inside
     * rtcStart's try, rather than later inside the RTC server.
     */
    private void testRedis(Redisson redisson) {
        // write a test bit set to check the connection
        RBitSet bitSet = redisson.getBitSet("testRedis");
        bitSet.set(3, 5);
    }
    
    // quick configuration of the RTC server  //
    boolean rtcStart() {
        // The delay doubles after each failed attempt: 1000, 2000, 4000, 8000 ms. After the fourth
        // failure it becomes 16000, which exceeds MAX_SLEEP_TIME and ends the loop.
        long sleepTime = 1000;
        long MAX_SLEEP_TIME = 8000;
        boolean ret = false;
        _logger.debug("RTC: start the server");
        
        try {
            // If the setting map is null or lacks redisEnabled, a later get or equalsIgnoreCase
            // call throws, and the catch handles that like a failed connection.
            if (_basService.getRedisSetting("TORROVEL_REDIS_SETTING") != null) {
                _logger.debug("APP_SETTING_REDIS existing");
            }

             //set the setting for the REDIS server from APP_SETTING_REDIS
               _redisEnabled = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled");
              _redisProtocol = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisProtocol");
              _redisSingleServer = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer");
              _redisPort = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort");
              _logger.debug("Try to run Redis Server with parameters: redisSingleServer: "+_redisSingleServer+" redisEnabled: "+_redisEnabled);
              
               if (_redisEnabled.equalsIgnoreCase("true")) {
                Config redissonConfig = new Config();
                redissonConfig.useSingleServer().setAddress(_redisProtocol+"://"+_redisSingleServer+":"+_redisPort);
                _redisson = Redisson.create(redissonConfig);
               
                testRedis((Redisson) _redisson);
                
                } else {
                _redisson = null;
                }
        }
        catch(Exception e)
        { 
            _logger.debug("There was a problem connecting to the redis service TORROVEL_REDIS_SETTING" );
            // Any Redis failure also turns Redis off in BasService and returns false without
            // trying to start the RTC server.
            _basService.setRedisEnabled(false);
            if (_redisson != null) {
                _redisson.shutdown();
            }
            _redisson = null;
            return ret;
            
        }


        
        // Runs at most four attempts with 15 s of sleeping in all. If _rtcServer is already set on
        // entry, no attempt runs and false is returned.
        while (_rtcServer == null && sleepTime <= MAX_SLEEP_TIME) {
            try {
                String hostname = rtcGetHostname();
                _logger.debug("hostname: "+hostname);
                int serverPort = rtcGetPort();
                _logger.debug("Port: "+serverPort);
                String rtcPath = rtcGetPath();
                _logger.debug("rtcPath: "+rtcPath);
                RtcServerConfiguration config = new RtcServerConfiguration();
                // The server binds to the Connector address from server.xml; the stored hostname
                // from rtcGetHostname is only logged.
                config.setHostname(rtcConnectorAddress());
                _logger.debug("Config setHostname "+rtcConnectorAddress());
                config.setPath(rtcPath);
                _logger.debug("Config set Rtc Path "+rtcPath);
                _logger.debug("Config getHostname "+config.getHostname());
                config.setPort(serverPort);
                _logger.debug("Config getPort "+config.getPort());
                // configure protocol
                if(isSslCertificateConfigured()) {
                    _logger.debug("SSL configured, set HTTPS protocol on server and client side");
                    this.rtcSetProtocol("https");
                } else {
                    if(isBaseUrlOnHttps()) {
                        _logger.debug("HTTPS protocol proxy, set HTTP on server side and HTTPS on client side");
                        this.rtcSetProtocol("https");
                    } else {
                        _logger.debug("Set HTTP protocol on server and client side");
                        this.rtcSetProtocol("http");
                    }
                }
                config.setRedisClient(_redisson);
                _rtcServer = new RtcServer(_basService, config);
                // disconnect garden timer cleanup
                if(_presenceDisconnectedTimer != null) {
                    _presenceDisconnectedTimer.cancel();
                    try { 
                    _presenceDisconnectedTimer.purge();
                }
                catch(NullPointerException npe)
                {
                    //ignore
                }                    
                    
                    _presenceDisconnectedTimer = null;
                }
                _presenceDisconnectedTimer = new Timer();
                // Runs at once (delay 0), before _rtcServer.start() below, then every presence
                // timeout plus 1000 ms; a 30000 ms timeout gives a 31000 ms period. Each run wraps
                // the current _rtcServer field in a new RtcProtocol.
                _presenceDisconnectedTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        new RtcProtocol(_rtcServer).garden();
                    }
                },
                        0,
                        _basService.getPresenceTimeout() + 1000);
                // start the rtc server
                _rtcServer.start();
                _logger.info("RTCServer started with FQDN  " + hostname + " port " + serverPort);
                // Only a pass through the whole try sets true, and the now non-null _rtcServer
                // also ends the loop.
                ret = true;
            } catch (Exception e) {
                _rtcServer = null;
                // no cleanup against a server that did not start; the next pass makes a new timer
                if (_presenceDisconnectedTimer != null) {
                    _presenceDisconnectedTimer.cancel();
                    _presenceDisconnectedTimer = null;
                }
                _logger.error("RTCServer failed to start: "+e.getMessage());
                _logger.error("RTCServer retry in "+sleepTime/1000+"secs");
                // An interrupted sleep is only logged; the loop still doubles the delay and
                // continues.
                try {Thread.sleep(sleepTime);} catch(Exception ue) {_logger.error("RTCServer unexpected exception: "+ue.getMessage());}
                sleepTime = sleepTime * 2;
            }
        }
        return ret;
    }
 

    /*
     * Broadcast
     */
    void rtcBroadcast(String channel, String archiveRevision,String internalUserID, String username, String displayName, JSONObject objToBroadcast) throws Exception {
        long timestamp = System.currentTimeMillis();
        
        // Adds seven keys to the caller's object, overwriting any keys of the same name, and sends
        // the same JSON text to the connection of each subscription on the channel. With no server
        // running, nothing is sent and the object stays unchanged. A sendMessage exception stops
        // the loop and reaches the caller.
        if(_rtcServer != null) {
            objToBroadcast.put("archiveRevision", archiveRevision);
            objToBroadcast.put("author", internalUserID);
            objToBroadcast.put("username", username);
            objToBroadcast.put("displayName", displayName);
            objToBroadcast.put("timestamp", timestamp);
            objToBroadcast.put("channel", channel);
            objToBroadcast.put("type", "message");

            for (RtcSubscription sub : _basService.getAllSubscriptionsForChannel(channel)) {
                _rtcServer.sendMessage(sub.getConnectionId(), objToBroadcast.toString());
            }
        } else {
            _logger.info("Torrovel RTC is disabled");
        } 
    }
 
}
