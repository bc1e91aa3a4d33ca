package com.pr.itsolutions.geoaid.helper;

import i5.z_2;

import java.util.concurrent.TimeUnit;

import o6.u_2;

public class ApiFactory {

    private static z_2.a_2 clientBuilder = new z_2.a_2();
    private static u_2.b_2 retrofitBuilder = new u_2.b_2()
            .c("https://geoaid.pl")
            .a(p6.a_2.f());

    /**
     * Every call rebuilds the client with timeouts of 3, 5 and 4 seconds on the shared static
     * builders, then creates a proxy for the API interface.
     */
    public static <S> S create(Class<S> apiClass) {
        z_2 client = clientBuilder
                .c(3, TimeUnit.SECONDS)
                .I(5, TimeUnit.SECONDS)
                .J(4, TimeUnit.SECONDS)
                .b();

        retrofitBuilder.f(client);
        u_2 retrofit = retrofitBuilder.d();
        return retrofit.b(apiClass);
    }
}
