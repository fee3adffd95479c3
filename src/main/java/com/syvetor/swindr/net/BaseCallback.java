/*
 * Turns Retrofit's two callbacks into onSuccess, which gets only the unwrapped data, and onFail,
 * which gets the throwable or the response. Both Retrofit methods are final, so subclasses shape
 * the behaviour only through these two. The default onFail toasts a network error, the HTTP code
 * or the server's error text, and on a 401 signs the user out and opens ActivityLogOrReg.
 */
package com.syvetor.swindr.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.activity.ActivityLogOrReg;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.utils.VLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T> implements Callback<Result<T>> {

    /**
     * A 2xx whose Result is missing or unsuccessful still counts as a failure; both failure paths
     * pass the response and a null throwable.
     */
    @Override
    public final void onResponse(Call<Result<T>> call, Response<Result<T>> response) {

        if (response.isSuccessful()) {

            Result<T> result = response.body();
            if (result != null && result.isSuccessful()) {
                onSuccess(call, result.data);
            } else {
                onFail(call, null, response);
            }
        } else {
            onFail(call, null, response);
        }
    }

    /**
     * Transport failures have no response, which onFail treats as a network error.
     */
    @Override
    public final void onFailure(Call<Result<T>> call, Throwable t) {
        onFail(call, t, null);
    }

    protected abstract void onSuccess(Call<Result<T>> call, T data);

    /**
     * Subclasses may override; the 401 sign-out happens only here, so an override that skips super
     * skips it too. A 500, for example, shows a toast reading 500.
     */
    protected void onFail(Call<Result<T>> call, @Nullable Throwable t,
                                 @Nullable Response<Result<T>> response) {

        VLog.w("onFail, t: %s, code: %s", t, response == null ? null : response.code());

        Context cxt = SwindrApplication.getGlobalContext();
        if (t != null || response == null) {

            Toast.makeText(cxt, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (!response.isSuccessful()){
            if (response.code() == 401) {
                // Session no longer valid: drop the stored user and go back to login
                SharedPreferences sp = cxt.getSharedPreferences("setting", Context.MODE_PRIVATE);
                // A request sent after the sign-out finds it done already.
                if (sp.getString("token", "").length() > 0) {
                    MarketUtils.ClearUserInfo(sp);
                    Intent intent = new Intent(cxt, ActivityLogOrReg.class);
                    // Starting an activity from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cxt.startActivity(intent);
                }
            } else {
                Toast.makeText(cxt, String.valueOf(response.code()), Toast.LENGTH_SHORT).show();
            }
        } else {
            Result<T> result = response.body();
            // Reached only for a 2xx: a null body ends silently and a successful Result needs no
            // message; otherwise result.error is shown.
            if (result == null || result.isSuccessful()) {
                return;
            }

            Toast.makeText(cxt, result.error, Toast.LENGTH_SHORT).show();
        }
    }


}
