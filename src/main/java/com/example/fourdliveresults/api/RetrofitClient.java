package com.example.fourdliveresults.api;

import com.example.fourdliveresults.GlobalData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the app, for GlobalData's base_url (which the system property
 * base_url may point at another server, a test's or a local run's).
 */
public class RetrofitClient {

    public static final RetrofitClient instance = new RetrofitClient();

    private Api api;
    private String apiUrl;

    private RetrofitClient() {
    }

    /**
     * The instance is built eagerly at class load, so this only returns it.
     */
    public static synchronized RetrofitClient getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads never build or swap the client at once.
     */
    public synchronized Api getApi() {
        String url = new GlobalData().getBase_url();
        // A changed base_url rebuilds the client on the next call. Otherwise the cached Api is
        // reused.
        if (api == null || !url.equals(apiUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            api = retrofit.create(Api.class);
            apiUrl = url;
        }
        return api;
    }
}
