/*
 * Retrofit POST that enrolls an agent certificate; encoded = true inserts the company id into the
 * path exactly as given, without Retrofit percent-encoding it, and the region travels as the
 * cregion query parameter.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.AgentCertRequest;
import com.pelsavio.tmws.android.agent.model.AgentCertResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CertEnrollmentApi {

    @POST("/certsvc/ext/v1/enrollment/companies/{company_id}/certificates")
    Observable<AgentCertResponse> enrollCertificate(
            @Path(value = "company_id", encoded = true) String companyId,
            @Query("cregion") String region,
            @Body AgentCertRequest agentCertRequest
    );
}
