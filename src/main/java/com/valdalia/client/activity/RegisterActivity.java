/*
 * Registration screen: once the agreement box is ticked and a phone number of at least five
 * characters is entered, an HTTP registration request is sent. Response status 1 opens a confirm
 * dialog carrying the returned code, and confirming stores the phone as the account and opens
 * ApproveActivity with that code. Status 2 reports an existing user, 25 shows the network settings
 * dialog, and 0 reports an invalid number. The privacy link shows the last entry of a help string
 * array.
 */
package com.valdalia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valdalia.client.net.HttpAsync;
import com.valdalia.client.util.Preferences;
import com.valdalia.client.widget.DialogBase;
import com.valdalia.client.widget.ZuDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private EditText etPhone;
    private Button btnReg;
    private TextView tvShowPrivacy;
    /**
     * phone is set by the register click handler before getRegCodeAsync is built, because that
     * constructor reads it into the request URL.
     */
    String phone, pass5word;
    private ValdaliaApp app;
    private CheckBox cbAgree;
    int i = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.register);
        app = (ValdaliaApp) getApplication();
        initView();
        MobclickAgent.onEvent(this, "1");
    }

    @Override
    public void onAttachedToWindow() {
        // The window type and the force-not-fullscreen flag are applied before the window finishes
        // attaching through super.
        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The home key finishes this screen, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes after starting the login screen, so back does not return to registration.
     */
    public void toLoginAct(View view) {
        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the onResume call so that the analytics session covers only the time this
        // screen is in front.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initView() {
        etPhone = (EditText) this.findViewById(R.id.register_phone);
        btnReg = (Button) this.findViewById(R.id.register_regbtn);
        tvShowPrivacy = (TextView) this.findViewById(R.id.register_privacy);
        cbAgree = (CheckBox) this.findViewById(R.id.register_agreecheck);

        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: agreement first, then empty input, then length. For
                // example, "  1234 " trims to "1234" and gets phoneiswrong, and blank input gets
                // phoneisnull.
                if (cbAgree.isChecked()) {
                    MobclickAgent.onEvent(getBaseContext(), "2");
                    phone = etPhone.getText().toString().trim();
                    if (phone != null && !"".equals(phone)) {
                        if (phone.length() < 5) {
                            Toast.makeText(getBaseContext(),
                                    R.string.phoneiswrong, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            new getRegCodeAsync("正在验证手机号...",
                                    RegisterActivity.this).execute();
                        }

                    } else {
                        Toast.makeText(getBaseContext(), R.string.phoneisnull,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.notagreepprivacy,
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        tvShowPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The privacy text is the last element of the help array; an empty array shows
                // nothing.
                String[] arr = getResources()
                        .getStringArray(R.array.helpchild);
                if ((arr != null) && (arr.length != 0)) {
                    AlertDialog dialog = new AlertDialog.Builder(
                            RegisterActivity.this)
                            .setTitle(getString(R.string.privacy))
                            .setCancelable(true)
                            .setMessage(arr[arr.length - 1]).create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * The constructor builds the whole request URL. The phone is URI-encoded while the device id
     * is appended as returned, and then init and setProgressBar are called.
     */
    public class getRegCodeAsync extends HttpAsync {
        public getRegCodeAsync(String tip, Context context) {
            String uri = "http://api.service.example/U/" + "?action=reg";
            uri += "&phone=" + Uri.encode(phone);
            uri += "&deviceid=" + app.getIMSI();
            uri += "&client=" + 1;
            uri += "&skipSMS=1"; // 跳过短信
            uri += "&" + getSuffix();
            init(context, uri);
            setProgressBar(tip);
        }

        /**
         * Parses the response as JSON and acts on "status"; statuses other than the listed ones
         * are ignored, and malformed JSON is only logged.
         */
        @Override
        public void handle(String content) {
            try {
                JSONObject object = new JSONObject(content);
                int status = object.getInt("status");

                switch (status) {
                    case 1:
                        // The "data" string is passed to the confirm dialog and later handed to
                        // ApproveActivity.
                        String code = object.getString("data");
                        AlertDialog dialog = new PhoneConfirmDialog(
                                RegisterActivity.this, code)
                                .createDialog(R.string.tip,
                                        R.string.phoneConfirm,
                                        R.string.backtomodify, R.string.goon);
                        dialog.show();
                        break;
                    case 2:
                        Toast.makeText(getBaseContext(),
                                "用户已注册,如忘记密码，可以找回密码", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 25:
                        new ZuDialog(RegisterActivity.this)
                                .showNetWorkSetDialog();
                        break;
                    case 0:// 手机号码非法
                        Toast.makeText(getBaseContext(),
                                R.string.phoneiswrong, Toast.LENGTH_LONG)
                                .show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirm dialog that holds the server code until the user decides whether to go on with this
     * phone number.
     */
    public class PhoneConfirmDialog
            extends DialogBase {
        String code;

        PhoneConfirmDialog(Context context, String code) {
            super(context);
            this.code = code;
        }

        @Override
        protected void PositiveHandle(DialogInterface arg0, int arg1) {
            // Stores the number as the account before opening the approval screen, then finishes
            // so that back does not return to this form.
            Preferences.storeAccounts(phone);
            Intent intent = new Intent(RegisterActivity.this,
                    ApproveActivity.class);
            intent.putExtra("code", code);
            startActivity(intent);
            finish();
        }
    }

}
