/*
 * Retrofit callback for an Api_Base request that does nothing with responses and only logs
 * failures.
 */
package kr.co.ixbetor.android.activity

import android.util.Log
import kr.co.ixbetor.android.api.Api_Base
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenCallback : Callback<Api_Base> {
    override fun onResponse(call: Call<Api_Base>, response: Response<Api_Base>) {
    }

    override fun onFailure(call: Call<Api_Base>, t: Throwable) {
        Log.d("retro", "error =========" + t)
    }
}
