/*
 * Builds the single ApiService the app shares and wraps the calls that need extra work. init must
 * run first, since every other method reads the static sApiService set there. Requests pass
 * AddHeaderInterceptor and then RevokeTokenInterceptor, time out after ten seconds and have their
 * answers posted to the main looper. loginUser and revokeToken both use the "setting" preferences:
 * the first stores the signed-in user, the second reads token and secret from there.
 */
package com.syvetor.swindr.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.TokenInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.utils.MarketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {

    private static final String API_BASE_URL="https://api.dating-app.example/";

    /**
     * Null until init runs; getApiService hands out this one instance.
     */
    private static ApiService sApiService;

    public static void init() {

        // OkHttp runs application interceptors in the order added, so the app headers are already
        // on the request when RevokeTokenInterceptor sees it.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new RevokeTokenInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("swindr.api", API_BASE_URL))
                .client(builder.build())
                // Answers reach the callbacks on the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .addConverterFactory(NsaConvertFactory.create())
                .build();

        sApiService = retrofit.create(ApiService.class);
    }

    /**
     * Signs in with a fresh nonce; on success the session, the profile and its comments are saved
     * before the callback gets the answer (without the user, which the screens read from "setting").
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loginUser(final String userName, final String userPwd, final Callback<Result<Void>> callback) {
        // The current milliseconds serve as nonce: the string is sent on its own and appended to
        // the once-encrypted password before the second encrypt, so pass differs on every call.
        String nonce = String.valueOf(System.currentTimeMillis());
        sApiService.loginUser(userName, MarketUtils.encrypt(MarketUtils.encrypt(userPwd) + nonce), nonce, 1).enqueue(new Callback<Result<UserInfo>>() {
            @Override
            public void onResponse(Call<Result<UserInfo>> call, Response<Result<UserInfo>> response) {
                Result<UserInfo> result = response.body();
                // With an empty body or a failed result nothing is stored and the answer is
                // forwarded as it came.
                if (result != null && result.isSuccessful()) {
                    MarketUtils.SaveUserInfo_Login(SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE), result.data);
                    // comments must be read here, before data is cleared on the next line.
                    SwindrApplication.getInstance().set_commentInfo(result.data.comments);
                    result.data = null;
                }
                // Raw casts let the Result<UserInfo> call and response reach a
                // Callback<Result<Void>>; after a success its data is already null.
                callback.onResponse((Call) call, (Response) response);
            }

            @Override
            public void onFailure(Call<Result<UserInfo>> call, Throwable t) {
                callback.onFailure((Call) call, t);
            }
        });
    }

    /**
     * Runs revoke_token synchronously on the calling thread, with empty strings when token or
     * secret is absent. Returns the new TokenInfo after MarketUtils.saveTokenInfo, or null when
     * the body is missing or unsuccessful; I/O errors surface as IOException.
     */
    @Nullable
    public static TokenInfo revokeToken() throws IOException {
        SharedPreferences sp = SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        String token = sp.getString("token", "");
        String secret = sp.getString("secret", "");

        Call<Result<TokenInfo>> call = ApiClient.getApiService().revokeToken(token, secret);
        Response<Result<TokenInfo>> response = call.execute();
        if (response != null) {
            Result<TokenInfo> result = response.body();
            if (result != null && result.isSuccessful()) {
                TokenInfo tokenInfo = result.data;
                MarketUtils.saveTokenInfo(tokenInfo);
                return tokenInfo;
            }
        }

        return null;
    }

    /**
     * Passes the callback straight to Retrofit; a BaseCallback<List<Country>> fits this parameter.
     */
    public static void listCountries(Callback<Result<List<Country>>> callback) {

        sApiService.listCountries().enqueue(callback);
    }

    public static ApiService getApiService() {
        return sApiService;
    }
}
