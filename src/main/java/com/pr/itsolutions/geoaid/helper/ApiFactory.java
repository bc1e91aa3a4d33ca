/*
 * Builds Retrofit service proxies whose requests all pass through one OkHttp interceptor, which
 * swaps each request's URL for what AppController.serverUrl returns for it. The base URL and any
 * @Url value are only inputs to that mapping. Both builders are static and shared, so every create
 * call reconfigures and rebuilds the same ones.
 */
package com.pr.itsolutions.geoaid.helper;

import com.pr.itsolutions.geoaid.app.AppController;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ApiFactory {

    private static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(AppController.serverUrl(chain.request().url().toString())).build()));
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl("https://geoaid.pl")
            .addConverterFactory(JacksonConverterFactory.create());

    public static <S> S create(Class<S> apiClass) {
        // The timeouts are set again on the shared builder on each call: connect 3 s, read 5 s,
        // write 4 s.
        OkHttpClient client = clientBuilder
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();

        retrofitBuilder.client(client);
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(apiClass);
    }
}
