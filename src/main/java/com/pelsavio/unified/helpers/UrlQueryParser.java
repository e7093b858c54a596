/*
 * Splits a URI's raw query into name and value pairs in order, URL-decoding each part with the
 * given charset. parse hands a Scanner over the query to parseInto, which splits on & and then on
 * =.
 */
package com.pelsavio.unified.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class UrlQueryParser {
    public static List<QueryParam> parse(URI uri, String enc)
            throws UnsupportedEncodingException {
        // With no query, the shared immutable empty list is returned, so callers must not add to
        // it.
        List<QueryParam> results = Collections.emptyList();
        String q = uri.getRawQuery();
        if (q != null && q.length() > 0) {
            results = new ArrayList<QueryParam>();
            parseInto(results, new Scanner(q), enc);
        }
        return results;
    }

    public static void parseInto(List<QueryParam> results, Scanner s, String enc)
            throws UnsupportedEncodingException {

        s.useDelimiter("&");
        while (s.hasNext()) {
            String name;
            String string = s.next();
            // split drops trailing empty strings, so "a=" and "a" both give a null value, "=b"
            // gives an empty name, and "a=b=c" throws IllegalArgumentException.
            String[] seperateItem = string.split("=");
            if (seperateItem.length == 0 || seperateItem.length > 2)
                throw new IllegalArgumentException("bad parameter");

            // An unknown enc makes URLDecoder throw UnsupportedEncodingException, which ends
            // parsing and leaves earlier pairs in results.
            name = URLDecoder.decode(seperateItem[0], enc);

            String value = null;
            if (seperateItem.length == 2)
                value = URLDecoder.decode(seperateItem[1], enc);

            results.add(new QueryParam(name, value));
        }
    }

    public static class QueryParam {

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String name;
        public String value;
    }
}
