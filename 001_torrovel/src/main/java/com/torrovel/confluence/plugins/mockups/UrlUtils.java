package com.torrovel.confluence.plugins.mockups;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;

public class UrlUtils {

    /**
     * True for an absolute http or https URL with a host. Where the host points is checked by
     * resolveAndValidate before any connection to another site; URLs of this site are read from
     * the attachments, not fetched.
     */
    public static boolean isSafeUrl(String url) {
        return parse(url) != null;
    }

    /**
     * Null unless the URL passes isSafeUrl and every address of its host is public (not loopback,
     * link-local, private, any-local or multicast). For http the result names the checked address,
     * so no second lookup can change the target, and getOriginalHost() gives the Host header. For
     * https the host name is kept, as the certificate check needs it.
     */
    public static ResolvedUrl resolveAndValidate(String url) {
        URL u = parse(url);
        if (u == null) {
            return null;
        }
        try {
            InetAddress[] addresses = InetAddress.getAllByName(u.getHost());
            for (InetAddress a : addresses) {
                if (a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress() || a.isAnyLocalAddress()
                        || a.isMulticastAddress() || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
                    return null;
                }
            }
            if (u.getProtocol().equals("https")) {
                return new ResolvedUrl(u, null);
            }
            URL pinned = new URL(u.getProtocol(), addresses[0].getHostAddress(), u.getPort(), u.getFile());
            return new ResolvedUrl(pinned, u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the host's second-level label, or the host itself when it has a single label, is
     * the given name: "localhost" for http://localhost:8090/wiki, "vendorstaging" for
     * https://wiki.vendorstaging.com. False for an IP address or a malformed URL.
     */
    public static boolean isMainDomain(String url, String domain) {
        try {
            String[] labels = new URL(url).getHost().split("\\.");
            String mainDomain = labels.length > 1 ? labels[labels.length - 2] : labels[0];
            return mainDomain.equalsIgnoreCase(domain);
        } catch (Exception e) {
            return false;
        }
    }

    private static URL parse(String url) {
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            if ((protocol.equals("http") || protocol.equals("https")) && !u.getHost().isEmpty()) {
                return u;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static class ResolvedUrl {
        private final URL _url;
        private final String _originalHost;

        public ResolvedUrl(URL url, String originalHost) {
            _url = url;
            _originalHost = originalHost;
        }

        public URL getUrl() {
            return _url;
        }

        public String getOriginalHost() {
            return _originalHost;
        }
    }
}
