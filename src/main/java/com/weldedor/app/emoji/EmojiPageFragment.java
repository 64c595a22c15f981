/*
 * Builds a GridView in code for the group named in the arguments. The group's config asset
 * supplies the columns, the cell size and the emoji list. EmojiAdapter draws one ImageView per
 * emoji, decoded from its asset file, and a tap goes to the listener or into the chat input. The
 * group name travels in the arguments so a page the framework re-creates finds it again. The
 * listener is a plain field and is not restored, so such a page takes the chat-input path.
 */
package com.weldedor.app.emoji;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * One pager page: the emojis of one group in a grid. The group is read from
 * assets/emoji/&lt;group&gt;/config.json and each picture from assets/emoji/&lt;group&gt;/&lt;filename&gt;.
 * A tapped emoji goes to the listener; without one it is typed into the chat screen's input
 * field.
 */
public class EmojiPageFragment extends Fragment {

    private String groupName;
    private OnEmojiClickListener listener;
    private EmojiGroup group;

    /** The framework re-creates a restored page through this; its group comes back from the arguments. */
    public EmojiPageFragment() {
    }

    public EmojiPageFragment(String groupName, OnEmojiClickListener listener) {
        Bundle args = new Bundle();
        args.putString("group", groupName);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // The arguments must hold "group"; the two-argument constructor puts it there.
        groupName = getArguments().getString("group");
        try {
            group = EmojiGroup.parse(StringUtils.getFromAssets(context, "emoji/" + groupName + "/config.json"));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the config cannot be parsed, a fresh group with 1 column is used so setNumColumns
            // still gets a usable count.
            group = new EmojiGroup();
            group.columns = 1;
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(group.columns);
        grid.setAdapter(new EmojiAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions match indexes in emojicons, because the adapter lists them in the
                // same order.
                Emojicon emojicon = group.emojicons.get(position);
                if (listener != null) {
                    listener.onEmojiClick(emojicon);
                } else if (getActivity() instanceof ChatActivity) {
                    InputHelper.input2OSC(((ChatActivity) getActivity()).emojiFragment.getEditText(), emojicon);
                }
            }
        });
        return grid;
    }

    /**
     * Reads group on every call, so it always reflects the group parsed in onCreateView.
     */
    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return group.emojicons.size();
        }

        @Override
        public Object getItem(int position) {
            return group.emojicons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view this adapter returns is an ImageView, so a recycled one is reused and
            // only its bitmap changes.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                // size is the emoji's edge in dp
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, group.size,
                        parent.getResources().getDisplayMetrics());
                // Cells fill the column width and are px high; for example, a size of 32 on a
                // density-2.0 screen gives 64 px.
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            String path = "emoji/" + groupName + "/" + group.emojicons.get(position).getFilename();
            try {
                // The picture is decoded from the assets on every bind, with no caching.
                InputStream in = parent.getContext().getAssets().open(path);
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                // Clearing the image keeps a recycled cell from showing the previous emoji when
                // this emoji's file is missing.
                imageView.setImageDrawable(null);
            }
            return imageView;
        }
    }
}
