/*
 * Stores and reads the real-time collaboration settings (protocol, hostname, path, port,
 * reverse-proxy port and two enabled flags) as strings in the app-properties store, and reads
 * connector attributes from conf/server.xml under the catalina.base directory. The getters fill in
 * a default when the stored value is null or empty and write that default back, so the first read
 * persists it. Each server.xml reader builds its own parser with secure processing enabled. Each
 * one evaluates an XPath string against the Connector elements and falls back to a fixed value on
 * any exception. Setters do nothing when the store is null, but getters assume a non-null store.
 */
package com.torrovel.confluence.plugins.mockups;

import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.io.File;
import java.net.URI;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RtcServiceConfigurator
{
    /**
     * Keys into the shared app-properties store; every value under them is saved as a string, so
     * ports and flags are converted on write and parsed on read.
     */
    private static final String KEY_RTC_PROTOCOL  = "com.torrovel.wireframe.socketio.protocol";
    private static final String KEY_RTC_HOSTNAME  = "com.torrovel.wireframe.socketio.hostname";
    private static final String KEY_RTC_PATH  = "com.torrovel.wireframe.socketio.path";
    private static final String KEY_RTC_PORT      = "com.torrovel.wireframe.socketio.port";
    private static final String KEY_RTC_REVERSE_PROXY_PORT = "com.torrovel.wireframe.socketio.rpPort";
    private static final String KEY_RTC_ENABLED_STATUS = "com.torrovel.wireframe.rtc.enabledStatus";
    private static final String KEY_RTC_ENABLED = "com.torrovel.wireframe.rtc.enabled";
    
    private static final String DEFAULT_RTC_PROTOCOL = "http";
    private static final String DEFAULT_RTC_PATH = "/socket.io";
    private static final int DEFAULT_MAX_POST_SIZE = 2097152; // 2MB
    /**
     * Substituted when the connector's maxPostSize is -1.
     */
    private static final int INFINITE_MAX_POST_SIZE = 209715200; // 200MB
    private static final int DEFAULT_RTC_PORT = 9083;

    
    /**
     * Cache for getMaxPostSize, where 0 means not computed yet; once it is set to a non-zero
     * value, server.xml is not read again for this instance.
     */
    private int maxPostSize = 0;
    
    private final AppPropertiesMigrationFromBandana _appProps;  
    private static final Logger _logger = LoggerFactory.getLogger(RtcServiceConfigurator.class);
    private final XPath _xPath;
    /**
     * Used for the hostname fallback and the https check; isBaseUrlOnHttps calls startsWith on it,
     * so it must not be null.
     */
    private final String _atlassianBaseUrl;
    
    public RtcServiceConfigurator(BasService p_basService, AppPropertiesMigrationFromBandana p_appProps, String p_baseUrl) {
        _atlassianBaseUrl = p_baseUrl;
        _appProps = p_appProps;
        _logger.debug("RtcServiceConfigurator started");
        _xPath = XPathFactory.newInstance().newXPath();
    }
    
    /**
     * Clears only the connection keys and refreshes the store; the two enabled flags are kept, and
     * the next getter call recreates each default, e.g. rtcGetPath then returns and stores
     * "/socket.io".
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
     * Writes all five values in one go, with ports as decimal strings (9083 becomes "9083");
     * unlike rtcDeleteRtcConfig it does not call refresh.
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
     * A missing or empty value becomes "http", which is stored before it is returned.
     */
    public String rtcGetProtocol() {
        String protocol = _appProps.getString(KEY_RTC_PROTOCOL);
        if (protocol == null || protocol.isEmpty()) {
            protocol = DEFAULT_RTC_PROTOCOL;
            _appProps.setString(KEY_RTC_PROTOCOL, protocol);
        }
        return protocol;
    }
    
    public void rtcSetPath(String value) {
        if (_appProps != null) {
             _appProps.setString(KEY_RTC_PATH, value);
        }
    }
    
    public String rtcGetPath() {
        String path = _appProps.getString(KEY_RTC_PATH);
        if (path == null || path.isEmpty()) {
            path = DEFAULT_RTC_PATH;
            _appProps.setString(KEY_RTC_PATH, path);
        }
        return path;
    }
    
    /**
     * The order of checks matters: a keystore on a connector reports "HTTPS" even when the base
     * URL is https too, and "HTTP + SSL" means https only at the base URL. Each call parses
     * server.xml again.
     */
    public String rtcGetProtocolString() {
        String protocolString;
        if (isSslCertificateConfigured()) {
            protocolString = "HTTPS";
        } else if (isBaseUrlOnHttps()) {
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
     * When nothing is stored, the host part of the base URL is used, without scheme, port or path,
     * and saved. A malformed URL makes URI.create throw; the exception is swallowed, so the null
     * or empty stored value is returned. A URL with no scheme gives a null host, and that null is
     * stored.
     */
    public String rtcGetHostname() {
        String hostname;
        hostname = _appProps.getString(KEY_RTC_HOSTNAME);
        try {
            if (hostname == null || hostname.isEmpty()) {
                URI uri = URI.create(_atlassianBaseUrl);
                hostname = uri.getHost();
                _appProps.setString(KEY_RTC_HOSTNAME, hostname);
            }
        } catch (Exception e) {
        
        }
        return hostname;
    }

    
    /**
     * A missing value yields 9083, which is then stored. Non-numeric text such as "abc" makes
     * parseInt throw, and the exception is caught, so the default is returned while the stored
     * text stays unchanged.
     */
    public int rtcGetPort() {
        int port = DEFAULT_RTC_PORT;
        String value = _appProps.getString(KEY_RTC_PORT);
        try {
            if (value == null || value.isEmpty()) {
                port = DEFAULT_RTC_PORT;
                _appProps.setString(KEY_RTC_PORT, Integer.toString(port));
            }
            else {
                port = Integer.parseInt(value);
            }           
        }
        catch (Exception e) {
            
        }
        return port;
    }
    
    /**
     * Begins with the main port, so an empty value or unparsable text both resolve to
     * rtcGetPort(). A numeric value is written back in normal form, e.g. "08080" is stored as
     * "8080". An empty value is not persisted, so it keeps following the main port.
     */
    public int rtcGetRpPort() {
        int port;
        String value = _appProps.getString(KEY_RTC_REVERSE_PROXY_PORT);
        port = this.rtcGetPort();
        try {
            if (value == null || value.isEmpty()) {
                port = this.rtcGetPort();
            }
            else {
                port = Integer.parseInt(value);
                _appProps.setString(KEY_RTC_REVERSE_PROXY_PORT, Integer.toString(port));
            }           
        }
        catch (Exception e) {
            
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
     * Defaults to false and stores it; parseBoolean is true only for "true" in any letter case.
     */
    public boolean rtcGetEnabledStatus() {
        boolean status;
        String value = _appProps.getString(KEY_RTC_ENABLED_STATUS);
        if (value == null || value.isEmpty()) {
            status = false;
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
     * Unlike the status flag, a missing value defaults to true.
     */
    public boolean rtcGetEnabled() {
        boolean status;
        String value = _appProps.getString(KEY_RTC_ENABLED);
        if (value == null || value.isEmpty()) {
            status = true;
            _appProps.setString(KEY_RTC_ENABLED, Boolean.toString(status));           
        } else {
            status = Boolean.parseBoolean(value);
        }
        return status;
    }
    
    /**
     * Reads the first maxPostSize attribute found on a Connector. A missing attribute evaluates to
     * "", and parseInt then throws, which selects the 2MB default through the catch.
     */
    public int getMaxPostSize() {
        if (maxPostSize == 0) {
            try {
                // read an existing server.xml file
                String strServerXml = System.getProperty("catalina.base") + File.separator + "conf" + File.separator + "server.xml";
                _logger.debug("server.xml Filename = " + strServerXml);
                File serverXmlFile = new File(strServerXml);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

                DocumentBuilder builder = factory.newDocumentBuilder();
                Document serverXmlDoc = builder.parse(serverXmlFile);

                /* maxPostSize */
                XPathExpression xPathExpression = _xPath.compile("//Connector/@maxPostSize");
                int parsedMaxPostSize = Integer.parseInt(xPathExpression.evaluate(serverXmlDoc));
                _logger.debug("parsedMaxPostSize: " + parsedMaxPostSize);
                // Mapping examples: -1 gives 209715200, 0 gives 2097152, and 5000000 is kept as
                // is.
                switch (parsedMaxPostSize) {
                case -1:
                    maxPostSize = INFINITE_MAX_POST_SIZE;
                    break;
                case 0:
                    maxPostSize = DEFAULT_MAX_POST_SIZE;
                    break;
                default:
                    maxPostSize = parsedMaxPostSize;
                }
            }
            catch (Exception e) {
                // could not read server.xml, fall back to the default
                maxPostSize = DEFAULT_MAX_POST_SIZE;
            }
        }
        
        return maxPostSize;
    }
    
    
    /* check if Confluence Server is running on HTTPS */
    boolean isBaseUrlOnHttps() {
        return _atlassianBaseUrl.startsWith("https://");
    }
    
    /**
     * @return the connector address from server.xml, or "0.0.0.0" if none is set
     */
    String rtcConnectorAddress() {
        _logger.debug("starting rtcGetHostAddress");
        String rtcConnectorAddress;
        String rtcDefaultConnectorAddress = "0.0.0.0";
        try {
            // read an existing server.xml file
            String strServerXml = System.getProperty("catalina.base") + File.separator + "conf" + File.separator + "server.xml";
            _logger.debug("server.xml Filename = " + strServerXml);
            File serverXmlFile = new File(strServerXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document serverXmlDoc = builder.parse(serverXmlFile);

            /* rtcConnectorAddress */
            XPathExpression xPathExpression = _xPath.compile("//Connector/@address");
            // When several connectors exist, the value comes from the first Connector in document
            // order that carries an address attribute.
            rtcConnectorAddress = xPathExpression.evaluate(serverXmlDoc);
            if (rtcConnectorAddress == null || rtcConnectorAddress.isEmpty()) {
                rtcConnectorAddress = rtcDefaultConnectorAddress;
            }
            _logger.debug("rtcConnectorAddress: " + rtcConnectorAddress);
        }
        catch (Exception e) {
            _logger.debug("can't read rtcConnectorAddress, so set to default " + rtcDefaultConnectorAddress);
            rtcConnectorAddress = rtcDefaultConnectorAddress;
        }
        return rtcConnectorAddress;
    }
    
    /**
     * Filled in as a side effect of isSslCertificateConfigured. They keep the values of the last
     * call, including partial values when that call threw part-way.
     */
    String keyStoreType;
    String keyStoreFilename;
    String keyStorePass;
    
    /**
     * @return true if ssl is configured
     */
    boolean isSslCertificateConfigured() {
        // Stays false on any exception, so a missing or unreadable server.xml means SSL is not
        // configured.
        boolean ret = false;
        _logger.debug("starting SSL config");
        _logger.debug("catalina.base = " + System.getProperty("catalina.base"));
        try {
            // read an existing server.xml file
            String strServerXml = System.getProperty("catalina.base") + File.separator + "conf" + File.separator + "server.xml";
            _logger.debug("server.xml Filename = " + strServerXml);
            File serverXmlFile = new File(strServerXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document serverXmlDoc = builder.parse(serverXmlFile);

            /* keystorePass */
            XPathExpression xPathExpression = _xPath.compile("//Connector/@keystorePass");
            // Each keystore attribute is looked up on its own, so the password and the file may
            // come from different Connector elements.
            keyStorePass = xPathExpression.evaluate(serverXmlDoc);

            /* keyStoreFilename */
            xPathExpression = _xPath.compile("//Connector/@keystoreFile");
            keyStoreFilename = xPathExpression.evaluate(serverXmlDoc);
            _logger.debug("FILE: " + keyStoreFilename);

            /* keyStoreType */
            xPathExpression = _xPath.compile("//Connector/@keystoreType");
            keyStoreType = xPathExpression.evaluate(serverXmlDoc);
            // Because the type gets a default, only the file and the password decide the result.
            if (keyStoreType == null || keyStoreType.isEmpty()) {
                keyStoreType = "JKS";
            }
            _logger.debug("TYPE: " + keyStoreType);

            // True only when both keystoreFile and keystorePass are non-empty; the keyStoreType
            // checks cannot fail after the default above.
            if (keyStoreFilename == null || keyStoreFilename.isEmpty() || keyStoreType == null || keyStoreType.isEmpty() || keyStorePass == null
                    || keyStorePass.isEmpty()) {
                _logger.debug("no SSL protocol configured");
                ret = false;
            } else {
                ret = true;
            }
        }
        catch (Exception e) {
            _logger.error("Getting KeyStore info failed: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

}
