/*
 * Stores and reads the settings of a real-time (socket.io) service in Confluence's Bandana store,
 * and inspects Tomcat's conf/server.xml under the catalina.base system property. Every stored
 * value goes through the inner DummyAppProps as a string, so ports and flags are written with
 * Integer/Boolean.toString and parsed back by the getters. Most getters replace a null or empty
 * value with a default and write that default back, so a read can change the store. The server.xml
 * helpers parse the file again on each call; only getMaxPostSize caches its result.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.io.File;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RtcServiceConfigurator {

    /**
     * Keys for the connection settings; rtcDeleteRtcConfig clears these five but leaves the two
     * enabled keys below untouched.
     */
    private static final String KEY_RTC_PROTOCOL = "com.torrovel.wireframe.socketio.protocol";
    private static final String KEY_RTC_HOSTNAME = "com.torrovel.wireframe.socketio.hostname";
    private static final String KEY_RTC_PATH = "com.torrovel.wireframe.socketio.path";
    private static final String KEY_RTC_PORT = "com.torrovel.wireframe.socketio.port";
    private static final String KEY_RTC_REVERSE_PROXY_PORT = "com.torrovel.wireframe.socketio.rpPort";

    private static final String KEY_RTC_ENABLED_STATUS = "com.torrovel.wireframe.rtc.enabledStatus";
    private static final String KEY_RTC_ENABLED = "com.torrovel.wireframe.rtc.enabled";

    private static final String DEFAULT_RTC_PROTOCOL = "http";
    private static final String DEFAULT_RTC_PATH = "/socket.io";
    private static final int DEFAULT_MAX_POST_SIZE = 2*1024*1024; // default value if not found in server.xml
    private static final int INFINITE_MAX_POST_SIZE = 200*1024*1024; // use this value if set to infinite in server.xml, we use 200 MB
    private static final int DEFAULT_RTC_PORT = 9083;

    /**
     * 0 means server.xml has not been read yet. getMaxPostSize never caches 0, because a parsed 0
     * and every failure map to 2097152, so the file is read only until the first call.
     */
    private int maxPostSize = 0;

    private final BandanaManager _bandanaManager;
    private final DummyAppProps _appProps;

    private static final Logger _logger = LoggerFactory.getLogger(RtcServiceConfigurator.class);
    private final XPath _xPath;
    private final String _atlassianBaseUrl;

    // KeyStore attributes
    String keyStoreType;
    /**
     * The three keyStore fields are filled as a side effect of isSslCertificateConfigured and hold
     * its last readings; they stay null until it has run.
     */
    String keyStoreFilename;
    String keyStorePass;

    /**
     * Wraps BandanaManager as a string property set. Each read and write builds a new
     * ConfluenceBandanaContext with no arguments, so all keys share that one context. With a null
     * manager, writes only print a message and reads return null, which the getters treat as
     * unset.
     */
    class DummyAppProps {

        final BandanaManager _bandanaManager;

        DummyAppProps(BandanaManager p_bandanaManager) {
            this._bandanaManager = p_bandanaManager;
        }

        void setString(String key, String value) {
            if(_bandanaManager == null) {
                System.out.println("BandanaManager is NULL");
            } else {
                _bandanaManager.setValue(new ConfluenceBandanaContext(), key, value);
            }

        }
        
        String getString(String key) {
            String ret;
            if(_bandanaManager == null) {
                ret = null;
            } else {
                // The cast expects a String under the key; any other stored type makes it throw
                // ClassCastException.
                ret = (String)_bandanaManager.getValue(new ConfluenceBandanaContext(), key);
            }            
            return ret;
        }
        
        void refresh() {
        }
    };

    public RtcServiceConfigurator(BandanaManager p_bandanaManager, String p_baseUrl) {
        this._atlassianBaseUrl = p_baseUrl;
        this._bandanaManager = p_bandanaManager;
        // bandanna manager for the propertyset
        _appProps = new DummyAppProps(this._bandanaManager);
        
        _logger.debug("RtcServiceConfigurator started");
        
        _xPath = XPathFactory.newInstance().newXPath();
    }
    
    /**
     * Writes null to the five connection keys. On their next read the getters fall back to their
     * defaults and store them, and the hostname is taken again from the base URL.
     */
    public void rtcDeleteRtcConfig() {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_PROTOCOL, null);
            _appProps.setString(KEY_RTC_HOSTNAME, null);
            _appProps.setString(KEY_RTC_PATH, null);
            _appProps.setString(KEY_RTC_PORT, null);
            _appProps.setString(KEY_RTC_REVERSE_PROXY_PORT, null);
            _appProps.refresh();
        }
    }
    
    /**
     * Ports are stored as decimal strings, so 9083 becomes "9083", which rtcGetPort and
     * rtcGetRpPort parse back.
     */
    public void rtcSetConfig(String protocol, String hostname, String path, int port, int reverseProxyPort) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_PROTOCOL, protocol);
            _appProps.setString(KEY_RTC_HOSTNAME, hostname);
            _appProps.setString(KEY_RTC_PATH, path);
            _appProps.setString(KEY_RTC_PORT, Integer.toString(port));
            _appProps.setString(KEY_RTC_REVERSE_PROXY_PORT, Integer.toString(reverseProxyPort));
        }
    }

    public void rtcSetProtocol(String value) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_PROTOCOL, value);
        }
    }

    /**
     * A null or empty value yields "http", which is also written back. RtcServiceManager.rtcStart
     * overwrites this key with http or https each time it builds a server.
     */
    public String rtcGetProtocol() {
        String protocol = _appProps.getString(KEY_RTC_PROTOCOL);
        if (protocol == null || protocol.isEmpty()) {
            protocol = RtcServiceConfigurator.DEFAULT_RTC_PROTOCOL;
            _appProps.setString(KEY_RTC_PROTOCOL, protocol);
        }
        return protocol;
    }

    public void rtcSetPath(String value) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_PATH, value);
        }
    }

    /**
     * Same pattern as rtcGetProtocol, with "/socket.io" as the stored default.
     */
    public String rtcGetPath() {
        String path = _appProps.getString(KEY_RTC_PATH);
        if (path == null || path.isEmpty()) {
            path = RtcServiceConfigurator.DEFAULT_RTC_PATH;
            _appProps.setString(KEY_RTC_PATH, path);
        }
        return path;
    }

    /**
     * Reparses server.xml through isSslCertificateConfigured on every call. A configured keystore
     * takes precedence over an https base URL, so "HTTP + SSL" means an https base URL with no
     * keystore in server.xml.
     */
    public String rtcGetProtocolString() {
        String protocolString;
        if(isSslCertificateConfigured()) {
            protocolString = "HTTPS";
        } else if(isBaseUrlOnHttps()) {
            protocolString = "HTTP + SSL";
        } else {
            protocolString = "HTTP";
        }

        return protocolString;
        
    }
    
    public void rtcSetHostname(String hostname) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_HOSTNAME, hostname);
        }
    }

    

    /**
     * When nothing is stored, takes the host part of the base URL (no scheme, port or path) and
     * stores it. A null or invalid base URL throws inside the try; the exception is swallowed and
     * the stored null or empty value is returned. URI.getHost can itself return null, which is
     * then stored.
     */
    public String rtcGetHostname() {
        String hostname =  _appProps.getString(KEY_RTC_HOSTNAME);
        try {
            if(hostname == null || hostname.isEmpty()) {
                URI uri = URI.create(_atlassianBaseUrl);
                hostname = uri.getHost();
                _appProps.setString(KEY_RTC_HOSTNAME, hostname);
            }
        } catch(Exception ex) {

        }
        return hostname;
    }

    /**
     * A missing value gives 9083 and stores it. A value that Integer.parseInt rejects, such as
     * "abc", also returns 9083 through the catch, but stays in the store unchanged.
     */
    public int rtcGetPort() {
        String value = _appProps.getString(KEY_RTC_PORT);
        int port = RtcServiceConfigurator.DEFAULT_RTC_PORT;
        try {
            if (value == null || value.isEmpty()) {
                port = RtcServiceConfigurator.DEFAULT_RTC_PORT;
                _appProps.setString(KEY_RTC_PORT, Integer.toString(port));
            } else {
                port = Integer.parseInt(value);
            }
        } catch (Exception ex) {
        }
        return port;
    }


    /**
     * Falls back to rtcGetPort when no reverse proxy port is stored or when it fails to parse;
     * nothing is then written under this key. A stored "0443" parses to 443 and is rewritten as
     * "443".
     */
    public int rtcGetRpPort() {
        String value = _appProps.getString(KEY_RTC_REVERSE_PROXY_PORT);
        int port = rtcGetPort();
        try {
            if (value == null || value.isEmpty()) {
                port = rtcGetPort();
            } else {
                port = Integer.parseInt(value);
                _appProps.setString(KEY_RTC_REVERSE_PROXY_PORT, Integer.toString(port));
            }
        } catch (Exception ex) {
        }
        return port;
    }
    
    
    public void rtcSetPort(int port) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_PORT, Integer.toString(port));
        }
    }

    public void rtcSetRpPort(int port) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_REVERSE_PROXY_PORT, Integer.toString(port));
        }
    }
    

    public void rtcSetEnabledStatus(boolean status) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_ENABLED_STATUS, Boolean.toString(status));
        }
    }

    /**
     * Any stored text other than "true", in any letter case, parses to false. Only a missing value
     * is replaced, by "false".
     */
    public boolean rtcGetEnabledStatus() {
        String value = _appProps.getString(KEY_RTC_ENABLED_STATUS);
        boolean status;
        if (value == null || value.isEmpty()) {
            status = false; //enabled status, disabled by default
            _appProps.setString(KEY_RTC_ENABLED_STATUS, Boolean.toString(status));
        } else {
            status = Boolean.parseBoolean(value);
        }
        return status;
    }

    public void rtcSetEnabled(boolean status) {
        if (_appProps != null) {
            _appProps.setString(KEY_RTC_ENABLED, Boolean.toString(status));
        }
    }
    
    /**
     * Parses like rtcGetEnabledStatus, but a missing value defaults to true and is stored as
     * "true".
     */
    public boolean rtcGetEnabled() {
        String value = _appProps.getString(KEY_RTC_ENABLED);
        boolean status;
        if (value == null || value.isEmpty()) {
            status = true; //current status, enabled by default
            _appProps.setString(KEY_RTC_ENABLED, Boolean.toString(status));
        } else {
            status = Boolean.parseBoolean(value);
        }
        return status;
    }


    
    /**
     * The XPath string value comes from the first Connector carrying maxPostSize, in document
     * order. A parsed 0 maps to 2097152, -1 maps to 209715200, and any other integer is kept as
     * is. A missing attribute evaluates to "", which Integer.parseInt rejects, so it ends in the
     * catch with the 2 MB default, as does a missing file.
     */
    public int getMaxPostSize()
    {
        if(this.maxPostSize == 0) // read from the server.xml
        {
            try {
                String strServerXml = System.getProperty("catalina.base")
                                     + File.separator + "conf"
                                     + File.separator + "server.xml";
                _logger.debug("server.xml Filename = "+strServerXml);
                File serverXmlFile = new File(strServerXml );
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document serverXmlDoc = builder.parse(serverXmlFile);
                XPathExpression xPathExpression = _xPath.compile("//Connector/@maxPostSize");
                int parsedMaxPostSize = Integer.parseInt(xPathExpression.evaluate(serverXmlDoc));
                _logger.debug("parsedMaxPostSize: "+parsedMaxPostSize);
                switch(parsedMaxPostSize) {
                    case 0: maxPostSize = RtcServiceConfigurator.DEFAULT_MAX_POST_SIZE;  break;
                    case -1: maxPostSize = RtcServiceConfigurator.INFINITE_MAX_POST_SIZE;  break;
                    default: maxPostSize = parsedMaxPostSize; break;
                }
            }
            catch(Exception e)
            {
                maxPostSize = RtcServiceConfigurator.DEFAULT_MAX_POST_SIZE;
            }
        }
        
        return maxPostSize;
    }
    
    boolean isBaseUrlOnHttps() {
        return _atlassianBaseUrl.startsWith("https://");
    }
    
    String rtcConnectorAddress() {
        _logger.debug("starting rtcGetHostAddress");
        String rtcDefaultConnectorAddress = "0.0.0.0";
        String rtcConnectorAddress;
        try {
                String strServerXml = System.getProperty("catalina.base")
                                     + File.separator + "conf"
                                     + File.separator + "server.xml";
                _logger.debug("server.xml Filename = "+strServerXml);
                File serverXmlFile = new File(strServerXml);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document serverXmlDoc = builder.parse(serverXmlFile);
                XPathExpression xPathExpression = _xPath.compile("//Connector/@address");
                rtcConnectorAddress = xPathExpression.evaluate(serverXmlDoc);
                if(rtcConnectorAddress == null || rtcConnectorAddress.isEmpty()) {
                    rtcConnectorAddress = rtcDefaultConnectorAddress;
                }
                _logger.debug("rtcConnectorAddress: "+rtcConnectorAddress);
        }
        catch(Exception e) {
            _logger.debug("can't read rtcConnectorAddress, so set to default "+rtcDefaultConnectorAddress);
            rtcConnectorAddress = rtcDefaultConnectorAddress;
        }
        
        return rtcConnectorAddress;
    }
    
    /**
     * True only when the keystoreFile and keystorePass found are both non-empty. keystoreType
     * defaults to "JKS", so its check always passes. Each XPath takes its own first match, so the
     * three values can come from different Connectors. A read or parse failure is logged and
     * yields false, and fields assigned before the failure keep their new values.
     */
    boolean isSslCertificateConfigured() {
        boolean ret = false;
        _logger.debug("starting SSL config");
        _logger.debug("catalina.base = "+System.getProperty("catalina.base"));
        try {
                String strServerXml = System.getProperty("catalina.base")
                                     + File.separator + "conf"
                                     + File.separator + "server.xml";
                _logger.debug("server.xml Filename = "+strServerXml);
                File serverXmlFile = new File(strServerXml);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document serverXmlDoc = builder.parse(serverXmlFile);

                XPathExpression xPathExpression = _xPath.compile("//Connector/@keystorePass");
                keyStorePass = xPathExpression.evaluate(serverXmlDoc);
                xPathExpression = _xPath.compile("//Connector/@keystoreFile");
                keyStoreFilename = xPathExpression.evaluate(serverXmlDoc);
                _logger.debug("FILE: "+keyStoreFilename);
                xPathExpression = _xPath.compile("//Connector/@keystoreType");
                keyStoreType = xPathExpression.evaluate(serverXmlDoc);
                if(keyStoreType == null || keyStoreType.isEmpty()) {
                    keyStoreType = "JKS";
                }
                _logger.debug("TYPE: "+keyStoreType);
                
                if( (keyStoreFilename != null && !keyStoreFilename.isEmpty())
                 && (keyStoreType != null && !keyStoreType.isEmpty())
                 && (keyStorePass != null && !keyStorePass.isEmpty())
                ) {
                    ret = true;
                } else {
                    _logger.debug("no SSL protocol configured");
                }
        }
        catch(Exception e) {
            _logger.error("Getting KeyStore info failed: "+e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
    
}
