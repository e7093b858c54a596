package app.api;

import app.rx.ApiObservable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;

public interface HealthApi {
    @GET("/v1/auth/health")
    ApiObservable<Response<ResponseBody>> checkHealth();
}
