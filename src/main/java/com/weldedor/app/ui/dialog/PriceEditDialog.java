/*
 * Collects a quantity range and a price for one product model and posts them to the server.
 * onCreate sets the layout, wires the buttons and calls initData, which builds one tappable text
 * view per model and pre-selects the first. select keeps selectedModel and the highlighted view in
 * step. save reads the three fields and selectedModel at tap time and, on a success status,
 * notifies the Callback and closes. The dialog is not cancelable, so only the two buttons close
 * it.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.Price;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a price for one product model, chosen from the models the caller lists (the first one
 * until another is tapped). The min, max and price fields are sent as typed.
 */
public class PriceEditDialog extends Dialog {

    private Context context;
    private EditText etMin;
    private EditText etMax;
    private EditText etPrice;
    private String productId;
    private Callback callback;
    /**
     * Filled by initData in the same order as models; select scans it to recolour the choice.
     */
    private ArrayList<TextView> tvModels = new ArrayList<>();
    /**
     * Stays empty when models is empty, and an empty model is then posted.
     */
    private String selectedModel = "";
    private Price price;
    /**
     * Must not be null: initData iterates it without a check.
     */
    private ArrayList<String> models;

    public PriceEditDialog(Context context, String productId, ArrayList<String> models) {
        super(context);
        this.context = context;
        this.productId = productId;
        this.models = models;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_price_edit);
        this.setTitle("价格");
        etMin = (EditText) findViewById(R.id.et_min);
        etMax = (EditText) findViewById(R.id.et_max);
        etPrice = (EditText) findViewById(R.id.et_price);
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriceEditDialog.this.dismiss();
            }
        });
        this.setCancelable(false);
        initData();
    }

    /** One choice per model in model_box. */
    private void initData() {
        LinearLayout box = (LinearLayout) findViewById(R.id.model_box);
        // The 8 dp padding is converted to pixels for the current screen density.
        int padding = (int) TDevice.dpToPixel(8);
        for (final String model : models) {
            TextView tv = new TextView(context);
            tv.setText(model);
            tv.setPadding(padding, padding, padding, padding);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(model);
                }
            });
            tvModels.add(tv);
            box.addView(tv);
        }
        if (!models.isEmpty()) {
            select(models.get(0));
        }
    }

    /** The chosen model shows white on blue, the others plain. */
    private void select(String model) {
        selectedModel = model;
        for (TextView tv : tvModels) {
            // Views are matched by their text, so two models with the same name would both light
            // up.
            boolean chosen = model.equals(tv.getText().toString());
            tv.setBackgroundColor(chosen ? context.getResources().getColor(R.color.lightblue) : Color.TRANSPARENT);
            tv.setTextColor(chosen ? Color.WHITE : context.getResources().getColor(R.color.text_color_primary));
        }
    }

    private void save() {
        String min = etMin.getText().toString();
        String max = etMax.getText().toString();
        String price = etPrice.getText().toString();
        RequestParams params = new RequestParams();
        params.put("min", min);
        params.put("max", max);
        params.put("price", price);
        params.put("product_id", productId);
        params.put("model", selectedModel);
        // Opened before the request and closed in onFinish, after success or failure.
        UIHelper.startProcess(context);
        ApiHttpClient.post("MProduct/addprice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    // Status 0 means the server rejected the price; the dialog stays open with the
                    // entered values.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(context, "添加失败", Toast.LENGTH_SHORT).show();
                    } else {
                        // Without a callback the dialog still closes on success.
                        if (callback != null) callback.ok();
                        dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
                // When the server sent a body with the error, it is shown in full in a message
                // dialog after the toast.
                if (bytes != null) {
                    DialogHelp.getMessageDialog(context, new String(bytes)).show();
                }
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public interface Callback {
        void ok();
    }
}
