// Stand-in: SAGA API (org.ogf.saga) written for this project; a parsed URL.
package org.ogf.saga.url;

public interface URL {

    /** @return the scheme ("ftp", "file", ...), or null for a relative URL */
    String getScheme();

    /** @return the host, or null */
    String getHost();

    /** @return the port, or -1 when the URL names none */
    int getPort();

    /** @return the path, decoded; "" when the URL has none */
    String getPath();

    /** @return the URL as it was given */
    String getString();
}
