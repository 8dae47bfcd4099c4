/*
 * Declares one Retrofit GET call whose path is consulta and whose query carries p1 to p8.
 */
package com.sms.kontrol;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RetrofitAPI {
    /**
     * Retrofit leaves out any query parameter passed as null.
     */
    @GET("{consulta}")
    Call<ResponseBody> getCourse(@Path("consulta") String consulta, @Query("p1") String p1, @Query("p2") String p2, @Query("p3") String p3, @Query("p4") String p4, @Query("p5") String p5, @Query("p6") String p6, @Query("p7") String p7, @Query("p8") String p8);
}
