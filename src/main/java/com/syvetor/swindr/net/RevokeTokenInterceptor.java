package com.syvetor.swindr.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.model.TokenInfo;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A 401 means the token has expired: the session is renewed with the saved secret and the
 * request is sent once more with the new token. If renewal fails, the 401 goes on to
 * BaseCallback, which signs out. A 403 means the account was disabled.
 */
public class RevokeTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        SharedPreferences sp = SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The token this request carries, in its query or its form.
        String sentWith = request.url().queryParameter("token");
        if (sentWith == null && request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            for (int i = 0; i < body.size(); i++) {
                if (body.name(i).equals("token")) {
                    sentWith = body.value(i);
                }
            }
        }
        Response response = chain.proceed(request);

        if (response.code() == 403) {
            SwindrApplication.getGlobalContext().sendBroadcast(new Intent("com.syvetor.swindr.userblock"));
        } else if (response.code() == 401 && !request.url().encodedPath().endsWith("revoke_token")) {
            String token;
            synchronized (RevokeTokenInterceptor.class) {
                // A request answered meanwhile may have renewed the session from the token this one
                // carries: the renewed token is used.
                token = sp.getString("token", "");
                if (token.equals(sentWith)) {
                    TokenInfo tokenInfo = ApiClient.revokeToken();
                    token = tokenInfo == null ? null : tokenInfo.token;
                }
            }
            if (token != null) {
                response.close();
                Request.Builder builder = request.newBuilder();
                if (request.url().queryParameter("token") != null) {
                    builder.url(request.url().newBuilder().setQueryParameter("token", token).build());
                }
                if (request.body() instanceof FormBody) {
                    FormBody body = (FormBody) request.body();
                    FormBody.Builder form = new FormBody.Builder();
                    for (int i = 0; i < body.size(); i++) {
                        form.add(body.name(i), body.name(i).equals("token") ? token : body.value(i));
                    }
                    builder.post(form.build());
                }
                return chain.proceed(builder.build());
            }
        }
        return response;
    }
}
