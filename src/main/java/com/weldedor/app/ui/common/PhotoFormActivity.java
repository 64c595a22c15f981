/*
 * Collects image paths for a photo form field and returns them to the caller. onCreate closes at
 * once if the "formgroup" extra is missing or does not parse. Otherwise it takes the starting
 * photos list and a cap from the extras, with 12 as the default cap. The photos list is shared
 * with PicAddAdapter for display. addpic opens the multi-image selector for the remaining slots,
 * onActivityResult appends the picks, and the OK button returns the list with a count label.
 */
package com.weldedor.app.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PicAddAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PhotoFormActivity extends BaseActivity {


    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.gridview)
    private GridView gridView;
    @ViewInject(R.id.btn_ok)
    private Button btnOk;
    @ViewInject(R.id.tv_hint)
    private TextView tvHint;
    @ViewInject(R.id.tv_add)
    private TextView tvAdd;


    /**
     * The same list object is handed to the grid adapter, so appending to it only needs a
     * notifyDataSetChanged to show the new images.
     */
    public ArrayList<String> photos;

    private String groupJson;
    private FormGroup group;
    private int maxNum;
    private String formAciton;
    private String realValue;
    private String value;
    private PicAddAdapter picAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_form);

        Bundle bundle = getIntent().getExtras();
        if (!bundle.containsKey("formgroup")) {
            finish();
        } else {
            groupJson = bundle.getString("formgroup");
            group = FormGroup.parse(groupJson);
            photos = bundle.getStringArrayList("photos");
            if (group == null) {
                finish();
            } else {
                formAciton = bundle.getString("action");
                realValue = bundle.getString("real_value");
                value = bundle.getString("value");
                // Cap on the total number of photos, 12 when the "max" extra is absent.
                maxNum = bundle.getInt("max", 12);
                initView();
                initData();
            }
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle(group.label);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        picAdapter = new PicAddAdapter(this, R.layout.grid_cell_photo_form);
        picAdapter.setPics(photos);
        gridView.setAdapter(picAdapter);

        // The hint view is filled and shown only for a non-empty hint; otherwise it keeps its
        // layout state.
        if (group.hint != null && !group.hint.equals("")) {
            tvHint.setText(group.hint);
            tvHint.setVisibility(View.VISIBLE);
        }

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addpic();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
    }

    @Override
    public void initData() {

    }

    /**
     * Request code that routes the selector's result back to the add-picture branch of
     * onActivityResult.
     */
    private final int REQUEST_CODE_ADD_PIC = 11;

    //增加一张图片
    private void addpic() {
        // maxNum is compared with the number already held. The selector caps a single pick at
        // 6 images or the remaining slots, whichever is fewer.
        if (photos.size() >= maxNum) {
            Toast.makeText(this, "最多"+maxNum+"张图片", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(PhotoFormActivity.this,
                    MultiImageSelectorActivity.class);
            // 最大图片选择数量
            intent.putExtra("max_select_count", Math.min(6, maxNum - photos.size()));
            // 单选多选切换模式
            int mode = MultiImageSelectorActivity.MODE_MULTI;
            intent.putExtra("select_count_mode", mode);
            // The chosen images arrive in onActivityResult under REQUEST_CODE_ADD_PIC.
            startActivityForResult(intent, REQUEST_CODE_ADD_PIC);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored and photos stays unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_PIC:
                    // Example: with maxNum 12 and 8 photos held, the selector allows at most 4, so
                    // appending them keeps the total within the cap.
                    ArrayList<String> pics = data.getStringArrayListExtra("select_result");
                    if (pics.size() == 0) {
                        return;
                    }
                    for (String str : pics) {
                        photos.add(str);
                    }
                    picAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", group.name);
        // "value" is display text, such as "3张" for three photos. The list itself travels under
        // "photos", and "real_value" is left empty.
        bundle.putString("value", photos.size()+"张");
        bundle.putString("real_value", "");
        bundle.putStringArrayList("photos", photos);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
