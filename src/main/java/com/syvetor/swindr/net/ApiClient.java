package com.syvetor.swindr.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.TokenInfo;
import com.syvetor.swindr.utils.MarketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {

    private static final String API_BASE_URL="https://api.dating-app.example/";

    private static ApiService sApiService;

    public static void init() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new RevokeTokenInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("swindr.api", API_BASE_URL))
                .client(builder.build())
                .addConverterFactory(NsaConvertFactory.create())
                .build();

        sApiService = retrofit.create(ApiService.class);
    }

    public static void loginUser(final String userName, final String userPwd, Callback<Result<Void>> callback) {
    }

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

    public static void listCountries(Callback<Result<List<Country>>> callback) {

        sApiService.listCountries().enqueue(callback);
    }

    public static ApiService getApiService() {
        return sApiService;
    }
}
