/*
 * Shows the first registration step: it inflates its layout, binds its input, agreement and button
 * views by injection, and fills one field from the fragment arguments.
 */
package com.weldedor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseFragment;

public class RegStep1Fragment extends BaseFragment {

	@ViewInject(R.id.et_rec)
	private EditText etRec;

	@ViewInject(R.id.et_phone)
	private EditText etPhone;

	@ViewInject(R.id.btn_next)
	private Button nextBtn;

	@ViewInject(R.id.agreement_link)
	private TextView tvAgreementLink;

	@ViewInject(R.id.cb_agreement)
	private CheckBox cbAgreement;

	private boolean inRequest = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reg_step1, container,
				false);
		initView(view);
		return view;
	}

	@Override
	public void initView(View view) {
		ViewUtils.inject(this, view);
		// The rec field is filled only when the fragment was given arguments that hold a non-null
		// "rec" string; otherwise it keeps the content set by the layout.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String rec = bundle.getString("rec");
			if (rec != null)
				etRec.setText(rec);
		}
	}

}
