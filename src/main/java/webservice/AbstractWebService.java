/*
 * Sends a string body as an HTTP PUT through OkHttp and hands the status code and body bytes to a
 * callback, or to onResponse when none is given. putAsync moves the work onto a single background
 * thread when called from the main thread. From there sendWithRetry calls execute, which builds
 * the request and passes it to execute2 for the network call. When the first attempt answers 453,
 * the renewed token from the response header is stored and that answer is withheld from the
 * callback. The request is then sent once more to the URL returned by appendTokenToUrl.
 */
package webservice;

import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class AbstractWebService {
    /**
     * A single thread, so requests started from the main thread run one after another.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();

    // Set while the first attempt of sendWithRetry runs, so a 453 answer is delivered only once.
    private final ThreadLocal<Boolean> holdRetryResult = new ThreadLocal<>();

    /**
     * Closes the body and then the response; failures are only printed.
     */
    public static void closeResponse(Response response) {
        if (response != null) {
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for every request in execute2; an exception thrown here leaves the result at -5.
     */
    public abstract OkHttpClient createClient() throws Exception;

    /**
     * Returns null when the URL cannot be used, which execute turns into -1 without calling any
     * callback.
     */
    public static Request.Builder buildRequest(String url, String contentType) {
        Request.Builder requestBuilder = new Request.Builder();
        try {
            requestBuilder.url(url);
            if (contentType != null) {
                requestBuilder.header("Content-Type", contentType);
            }
        } catch (Exception e) {
            Log.warn("DalvavanWebService", "Invalid server: " + url);
            e.printStackTrace();
            requestBuilder = null;
        }
        return requestBuilder;
    }

    public abstract void onResponse(int httpStatusCode, byte[] responseBody);

    /**
     * -1 stands for no response.
     */
    public static int getStatusCode(Response response) {
        int statusCode = -1;
        if (response != null) {
            statusCode = response.code();
        }
        return statusCode;
    }

    /**
     * Only a 453 result triggers the second attempt, and that attempt's result, whatever it is,
     * goes to the callback. The flag is cleared in finally so it does not carry over to a later
     * call on the same executor thread.
     */
    private void sendWithRetry(String url, String contentType, String str, ResponseCallback callback) {
        try {
            int rc;
            holdRetryResult.set(Boolean.TRUE);
            try {
                rc = execute(url, contentType, str, callback);
            } finally {
                holdRetryResult.remove();
            }
            if (rc == 453) {
                execute(DalvavanServer.appendTokenToUrl(url), contentType, str, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void runOnExecutor(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs inline on any thread other than the main one, so the caller blocks until the request
     * finishes.
     */
    public void runInBackground(Runnable runnable) {
        if (isMainThread()) {
            runOnExecutor(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Failures map to negative codes: -6 timeout, -8 failed connection, -7 unknown host, -9 SSL
     * error, and -5 when the network is unavailable or another error occurs before a status is
     * read.
     */
    public int execute2(Request.Builder requestBuilder, final ResponseCallback callback) {
        Response response = null;
        byte[] body = null;
        Request request = null;
        int responseCode = -5;
        try {
            request = requestBuilder.build();
            if (StringHelper.isNetworkAvailable()) {
                Call call = createClient().newCall(request);
                // Runs the call synchronously while recording its timing.
                response = FirebasePerfOkHttpClient.execute(call);
                Log.warn("DalvavanWebService", "response: " + response);
                responseCode = getStatusCode(response);
                ResponseBody entity = response.body();
                if (entity != null) {
                    body = entity.bytes();
                }
            }
        } catch (SocketTimeoutException e) {
            Log.warn("DalvavanWebService", "timeout: " + request.url());
            responseCode = -6;
        } catch (ConnectException e) {
            Log.warn("DalvavanWebService", "Failed to connect: " + request.url());
            responseCode = -8;
        } catch (UnknownHostException e) {
            Log.warn("DalvavanWebService", "unknown host: " + request.url());
            responseCode = -7;
        } catch (SSLException e) {
            Log.warn("DalvavanWebService", "SSLException: " + request.url());
            responseCode = -9;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.debug("DalvavanWebService", "response statusCode: " + responseCode);

        // Stores a renewed token before any retry is sent.
        updateTokenFromResponse(response, responseCode);

        if (callback != null) {
            // With no callback, onResponse receives every result, including a 453 first attempt.
            if (!(responseCode == 453 && Boolean.TRUE.equals(holdRetryResult.get()))) {
                callback.onPostExecute(responseCode, body);
            }
        } else {
            onResponse(responseCode, body);
        }

        // Closed only after the body has been read into memory.
        closeResponse(response);

        return responseCode;
    }

    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public void putAsync(String url, String contentType, String str, ResponseCallback callback) {
        runInBackground(() -> sendWithRetry(url, contentType, str, callback));
    }

    public void putXmlAsync(String url, String str, ResponseCallback callback) {
        putAsync(url, "application/xml", str, callback);
    }


    /**
     * Returns the status code from execute2, or -1 when the request cannot be built.
     */
    public final int execute(String url, String type, String str, ResponseCallback callback) {
        Log.warn("DalvavanWebService", "put url: " + url + ", contentType: " + type + ", data: \n" + str);
        Request.Builder req = buildRequest(url, type);

        if (null != req) {

            RequestBody entity = RequestBody.create(MediaType.parse(type), str);
            req.put(entity);
            return execute2(req, callback);
        }
        return -1;
    }

    /**
     * Only a 453 response's wf-renew-token header is saved; a 453 code here always comes from a
     * non-null response.
     */
    public final void updateTokenFromResponse(Response response, int responseCode) {
        if (responseCode == 453) {
            String token = response.header("wf-renew-token", null);
            if (token != null) {
                WFConfigStorage.WF_JWT_TOKEN.set(token);
            }
        }
    }


}
