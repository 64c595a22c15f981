/*
 * Runs a transfer inside TransferActivity. It shows the recipient's avatar and nickname from the
 * fragment arguments, takes an amount and an optional message, and asks for the pay password
 * before posting the transfer. The arguments "id", "avatar" and "nickname" must all be present; if
 * any is missing, the host activity is finished and no listeners are attached. The OK button is
 * enabled only while the amount field is non-empty. A processing flag blocks reopening the
 * password dialog while a request runs. On a nonzero status the host's onSuccess() is called.
 */
package com.weldedor.app.ui.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.pay.wallet.PayPasswordDialog;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAmountFragment extends BaseFragment{

    @ViewInject(R.id.nickname)
    private TextView tvNickname;

    @ViewInject(R.id.avatar)
    private ImageView ivAvatar;

    @ViewInject(R.id.et_amount)
    private EditText etAmount;

    @ViewInject(R.id.et_message)
    private EditText etMessage;

    @ViewInject(R.id.button_ok)
    private Button btnOk;

    private PayPasswordDialog pwDialog;
    /**
     * Created in onAttach with the host activity, which happens before onCreateView, so it exists
     * by the time initView displays the avatar.
     */
    private BitmapUtils bitmapUtils;

    /**
     * Recipient id taken from the "id" argument and sent as the "to" parameter of the transfer.
     */
    private String uid;
    /**
     * True from just before the transfer request is sent until its onFinish runs; while set, the
     * OK button shows a toast instead of the dialog.
     */
    private boolean processing = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if( !(activity instanceof TransferActivity) ){
        }
        bitmapUtils = new BitmapUtils(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_input_amount, container, false);
        initView(root);
        initData();
        return root;
    }

    @Override
    public void initView(View root) {
        ViewUtils.inject(this,root);
        Bundle bundle = getArguments();
        // getArguments() must return a bundle here; only the three individual keys are checked for
        // null below.
        uid = bundle.getString("id");
        String avatarUrl = bundle.getString("avatar");
        String nickname = bundle.getString("nickname");
        // If any value is missing, the host is finished and none of the listeners below are
        // attached.
        if( uid == null || avatarUrl == null || nickname == null){
            Toast.makeText(context,"参数错误", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }else {
            // relative avatar paths are served by the app's own host
            if( ! avatarUrl.startsWith("http://") && ! avatarUrl.startsWith("https://") ){
                // A relative path is prefixed with the fixed host, for example "/img/a.png"
                // becomes that host followed by "/img/a.png"; absolute http or https URLs pass
                // through unchanged.
                avatarUrl = "http://www.shop.example:8000" + avatarUrl;
            }
            bitmapUtils.display(ivAvatar, avatarUrl);
            tvNickname.setText(nickname);

            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only the length is checked: one or more characters enables the button, and
                    // the amount is later sent exactly as typed.
                    if( editable.length() < 1 ){
                        btnOk.setEnabled(false);
                    }else {
                        btnOk.setEnabled(true);
                    }
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w("click","btn ok");
                    if( processing ){
                        Toast.makeText(context,"处理中...", Toast.LENGTH_SHORT).show();
                    }else {
                        // pwDialog is created further down in initView, which has finished before
                        // any click can reach this line.
                        pwDialog.show();
                    }
                }
            });

            pwDialog = new PayPasswordDialog(getActivity());
            pwDialog.setListener(new PayPasswordDialog.PayPasswordListener() {
                @Override
                public void payPwdInputFinish(String password) {
                    transfer(password);
                }
            });
        }
    }

    private void transfer(String payPwd){
        // uid was already checked in initView, but this branch still keeps a request from being
        // sent without a recipient.
        if( uid == null){
            Toast.makeText(context,"参数错误", Toast.LENGTH_SHORT).show();
        }else {
            final String amount = etAmount.getText().toString();
            final String message = etMessage.getText().toString();
            RequestParams params = new RequestParams();
            params.put("to",uid);
            params.put("amount",amount);
            params.put("message",message);
            params.put("pay_password",payPwd);
            UIHelper.startProcess(getActivity(), "处理中...");
            // Set only after the progress indicator is shown and just before the request is
            // queued; onFinish clears it.
            processing = true;
            ApiHttpClient.post("Wallet/dotransfer", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        JSONObject json = new JSONObject(new String(bytes));
                        String info = json.getString("info");
                        int status = json.getInt("status");
                        // Status 0 shows the server's info text; any other status shows a fixed
                        // success message and notifies the host activity.
                        if( status == 0 ){
                            Toast.makeText(context,info, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context,"转账成功", Toast.LENGTH_SHORT).show();
                            ((TransferActivity)getActivity()).onSuccess();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context,"转账失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(context,"转账失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Reset before endProcess, so the flag is cleared even if ending the progress
                    // indicator throws.
                    processing = false;
                    try {
                        // Wrapped so an exception from ending the progress indicator does not
                        // escape the HTTP callback.
                        UIHelper.endProcess();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
