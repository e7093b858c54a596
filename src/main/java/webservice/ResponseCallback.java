/*
 * Receives the status code and response body of a finished request.
 */
package webservice;

public interface ResponseCallback {
    void onPostExecute(int statusCode, byte[] responseBody);
}
