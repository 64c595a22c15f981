/*
 * Shows one bank card's bank name, type and number, fetched from the server by the "id" extra, and
 * lets the user unbind the card from an overflow menu. onCreate closes the screen if no id was
 * passed. Otherwise initView sets up the toolbar and popup menu, and initData loads the card.
 * Choosing the menu's "unbind" item asks for confirmation, then del() calls the delete endpoint.
 * On a nonzero status it finishes with RESULT_OK so the caller can react.
 */
package com.weldedor.app.ui.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.model.BankCard;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.OverflowPopMenu;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardDetailActivity extends BaseActivity{
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.bank_name)
    private TextView tvBankName;
    @ViewInject(R.id.card_type)
    private TextView tvCardType;
    @ViewInject(R.id.card_num)
    private TextView tvCardNum;

    private OverflowPopMenu overflowPopMenu;

    /**
     * Card id from the launching intent; both the detail request and the delete request send it as
     * "id".
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_detail);
        id = getIntent().getStringExtra("id");
        // finish() does not end onCreate early, so the else branch is what keeps initView and
        // initData from running without an id.
        if( id == null ){
            Toast.makeText(this,"参数错误!",Toast.LENGTH_SHORT).show();
            finish();
        }else {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("银行卡详情");

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        // The toolbar holds its own menu here; the listener below acts only on action_more but
        // returns true for every item.
        mToolbar.inflateMenu(R.menu.menu_bank_card_detail);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankCardDetailActivity.this.finish();
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_more:
                        // overflowPopMenu is built by initOverflowMenu at the end of initView,
                        // before any menu click can arrive.
                        overflowPopMenu.showAsDropDown(mToolbar);
                        break;
                }
                return true;
            }
        });
        initOverflowMenu();
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("id",id);
        ApiHttpClient.get("BankCard/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    // Status 0 means the server refused the request; its info text is shown and
                    // the three views keep whatever the layout gave them.
                    if (json.getInt("status") == 0) {
                        Toast.makeText(BankCardDetailActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        BankCard card = new BankCard();
                        // The "data" field is read as a string and parsed by BankCard.setDatas;
                        // the views then show that card's bankName, cardType and cardNum.
                        card.setDatas(json.getString("data"));
                        tvBankName.setText(card.bankName);
                        tvCardType.setText(card.cardType);
                        tvCardNum.setText(card.cardNum);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(BankCardDetailActivity.this,"通信失败!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initOverflowMenu() {
        ArrayList<MyMenuItem> menuItems = new ArrayList<>();
        // Id 1 is the value the overflow listener's switch checks to open the delete confirmation
        // dialog.
        menuItems.add(new MyMenuItem(1, "取消绑定", null, R.drawable.ic_close_primary, false));
        overflowPopMenu = new OverflowPopMenu(this, menuItems);
        overflowPopMenu.setListener(onOverflowMenuItemClick);
    }


    /**
     * Items with a target class start that activity; items without one are dispatched by id. The
     * popup is dismissed after either path.
     */
    private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
        @Override
        public void onOverflowMenuItemClick(MyMenuItem item) {
            if (item.clz != null) {
                Intent intent = new Intent();
                intent.setClass(BankCardDetailActivity.this, item.clz);
                BankCardDetailActivity.this.startActivity(intent);
            }else{
                switch (item.id){
                    case 1:
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                // del runs only when the confirm dialog invokes this listener, so
                                // the delete request always follows an explicit confirmation.
                                BankCardDetailActivity.this.del();
                            }
                        };
                        DialogHelp.getConfirmDialog(BankCardDetailActivity.this,"确定要删除该银行卡吗?", listener).show();
                        break;
                }
            }
            overflowPopMenu.dismiss();
        }
    };

    private void del(){
        RequestParams params = new RequestParams();
        params.put("id",id);
        // There is no onFinish handler here, so the progress indicator is ended separately in
        // onSuccess and in onFailure; both calls must stay.
        UIHelper.startProcess(this, "处理中...");
        ApiHttpClient.get("BankCard/del", params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                UIHelper.endProcess();
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    String info = json.getString("info");
                    Toast.makeText(BankCardDetailActivity.this,info,Toast.LENGTH_SHORT).show();
                    int status = json.getInt("status");
                    // As on the add screen, a nonzero status is taken as success and closes the
                    // screen with RESULT_OK; status 0 leaves it open after the toast.
                    if( status != 0 ){
                        returnResult();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON with "info" and "status" shows a parameter error
                    // toast instead of the server's text.
                    Toast.makeText(BankCardDetailActivity.this,"参数错误!",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                UIHelper.endProcess();
                Toast.makeText(BankCardDetailActivity.this,"通信失败!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The result intent carries no extras; RESULT_OK alone signals that the card was removed.
     */
    private void returnResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
