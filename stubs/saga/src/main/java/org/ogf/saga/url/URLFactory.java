// Stand-in: SAGA API (org.ogf.saga) written for this project; creates URLs.
package org.ogf.saga.url;

import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.impl.URLImpl;

public class URLFactory {

    /**
     * @throws BadParameterException if the string is empty or its authority cannot be parsed
     */
    public static URL createURL(String url) throws BadParameterException {
        return URLImpl.parse(url);
    }
}
