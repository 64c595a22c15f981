/*
 * Feeds a two-level cart list in which each group is a store map from stores and its children are
 * the CartGoods list stored in goodses under that store's "id". Every lookup goes through stores
 * first and then goodses, so setStores and setGoods must both be called before the list asks for
 * counts. The group and child checkboxes keep selection in step: ticking a store sets every goods'
 * selected flag, and ticking a goods recomputes the store's "selected" flag. Either change then
 * redraws and calls Callback.calc. In MODE_MANAGE the children show a quantity editor and a delete
 * button, and deletes and quantity changes are handed to the Callback.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.CartGoods;
import com.weldedor.app.util.DialogHelp;

import java.util.HashMap;
import java.util.List;

public class ShoppingCartAdapter extends BaseExpandableListAdapter {

    /**
     * Child row display modes. setMode does not call notifyDataSetChanged, and mode is read only
     * in getChildView, so a new mode appears only once rows are redrawn.
     */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_MANAGE = 2;
    private Context context;
    /**
     * Store rows as string maps. The keys read here are "id", "name" and "selected", where
     * "selected" holds "yes" or "no".
     */
    private List<HashMap<String, String>> stores;
    /**
     * Goods lists keyed by store "id". Every store in stores needs an entry here, or the count and
     * child lookups get null.
     */
    private HashMap<String, List<CartGoods>> goodses;
    private LayoutInflater layoutInflater;
    private int groupRes;
    private int childRes;
    private Callback callback;
    private int mode = MODE_NORMAL;
    private BitmapUtils bitmapUtils;

    public ShoppingCartAdapter(Context context, int groupRes, int childRes) {
        this.context = context;
        this.groupRes = groupRes;
        this.childRes = childRes;
        this.layoutInflater = LayoutInflater.from(context);
        bitmapUtils = new BitmapUtils(context);
    }

    public void setGoods(HashMap<String, List<CartGoods>> goodses) {
        this.goodses = goodses;
    }

    public void setStores(List<HashMap<String, String>> stores) {
        this.stores = stores;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public int getGroupCount() {
        return stores.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String storeid = stores.get(groupPosition).get("id");
        return goodses.get(storeid).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return stores.get(groupPosition);
    }

    @Override
    public CartGoods getChild(int groupPosition, int childPosition) {
        String storeid = stores.get(groupPosition).get("id");
        return goodses.get(storeid).get(childPosition);
    }

    /**
     * Removes the goods from the list held in the map given to setGoods, so the caller's data
     * changes too, and then redraws.
     */
    public void removeChild(int groupPosition, int childPosition) {
        String storeid = stores.get(groupPosition).get("id");
        goodses.get(storeid).remove(childPosition);
        notifyDataSetChanged();
    }

    /**
     * Every id is 0 and hasStableIds is false, so the list cannot match rows across data changes
     * by id.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(groupRes, null);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        TextView tvName = (TextView) convertView.findViewById(R.id.name);
        HashMap<String, String> store = stores.get(groupPosition);
        tvName.setText(store.get("name"));
        // The old listener is cleared before setChecked, so restoring state on a recycled view
        // cannot fire the previous row's listener and overwrite that row's data.
        checkBox.setOnCheckedChangeListener(null);
        // A store with no "selected" key is shown unchecked.
        if (store.containsKey("selected") && store.get("selected").equals("yes")) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HashMap<String, String> store = stores.get(groupPosition);
                if (isChecked) {
                    store.put("selected", "yes");
                } else {
                    store.put("selected", "no");
                }

                // Applies the store's new state to every goods it holds. notifyDataSetChanged
                // redraws the child checkboxes from those flags, and calc lets the callback react
                // to the new selection.
                List<CartGoods> subGoods = goodses.get(store.get("id"));
                for (int i = 0; i < subGoods.size(); i++) {
                    subGoods.get(i).selected = isChecked;
                }
                ShoppingCartAdapter.this.notifyDataSetChanged();
                if (callback != null) {
                    callback.calc();
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(childRes, null);
        }
        HashMap<String, String> store = stores.get(groupPosition);
        final CartGoods goods = goodses.get(store.get("id")).get(childPosition);
        View vGoodsInfo = convertView.findViewById(R.id.goods_info);
        View vEditBox = convertView.findViewById(R.id.cart_edit_box);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        TextView tvName = (TextView) convertView.findViewById(R.id.name);
        ImageView ivPic = (ImageView) convertView.findViewById(R.id.pic);
        TextView tvPrice = (TextView) convertView.findViewById(R.id.price);
        TextView tvNumber = (TextView) convertView.findViewById(R.id.num);
        TextView tvModel = (TextView) convertView.findViewById(R.id.model);
        TextView tvMinus = (TextView) convertView.findViewById(R.id.tv_num_minus);
        TextView tvPlus = (TextView) convertView.findViewById(R.id.tv_num_plus);
        TextView tvNumber2 = (TextView) convertView.findViewById(R.id.tv_number2);
        TextView tvModel2 = (TextView) convertView.findViewById(R.id.tv_model2);
        TextView tvDel = (TextView) convertView.findViewById(R.id.tv_del);
        tvName.setText(goods.goodsName);
        tvPrice.setText("\u00a5" + String.valueOf(goods.price));
        tvNumber.setText("x " + goods.num);
        tvNumber2.setText(String.valueOf(goods.num));
        tvModel.setText(goods.model);
        String pic = goods.pic;
        // A relative image path gets the server base URL prefixed, and an absolute http or https
        // URL is used as it is.
        if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
            pic = "http://www.demo-shop.example:8000" + pic;
        }
        // Cleared before setChecked for the same recycled-view reason as the group checkbox.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(goods.selected);
        bitmapUtils.display(ivPic, pic);
        tvModel2.setText(goods.model);
        // Manage mode hides the goods info and shows the edit box and delete button. Normal mode
        // does the reverse and also forces the "x n" count visible.
        if (mode == MODE_MANAGE) {
            tvDel.setVisibility(View.VISIBLE);
            vGoodsInfo.setVisibility(View.GONE);
            vEditBox.setVisibility(View.VISIBLE);
        } else {
            tvDel.setVisibility(View.GONE);
            tvNumber.setVisibility(View.VISIBLE);
            vGoodsInfo.setVisibility(View.VISIBLE);
            vEditBox.setVisibility(View.GONE);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HashMap<String, String> store = stores.get(groupPosition);
                CartGoods goods = goodses.get(store.get("id")).get(childPosition);
                goods.selected = isChecked;
                //check store selected
                List<CartGoods> subGoods = goodses.get(store.get("id"));
                // The store counts as selected only when this box was just checked and every
                // sibling is also selected. Unchecking any goods clears the store. Example: with 3
                // goods and 2 already selected, ticking the third finds no unselected goods, so
                // the store gets "yes".
                boolean allSelected = true;
                if (isChecked) {
                    for (int i = 0; i < subGoods.size(); i++) {
                        if (!subGoods.get(i).selected) {
                            allSelected = false;
                            break;
                        }
                    }
                } else {
                    allSelected = false;
                }

                if (allSelected) {
                    store.put("selected", "yes");
                } else {
                    store.put("selected", "no");
                }
                ShoppingCartAdapter.this.notifyDataSetChanged();
                if (callback != null) {
                    callback.calc();
                }
            }
        });
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the confirm button acts, and it passes this row's positions to
                // callback.del. The adapter does not remove the row itself.
                DialogHelp.getConfirmDialog(context, "确定要删除吗?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.del(groupPosition, childPosition);
                    }
                }).show();
            }
        });
        tvMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> store = stores.get(groupPosition);
                final CartGoods goods = goodses.get(store.get("id")).get(childPosition);
                // The quantity never drops below 1. At num == 1 a minus tap does nothing and
                // update is not called.
                if (goods.num > 1) {
                    goods.num--;
                    callback.update(goods);
                }
            }
        });
        tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> store = stores.get(groupPosition);
                final CartGoods goods = goodses.get(store.get("id")).get(childPosition);
                // num is changed in place and the goods is passed to update. Nothing here redraws,
                // so the shown count changes only when the list is refreshed.
                goods.num++;
                callback.update(goods);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Hooks back to the host: del after a confirmed delete, update after num changes in place, and
     * calc after any selection change.
     */
    public interface Callback {
        public void del(int groupPosition, int childPosition);

        public void update(CartGoods goods);

        public void calc();
    }
}
