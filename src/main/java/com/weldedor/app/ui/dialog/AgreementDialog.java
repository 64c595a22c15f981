/*
 * Shows an agreement page in a web view with agree and cancel buttons, and reports the user's
 * choice through a Callback set by the caller. onCreate inflates the layout, prepares the web
 * view, wires both buttons and then loads the page, so the web view exists before initData uses
 * it. The dialog is not cancelable, so only the buttons respond.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.common.Agreement;
import com.weldedor.app.util.UIHelper;

public class AgreementDialog extends Dialog {

    private Context context;
    private Agreement agreement;
    private WebView webView;
    private Callback callback;

    public AgreementDialog(Context context, Agreement agreement) {
        super(context);
        this.context = context;
        this.agreement = agreement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        webView = (WebView) findViewById(R.id.webview);
        UIHelper.initX5Webview(webView, context);
        Button btnAgree = (Button) findViewById(R.id.btn_agree);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing does not dismiss the dialog; the callback must close it if that is
                // wanted.
                if (callback != null) callback.onAgree();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses only when a callback is set; with none, the tap does nothing.
                if (callback != null) {
                    callback.onCancel();
                    dismiss();
                }
            }
        });
        this.setCancelable(false);
        initData();
    }

    private void initData() {
        String url = agreement.getUrl();
        // Relative paths are made absolute through the API client; full http or https URLs load as
        // given.
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = ApiHttpClient.getAbsoluteApiUrl(url);
        webView.loadUrl(url);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onAgree();

        void onCancel();
    }
}
