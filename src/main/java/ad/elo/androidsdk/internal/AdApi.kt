package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** Retrofit service for requesting ads. */
interface AdApi {
    /**
     * Requests an ad. When [stateHeader] is null, the X-Elo-State header is omitted.
     */
    @POST("ad/request")
    suspend fun requestAd(
        @Header("X-Elo-State") stateHeader: String?,
        @Body request: AdRequest,
    ): Response<AdResponse>
}
