/*
 * Retrofit GET of a PAC file at a caller-supplied, already encoded path; @Streaming leaves the
 * body unbuffered, and the If-None-Match header lets the server reply 304.
 */
package app.api;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface PacFileApi {

    @Streaming
    @GET("{path}")
    Observable<Response<ResponseBody>> downloadPacFile(@Header("If-None-Match") String eTag, @Path(value = "path", encoded = true) String path);
}
