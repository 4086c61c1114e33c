package com.galrivia.io.services;

import com.galrivia.io.models.RequestNotificaton;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class CountryService {

    public interface API {
        /*Firebase Cloud Messaging's legacy HTTP API*/
        @POST("fcm/send")
        Call<ResponseBody> sendChatNotification(@Body RequestNotificaton requestNotificaton);
    }

    /*The base URL is the system property fcm.url, else Firebase Cloud Messaging's*/
    public API getAPI() {
        // Built anew on each call, so a later fcm.url takes effect; Retrofit requires the base URL
        // to end in "/".
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("fcm.url", "https://fcm.googleapis.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
    }
}
