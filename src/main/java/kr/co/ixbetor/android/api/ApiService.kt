package kr.co.ixbetor.android.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The guide server's list of photo guides, and the shop server's device token call.
 */
interface ApiService {
    @GET("guides")
    fun callGuides(): Call<ApiGuide>

    @FormUrlEncoded
    @POST("token")
    fun callSample(@FieldMap params: Map<String, String>): Call<Any>
}
