/*
 * Shows the signed-in member's profile. initView sets up the toolbar and a default avatar, then
 * initData fetches Member/info and, on success, fills in the nickname and phone and loads the
 * avatar image. A refusal, a data block that User.parse cannot turn into a user, or a malformed
 * body each shows a toast and leaves the placeholders in place.
 */
package com.weldedor.app.ui.member;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in member's own profile (avatar, nickname, phone) from Member/info.
 */
public class MemberInfoActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.avatar)
    private ImageView ivAvatar;
    @ViewInject(R.id.nickname)
    private TextView tvNickname;
    @ViewInject(R.id.phone)
    private TextView tvPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("个人信息");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The placeholder shows until a remote avatar loads, and it stays when the member has
        // none.
        ivAvatar.setImageResource(R.drawable.default_avatar);
    }

    @Override
    public void initData() {
        ApiHttpClient.get("Member/info", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(MemberInfoActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                        // Returns early so no field is touched on a refusal.
                        return;
                    }
                    // The data field is passed on as a string to User.parse, and a null result is
                    // treated as bad data below.
                    User user = User.parse(object.getString("data"));
                    if (user == null) {
                        Toast.makeText(MemberInfoActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    tvNickname.setText(user.nickname);
                    tvPhone.setText(user.phone);
                    String avatar = user.avatar;
                    // An empty avatar keeps the default picture.
                    if (avatar.length() > 0) {
                        // Relative avatar paths are served by the app's own host.
                        if (!avatar.startsWith("http://") && !avatar.startsWith("https://")) {
                            avatar = "http://www.app.example:8000" + avatar;
                        }
                        // BitmapUtils fetches the image and sets it into ivAvatar when it arrives.
                        new BitmapUtils(MemberInfoActivity.this).display(ivAvatar, avatar);
                    }
                } catch (JSONException e) {
                    Toast.makeText(MemberInfoActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a network or HTTP failure the screen keeps whatever it showed before.
                Toast.makeText(MemberInfoActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
