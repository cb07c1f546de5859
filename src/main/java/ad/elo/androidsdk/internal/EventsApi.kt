package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * POSTs a fully formed event URL (e.g. an impression or click URL), attaching
 * the `X-Elo-State` header.
 *
 * Uses `@Url` so the full URL is passed per call.
 */
interface EventsApi {
    @POST
    suspend fun ping(
        @Url url: String,
        @Header("X-Elo-State") stateHeader: String?,
    ): Response<Unit>
}
