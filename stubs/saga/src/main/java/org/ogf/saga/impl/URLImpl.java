// Stand-in: implementation of the SAGA API written for this project; URL parsing.
package org.ogf.saga.impl;

import java.net.URI;
import java.net.URISyntaxException;

import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.url.URL;

/**
 * A URL scheme://[userinfo@]host[:port]/path. Well-formed URLs are decoded as by
 * {@link java.net.URI}; strings that are not valid URIs (a path with a space, say, as built by
 * concatenating decoded paths) are split by hand and kept undecoded.
 */
public class URLImpl implements URL {

    private final String string;
    private final String scheme;
    private final String userInfo;
    private final String host;
    private final int port;
    private final String path;

    private URLImpl(String string, String scheme, String userInfo, String host, int port,
            String path) {
        this.string = string;
        this.scheme = scheme;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.path = path == null ? "" : path;
    }

    public static URLImpl parse(String s) throws BadParameterException {
        if (s == null || s.isEmpty()) {
            throw new BadParameterException("Empty URL");
        }
        try {
            URI uri = new URI(s);
            // A registry-based authority (e.g. a host name with "_") leaves the host null.
            if (uri.getRawAuthority() == null || uri.getHost() != null) {
                String p = uri.getPath();
                if (p == null) {
                    // Opaque URI such as "file:x": keep its scheme-specific part as the path.
                    p = uri.getSchemeSpecificPart();
                }
                return new URLImpl(s, uri.getScheme(), uri.getUserInfo(), uri.getHost(),
                        uri.getPort(), p);
            }
            return parseRaw(s);
        } catch (URISyntaxException e) {
            return parseRaw(s);
        }
    }

    private static URLImpl parseRaw(String s) throws BadParameterException {
        int sep = s.indexOf("://");
        if (sep <= 0) {
            // A relative path.
            return new URLImpl(s, null, null, null, -1, s);
        }
        String scheme = s.substring(0, sep);
        String rest = s.substring(sep + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        String host = authority;
        int port = -1;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            host = authority.substring(0, colon);
            String p = authority.substring(colon + 1);
            if (!p.isEmpty()) {
                try {
                    port = Integer.parseInt(p);
                } catch (NumberFormatException e) {
                    throw new BadParameterException("Bad port in URL '" + s + "'");
                }
            }
        }
        return new URLImpl(s, scheme, userInfo, host.isEmpty() ? null : host, port, path);
    }

    /**
     * @return the URL for a name: the name itself when it has a scheme, else the name taken
     *         relative to this URL's path
     */
    URLImpl resolve(URL name) throws BadParameterException {
        if (name.getScheme() != null) {
            return name instanceof URLImpl ? (URLImpl) name : parse(name.getString());
        }
        String p = name.getPath();
        if (!p.startsWith("/")) {
            p = path.endsWith("/") ? path + p : path + "/" + p;
        }
        return withPath(p);
    }

    /** @return this URL with another path */
    URLImpl withPath(String p) {
        String s = scheme == null ? p
                : scheme + "://" + (userInfo != null ? userInfo + "@" : "")
                        + (host != null ? host : "") + (port >= 0 ? ":" + port : "") + p;
        return new URLImpl(s, scheme, userInfo, host, port, p);
    }

    /** @return the user part of the user info, or null */
    String getUser() {
        if (userInfo == null || userInfo.isEmpty()) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return colon < 0 ? userInfo : userInfo.substring(0, colon);
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
