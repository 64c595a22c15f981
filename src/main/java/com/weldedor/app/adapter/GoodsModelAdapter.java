/*
 * Holds an editable list of goods variants, each a string map with the keys "model", "stock",
 * "old_price" and "price". setModels must be called before the list asks for a count. Each row has
 * four text fields whose edits are written back into that row's map, plus a delete icon that
 * removes the row and refreshes the list but never removes the last one. The list is held by
 * reference, so the caller's list sees every edit and deletion.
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

public class GoodsModelAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String,String>> models;

	private LayoutInflater listContainer;
	private int itemViewResource;
	
	/**
	 * Filled on each getView call and never stored in a tag.
	 */
	static class ViewHolder {
		private EditText etModel,etStock,etOldPrice,etPrice;
		private ImageView ivDel;
	}
	public GoodsModelAdapter(Context context,int resource){
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
	}
	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = new ViewHolder();
		// A new view per call means each EditText gets exactly one set of watchers; reusing
		// convertView would pile watchers for older positions onto the same fields.
		View view = listContainer.inflate(this.itemViewResource, null);
		vh.etModel = (EditText) view.findViewById(R.id.et_model);
		vh.etStock = (EditText) view.findViewById(R.id.et_stock);
		vh.etOldPrice = (EditText) view.findViewById(R.id.et_old_price);
		vh.etPrice = (EditText) view.findViewById(R.id.et_price);
		vh.ivDel = (ImageView) view.findViewById(R.id.iv_del);

		HashMap<String, String> model = models.get(position);
		// The fields are filled before any watcher is attached, so this initial setText does not
		// write back into the map.
		vh.etModel.setText(model.get("model"));
		vh.etStock.setText(model.get("stock"));
		vh.etOldPrice.setText(model.get("old_price"));
		vh.etPrice.setText(model.get("price"));

		//删除
		vh.ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one variant always remains; for example, with three rows, deleting row
				// 1 leaves two and rebinds them so positions shift down.
				if(models.size() != 1){
					models.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		vh.etModel.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any exception, such as an index past the end of the list after a deletion, is
				// swallowed and that keystroke's value is not stored.
				try {
					models.get(position).put("model", s.toString());
				} catch (Exception e) {
				}
			}
		});
		vh.etStock.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					models.get(position).put("stock", s.toString());
				} catch (Exception e) {
				}
			}
		});
		vh.etOldPrice.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					models.get(position).put("old_price", s.toString());
				} catch (Exception e) {
				}
			}
		});
		vh.etPrice.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					models.get(position).put("price", s.toString());
				} catch (Exception e) {
				}
			}
		});

		return view;
	}

	/**
	 * The given list is kept, not copied, so later changes by either side are shared.
	 */
	public void setModels(ArrayList<HashMap<String, String>> models) {
		this.models = models;
	}

}
