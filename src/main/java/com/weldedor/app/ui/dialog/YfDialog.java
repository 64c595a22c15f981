/*
 * Builds a small order confirmation dialog in code when the dialog is first created: a line with
 * the order number above a row holding a cancel button and a confirm button. The order id is fixed
 * at construction. The callback is read at click time, so it may be set before or after show().
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldedor.app.util.TDevice;

/**
 * Confirmation asked by the order page for an order; 确定 calls the callback and closes.
 */
public class YfDialog extends Dialog {

    private final String orderId;
    private Callback callback;

    public YfDialog(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 16 dp converted to pixels for the current screen and used on all four sides.
        int padding = (int) TDevice.dpToPixel(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(context);
        message.setText("订单号：" + orderId);
        layout.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        Button btnCancel = new Button(context);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the callback is not told.
                dismiss();
            }
        });
        Button btnOk = new Button(context);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, and it still closes when no callback
                // is set.
                dismiss();
                if (callback != null) {
                    callback.ok();
                }
            }
        });
        buttons.addView(btnCancel);
        buttons.addView(btnOk);
        layout.addView(buttons);
        setContentView(layout);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void ok();
    }
}
