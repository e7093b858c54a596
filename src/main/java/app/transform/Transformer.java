/*
 * Declares one operation that maps an HttpRequest2 to a resulting HttpRequest2.
 */
package app.transform;

import app.http.HttpRequest2;

public interface Transformer {
    HttpRequest2 apply(HttpRequest2 httpRequest);
}
