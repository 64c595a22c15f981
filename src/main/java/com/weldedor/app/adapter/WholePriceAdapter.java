/*
 * Edits a list of tiered price rows in place, where each map holds "min", "max" and "price"
 * strings. Every row is inflated anew, and its text watchers write edits back into the map at that
 * row's position. The delete icon removes a row unless it is the last. getCount reads datas
 * directly, so setDatas must be called before the list is shown, and the caller reads the edits
 * from the same list it passed in.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldedor.app.R;
import com.weldedor.app.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class WholePriceAdapter extends BaseAdapter {
    private Context context;
    private int itemViewResource;
    private LayoutInflater listContainer;
    private ArrayList<HashMap<String, String>> datas;
    public WholePriceAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh view is built each time, so each EditText gets
        // exactly one watcher of each kind instead of gaining more on every reuse.
        ViewHolder vh = new ViewHolder();
        View view = listContainer.inflate(itemViewResource, null);
        vh.etMin = (EditText) view.findViewById(R.id.et_min);
        vh.etMax = (EditText) view.findViewById(R.id.et_max);
        vh.etPrice = (EditText) view.findViewById(R.id.et_price);
        vh.ivDel = (ImageView) view.findViewById(R.id.iv_del);

        HashMap<String, String> model = datas.get(position);
        // Text is set before the watchers are attached, so loading a row does not write back into
        // the map.
        vh.etMin.setText(model.get("min"));
        vh.etMax.setText(model.get("max"));
        vh.etPrice.setText(model.get("price"));
        vh.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one row always stays. Deleting when only one row is left does nothing.
                if(datas.size()!=1) {
                    datas.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        vh.etMin.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Stores the edit under "min" in the map at the captured position. Any
                    // exception from the lookup is caught and the edit is dropped.
                    datas.get(position).put("min", s.toString());
                } catch (Exception e) {
                }
            }
        });
        vh.etMax.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same write-back as for "min", under the "max" key.
                    datas.get(position).put("max", s.toString());
                } catch (Exception e) {
                }
            }
        });

        vh.etPrice.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same write-back under the "price" key.
                    datas.get(position).put("price", s.toString());
                } catch (Exception e) {
                }
            }
        });


        return view;
    }


    static class ViewHolder {
        private EditText etMin;
        private EditText etMax;
        private EditText etPrice;
        private ImageView ivDel;
    }

    /**
     * Keeps the caller's list itself rather than a copy and does not redraw.
     */
    public void setDatas(ArrayList<HashMap<String, String>> datas) {
        this.datas = datas;
    }
}
