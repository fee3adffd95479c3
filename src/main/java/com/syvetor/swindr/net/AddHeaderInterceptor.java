/*
 * Adds four X-APP headers to each request before it goes on down the OkHttp chain: a fixed app
 * type, the client version, the device_token from the "setting" preferences and the value of
 * MarketUtils.getTelImei.
 */
package com.syvetor.swindr.net;

import android.content.Context;

import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.utils.MarketUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request original = chain.request();

        // header() replaces any header of the same name; dots are cut from the version, so 1.2.3
        // goes out as 123, and a missing device_token sends an empty X-DEVICE-ID.
        Request request = original.newBuilder()
                .header("X-APP-TYPE", "2")
                .header("X-APP-VERSION", MarketUtils.GetClientVersion(SwindrApplication.getGlobalContext()).replace(".",""))
                .header("X-DEVICE-ID", SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("device_token", ""))
                .header("X-APP-DEVICE", MarketUtils.getTelImei(SwindrApplication.getGlobalContext()))
                .build();

        return chain.proceed(request);
    }
}
