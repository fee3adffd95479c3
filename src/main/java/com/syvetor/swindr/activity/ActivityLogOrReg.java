/*
 * A sign-in screen whose layout holds two panels, sign-in and password reset, swapped by
 * showReset, which also sets the title and the top bar's left button. All five text buttons share
 * onClick. It reads fields through text, so an empty field stops the action after one toast.
 * Sign-in goes through ApiClient.loginUser and then opens the next screen. Sending a reset code
 * and resetting the password both go through ResetPwd, which shows the same loading dialog and
 * closes it in either callback. While the reset panel is up, the system back key returns to
 * sign-in instead of leaving.
 */
package com.syvetor.swindr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_Model;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sign in with email and password, reset a forgotten password with a code sent by email, or go to
 * sign up. Extra userblock = 1 (from ActivityMain) says that the account was disabled.
 */
public class ActivityLogOrReg extends ActivityBase implements View.OnClickListener {

    private EditText et_email, et_password, et_code, et_new_password;
    private LinearLayout layout_login, layout_reset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_logorreg);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.sign_in));
        // The screen opens on the sign-in panel, which has no back button; showReset shows the
        // button only for the reset panel.
        super.SetIsShowLeftButton(false);
        super.onCreate(savedInstanceState);

        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        et_code = (EditText) findViewById(R.id.et_code);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        layout_login = (LinearLayout) findViewById(R.id.layout_login);
        layout_reset = (LinearLayout) findViewById(R.id.layout_reset);
        // One listener serves all five views; onClick tells them apart by id.
        for (int id : new int[] {R.id.tv_login, R.id.tv_forget, R.id.tv_reg, R.id.tv_send_code, R.id.tv_reset}) {
            findViewById(id).setOnClickListener(this);
        }

        // The dialog only informs: its single button dismisses it and the screen stays on sign-in.
        if (getIntent().getIntExtra("userblock", 0) == 1) {
            Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
            builder.setMessage(getResources().getString(R.string.disable_account_tip_1));
            builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /** Shows the reset part instead of the sign-in part; the top bar's back button returns. */
    private void showReset(boolean reset) {
        layout_login.setVisibility(reset ? View.GONE : View.VISIBLE);
        layout_reset.setVisibility(reset ? View.VISIBLE : View.GONE);
        ShowTopTitle(getResources().getString(reset ? R.string.reset_password : R.string.sign_in));
        ShowLeftButtonSetBG(reset, R.mipmap.btn_back);
    }

    @Override
    public void TopLeftButtonClick() {
        showReset(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the activity stays open. With the sign-in panel
        // showing, the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && layout_reset.getVisibility() == View.VISIBLE) {
            showReset(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The field's trimmed text, or null after a toast when it is empty. */
    private String text(EditText et, int emptyTip) {
        // Trimming makes a field of only spaces count as empty. For example, "  " becomes "", so
        // the toast shows and null comes back.
        String s = et.getEditableText().toString().trim();
        if (s.equals("")) {
            Toast.makeText(this, getResources().getString(emptyTip), Toast.LENGTH_SHORT).show();
            return null;
        }
        return s;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the forget and sign-up links work without an email. Every other registered id needs
        // the email first, and the final else is left with tv_reset.
        if (id == R.id.tv_forget) {
            showReset(true);
        } else if (id == R.id.tv_reg) {
            startActivity(new Intent(this, ActivityRegister.class));
        } else {
            String email = text(et_email, R.string.reg_email_empty_tip);
            if (email == null) {
                return;
            }
            if (id == R.id.tv_login) {
                String password = text(et_password, R.string.reg_password_empty_tip);
                if (password != null) {
                    Login(email, password);
                }
            } else if (id == R.id.tv_send_code) {
                // Asking for a code needs only the email; on success the reset panel stays open so
                // the code can be typed.
                ResetPwd(ApiClient.getApiService().resetPwdSendCode(email), R.string.code_sent_tip);
            } else {
                String code = text(et_code, R.string.code_empty_tip);
                // The new password is checked only when a code was given, so an empty code gives
                // one toast, not two.
                String password = code == null ? null : text(et_new_password, R.string.reg_password_empty_tip);
                if (password != null) {
                    // Only the new password passes through MarketUtils.encrypt; the email and code
                    // go as typed.
                    ResetPwd(ApiClient.getApiService().resetPwd(email, code, MarketUtils.encrypt(password)), R.string.reset_password_done_tip);
                }
            }
        }
    }

    /** The splash's rule on the saved profile: no bio (no plus, or an empty one) → ActivityMoreInfo. */
    private void Login(String email, String password) {
        // Each request shows the loading dialog, and both callbacks stop it before doing anything
        // else.
        dialog_loading.create().show();
        ApiClient.loginUser(email, password, new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                dialog_loading.DialogStop();
                // finish after startActivity takes the sign-in screen off the stack, so back from
                // the next screen does not return here.
                startActivity(new Intent(ActivityLogOrReg.this,
                        sp.getString("bio", "").equals("") ? ActivityMoreInfo.class : ActivityMain.class));
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                dialog_loading.DialogStop();
                // After the dialog closes, BaseCallback's own failure handling runs.
                super.onFail(call, t, response);
            }
        });
    }

    /** Sends the code, or resets the password (then back to sign in), and says so. */
    private void ResetPwd(Call<Result<Void>> call, final int doneTip) {
        dialog_loading.create().show();
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                dialog_loading.DialogStop();
                Toast.makeText(ActivityLogOrReg.this, getResources().getString(doneTip), Toast.LENGTH_SHORT).show();
                // doneTip also picks the mode. Only a finished reset goes back to sign-in; after a
                // code is sent the user stays to enter it.
                if (doneTip == R.string.reset_password_done_tip) {
                    showReset(false);
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }
}
