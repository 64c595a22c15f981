/*
 * Renders store rows from the inherited mDatas with a view holder, and can put an ad strip built
 * from the cached "store_list_ad" JSON array in place of the first row. Row text comes from Store
 * fields and from optional keys in its extInfo JSON, and the qualification tag image is chosen
 * from qfType.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Store;
import com.weldedor.app.util.TextHelper;
import com.weldedor.app.util.ThumbUtil;
import com.weldedor.app.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListAdapter extends ListBaseAdapter<Store> {
    private Context context;
    private int itemViewResource;
    private LayoutInflater listContainer;
    private BitmapUtils bitmapUtils;
    /**
     * When true, position 0 gets the ad view instead of a store row.
     */
    private boolean showAd = false;
    private ACache mCache;

    public StoreListAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
        // App-wide cache that getAdView reads the ad list from.
        mCache = AppContext.getInstance().mCache;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        if (position == 0 && showAd) {
            return getAdView(parent);
        }
        Holder holder;
        // The ad view carries no tag, so when it is recycled it fails this check and a fresh row
        // is inflated instead of being cast to Holder.
        if (convertView == null || convertView.getTag() == null) {
            holder = new Holder();
            convertView = listContainer.inflate(itemViewResource, null);
            holder.storeName = (TextView) convertView.findViewById(R.id.store_name);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.bottomInfo = (TextView) convertView.findViewById(R.id.tv_bottom_info);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.zyyw = (TextView) convertView.findViewById(R.id.zyyw);
            holder.ivQfTag = (ImageView) convertView.findViewById(R.id.iv_qf_tag);
            holder.tvIcons = (TextView) convertView.findViewById(R.id.tv_icons);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Store store = mDatas.get(position);
        // icons is optional. A missing key or a JSON error leaves it null, and then tvIcons is
        // cleared.
        String icons = null;
        try {
            if (store.extInfo.has("icons")) {
                icons = store.extInfo.getString("icons");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.storeName.setText(store.name);
        if (icons != null) {
            Spannable ss = TextHelper.displayIcon(context.getResources(), icons, R.dimen.space_12);
            holder.tvIcons.setText(ss);
        } else {
            // Clearing is needed because holders are reused, and without it the previous store's
            // icons would stay on screen.
            holder.tvIcons.setText("");
        }
        String src = store.logo;
        // A relative logo path gets the server base URL prefixed before the small thumbnail URL is
        // derived from it.
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.demo-shop.example:8000" + src;
        }
        bitmapUtils.display(holder.logo, ThumbUtil.getThumb(src, ThumbUtil.TYPE_SMALL));
        // Defaults to "" when the key is missing, so the bottom line then reads as the category
        // name followed by a space.
        String storeArea = "";
        try {
            if (store.extInfo.has("store_area")) {
                storeArea = store.extInfo.getString("store_area");
            }
            if (store.extInfo.has("fz_info")) {
                store.extInfo.getString("fz_info");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.bottomInfo.setText(store.categoryName + " " + storeArea);
        holder.distance.setText(store.distance);
        holder.zyyw.setText(store.zyyw);
        // Visibility is reset first because a reused row may have hidden the tag. qfType 1, 2 or 3
        // picks a tag drawable, and any other value hides it.
        holder.ivQfTag.setVisibility(View.VISIBLE);
        switch (store.qfType) {
            case 1:
                holder.ivQfTag.setImageResource(R.drawable.qf_tag1);
                break;
            case 2:
                holder.ivQfTag.setImageResource(R.drawable.qf_tag2);
                break;
            case 3:
                holder.ivQfTag.setImageResource(R.drawable.qf_tag3);
                break;
            default:
                holder.ivQfTag.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Inflated anew on every call with no recycling. Each ad entry needs "pic", "name" and
     * "param".
     */
    private View getAdView(View parent) {
        View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_store_list_ad, null);
        JSONArray array = mCache.getAsJSONArray("store_list_ad");
        GridView adGrid = (GridView) adView.findViewById(R.id.ad_grid);
        ArrayList<HashMap<String, String>> ads = new ArrayList<HashMap<String, String>>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    String src = object.getString("pic");
                    String name = object.getString("name");
                    if (!src.startsWith("http://") && !src.startsWith("https://")) {
                        src = "http://www.demo-shop.example:8000" + src;
                    }
                    String param = object.getString("param");
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", name);
                    map.put("src", src);
                    map.put("param", param);
                    ads.add(map);

                } catch (JSONException e) {
                    // An entry missing a key is skipped, but it still counts toward the limit
                    // below.
                    e.printStackTrace();
                }
                // The loop breaks after index 3, so only the first four entries are looked at. Six
                // entries give 4 ads, and if entry 1 lacks "param" they give 3 ads.
                if (i >= 3) {
                    break;
                }
            }
        }
        int num = ads.size();
        if (num == 0) {
            adGrid.setVisibility(View.GONE);
        } else {
            // Setting the column count to the ad count puts every ad on a single row.
            adGrid.setNumColumns(num);
            AdAdapter adAdapter = new AdAdapter(context, R.layout.grid_cell_ad);
            adAdapter.setAds(ads);
            adGrid.setAdapter(adAdapter);
            adAdapter.notifyDataSetChanged();
            adGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped item is the map built above, and its "param" value is what
                    // UIHelper.openAd receives.
                    String param = (String) ((HashMap) parent.getAdapter().getItem(position)).get("param");
                    UIHelper.openAd(context, param);
                }
            });
        }
        return adView;
    }

    static class Holder {
        public ImageView logo;
        public TextView storeName;
        public TextView bottomInfo;
        public TextView distance;
        public TextView zyyw;
        public ImageView ivQfTag;
        public TextView tvIcons;
    }
}
