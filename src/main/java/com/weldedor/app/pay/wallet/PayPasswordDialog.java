/*
 * Shows a cancelable dialog with a password field and OK and Cancel buttons. OK hands the typed
 * text to the listener registered through setListener, clears the field and closes the dialog;
 * Cancel only closes it.
 */
package com.weldedor.app.pay.wallet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weldedor.app.R;

public class PayPasswordDialog extends Dialog {

    private PayPasswordListener listener;
    private Context context;
    private EditText etPwd;

    public PayPasswordDialog(Context context) {
        super(context);
        this.context = context;
        setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_password);
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        etPwd = (EditText) findViewById(R.id.pwd);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, OK does nothing and the dialog stays open.
                if (listener != null) {
                    listener.payPwdInputFinish(etPwd.getText().toString());
                    // Clearing the field means that reopening the same dialog instance starts with
                    // an empty password.
                    etPwd.setText("");
                    dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface PayPasswordListener {
        public void payPwdInputFinish(String pwd);
    }

    public void setListener(PayPasswordListener listener) {
        this.listener = listener;
    }

}
