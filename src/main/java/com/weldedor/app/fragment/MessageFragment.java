/*
 * Hosts either a login screen or the chat list in the child container fragment_box, chosen from
 * the app's login state when the view is created and again on each resume. When the child login
 * fragment reports success through its callback, the chat list is swapped in. The fragment also
 * handles activity results: text from a QR-code scan goes to QrcodeHandler, and a contact-picker
 * result leads to a prompt for a name before a group is created.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.ui.message.ContactHelper;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;

public class MessageFragment extends BaseFragment implements LoginFragment.Callback{

    private LoginFragment loginFragment;
    private ChatListFragment chatListFragment;
    public Fragment currentFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // New child instances are made on each attach, so a re-attached fragment starts with fresh
        // login and chat-list fragments.
        loginFragment = new LoginFragment();
        chatListFragment = new ChatListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated here directly, while getLayoutId below returns 0.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        showFragment();
    }

    /**
     * Request code whose result carries a "contacts" extra and leads to the new-group dialog.
     */
    public static final int REQUEST_CODE_NEW_GROUP = 401;

    public void showFragment(){
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment fragment;
        if(!AppContext.getInstance().isLogin()){
            fragment = loginFragment;
            // The callback is set each time the login fragment is chosen, so loginSuccess reaches
            // this instance.
            loginFragment.setLoginCallback(this);
        }else {
            fragment = chatListFragment;
        }
        // Replacing only on a change avoids a new transaction on every resume when the login state
        // is the same.
        if(fragment != currentFragment){
            currentFragment = fragment;
            ft.replace(R.id.fragment_box,fragment);
            ft.commit();
        }

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void loginSuccess() {
        // Swaps the chat list in straight away, without going through showFragment's comparison.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box,chatListFragment);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and results without data are ignored.
        if(intent == null || resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode){
            case UIHelper.REQUEST_CODE_QRCODE_SCAN:
                String result = intent.getStringExtra("SCAN_RESULT");
                QrcodeHandler handler = new QrcodeHandler(getActivity());
                handler.parse(result);
                break;
            case REQUEST_CODE_NEW_GROUP:
                final String json = intent.getStringExtra("contacts");
                DialogHelp.getTextFieldDialog(getActivity(),"输入新群组名称",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = DialogHelp.etField.getText().toString();
                        // An empty name shows a toast and returns before the group is created or
                        // the dialog is dismissed.
                        if(name.length()<1){
                            Toast.makeText(getActivity(),"名称不能为空!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ContactHelper.addGroup(getActivity(),json,name);
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the login state on return; for example, after a logout elsewhere the login
        // fragment is shown again.
        showFragment();
    }
}
