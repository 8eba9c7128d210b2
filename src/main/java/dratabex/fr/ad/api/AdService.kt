/*
 * Declares three GET endpoints for Retrofit. Each one sends the caller's key in the Authorization
 * header and returns an RxJava Single parsed from JSON by Gson. The companion holds mutable
 * settings: the logging interceptor, the OkHttp builder and the base address. The service getter
 * reads these settings on every access, so a change to baseUrl or httpClient affects only services
 * obtained afterwards.
 */
package dratabex.fr.ad.api

import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query
import dratabex.fr.ad.api.model.NewsResult
import dratabex.fr.ad.api.model.PoiResult
import dratabex.fr.ad.api.model.PromoResult

interface AdService {

    @GET("news")
    @Headers("Accept: application/json")
    fun news(@Header("Authorization") authKey: String): Single<NewsResult>

    /**
     * The four filter flags go out as Ints. Because searchText is non-null, the search parameter
     * is added to every request.
     */
    @GET("poi")
    @Headers("Accept: application/json")
    fun poi(@Header("Authorization") authKey: String,
            @Query("lat") lat: Double,
            @Query("lng") lng: Double,
            @Query("radius") radius: Int,
            @Query("centre") center: Int,
            @Query("garage") garage: Int,
            @Query("pieces") pieces: Int,
            @Query("atelier") atelier: Int,
            @Query("reglementaire") reglementaire: Int,
            @Query("search") searchText: String): Single<PoiResult>

    @GET("promotions")
    @Headers("Accept: application/json")
    fun promo(@Header("Authorization") authKey: String): Single<PromoResult>


    companion object {

        // The authorization key is masked, so it never reaches the log.
        var logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY).apply { redactHeader("Authorization") }
        // This holds a builder rather than a client, so every service access builds a fresh
        // OkHttpClient from it.
        var httpClient = OkHttpClient.Builder().addInterceptor(logging)

        // The API's address; a run or a test points it at another server, such as the stub's.
        var baseUrl = "https://api.example/"

        // Each read creates a new Retrofit instance and a new proxy, so a caller that wants one
        // shared client should keep the returned value.
        val service: AdService
            get() {
                val retrofit = Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build()

                return retrofit.create(AdService::class.java)
            }
    }
}
