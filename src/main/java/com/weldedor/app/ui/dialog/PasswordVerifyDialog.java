/*
 * Asks for the login password and checks it with the server before telling the caller through a
 * Callback. The OK button sends the typed text to verify, which posts it and counts only a
 * response body of exactly "success" as a pass. Cancel just closes the dialog.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

public class PasswordVerifyDialog extends Dialog {

    private Context context;
    private Callback callback;
    private EditText etPwd;

    public PasswordVerifyDialog(Context context) {
        super(context);
        this.context = context;
        this.setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password_verify);
        this.setTitle("输入登录密码");
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        etPwd = (EditText) this.findViewById(R.id.pwd);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so an empty entry is still sent.
                verify(etPwd.getText().toString());
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void verify(String password) {
        // The progress indicator is closed in both the success and failure handlers, since this
        // handler has no onFinish.
        UIHelper.startProcess(context, "验证中...");
        RequestParams params = new RequestParams();
        params.put("password", password);
        ApiHttpClient.post("Member/verifypwd", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                UIHelper.endProcess();
                // Any other body, including "success" with extra spaces or a JSON reply, counts as
                // a failure.
                if (new String(bytes).equals("success"))  {
                    // Without a callback a correct password has no effect: the field is not
                    // cleared and the dialog stays open.
                    if (callback != null) {
                        callback.verifyOk();
                        // Clearing the field keeps the password from showing if this same dialog
                        // is opened again.
                        etPwd.setText("");
                        dismiss();
                    }
                } else {
                    Toast.makeText(context, "验证失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                UIHelper.endProcess();
                Toast.makeText(context, "网络故障, 验证失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void verifyOk();
    }
}
