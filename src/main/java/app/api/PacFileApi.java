package app.api;

import app.rx.ApiObservable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface PacFileApi {

    @Streaming
    @GET("{path}")
    ApiObservable<Response<ResponseBody>> downloadPacFile(@Header("If-None-Match") String eTag, @Path(value = "path", encoded = true) String path);
}
