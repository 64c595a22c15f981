/*
 * Renders a chat conversation in which each Message becomes a row. A frame layout is chosen by
 * direction and type, and a type-specific content view is placed inside the frame's content
 * container. getView builds the content first and then picks the frame: incoming, outgoing, HTML
 * or tip. It then fills in the time, send status, sender avatar and optional nickname, and routes
 * clicks and long clicks to the handlers set from outside. Structured types carry JSON in content,
 * which the make…Content helpers parse; when parsing fails they fall back to an empty or default
 * view.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.emoji.InputHelper;
import com.weldedor.app.model.Message;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.message.MessageClickHandler;
import com.weldedor.app.ui.message.MessageLongClickHandler;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.ThumbUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class MessageAdapter extends BaseAdapter {
    private MessageClickHandler clickHandler;
    private MessageLongClickHandler longClickHandler;
    /**
     * When false, nickname labels are hidden on every row whatever the nickname map holds.
     */
    private boolean showNickname = false;
    /**
     * Maps a sender's member id to the nickname shown above incoming messages. setNicknames
     * replaces the whole map.
     */
    private HashMap<String, String> nicknames = new HashMap<>();

    public void setShowNickname(boolean showNickname) {
        this.showNickname = showNickname;
    }

    /**
     * The map is cleared first, so it reflects only the latest array. An entry missing member_id
     * or nickname is skipped without stopping the loop, and a repeated member_id keeps the last
     * nickname. Nothing is redrawn here, so rows already on screen change only when they are
     * rebuilt.
     */
    public void setNicknames(JSONArray nicknameArr) {
        nicknames.clear();
        for (int i = 0; i < nicknameArr.length(); i++) {
            try {
                JSONObject object = nicknameArr.getJSONObject(i);
                String memberId = object.getString("member_id");
                String nickname = object.getString("nickname");
                nicknames.put(memberId, nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setClickHandler(MessageClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setLongClickHandler(MessageLongClickHandler longClickHandler) {
        this.longClickHandler = longClickHandler;
    }

    /**
     * The caller's list is kept by reference, so changes to it appear once the list view is
     * redrawn.
     */
    private List<Message> items;
    private Context context;
    private LayoutInflater listContainer;
    private int itemViewResourceFrom;
    private int itemViewResourceTo;
    private int itemViewResourceHtml;
    private long lastTime;

    BitmapUtils bitmapUtils;

    public MessageAdapter(Context context, List<Message> items) {
        this.items = items;
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResourceFrom = R.layout.list_cell_message_from;
        itemViewResourceTo = R.layout.list_cell_message_to;
        itemViewResourceHtml = R.layout.list_cell_message_html;
        lastTime = System.currentTimeMillis();

        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class Holder {
        private TextView tvTime;
        private TextView tvNickname;
        private ImageView avatar;
        private LinearLayout content;
        private ImageView statusIcon;
        private ProgressBar progressBar;
    }

    /**
     * The convertView argument is not reused: every call inflates a new frame and a new content
     * view. This keeps the per-type layouts from mixing, and visibility changes made for one
     * message never carry over to another row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = items.get(position);
        Message.Types type = message.msgType;
        final View contentView;
        // The content view depends only on the message type. Any type not listed, including plain
        // text, falls through to makeTextContent.
        switch (type){
            case IMAGE:
                contentView = makeImageContent(message);
                break;
            case VOICE:
                contentView = makeVoiceContent(message);
                break;
            case VIDEO:
                contentView = listContainer.inflate(R.layout.view_message_video, null);
                break;
            case FILE:
                contentView = listContainer.inflate(R.layout.view_message_file, null);
                TextView tvFileName = (TextView)contentView.findViewById(R.id.name);
                break;
            case LOCATION:
                contentView = makeLocationContent(message);
                break;
            case STORE:
                contentView = makeStoreContent(message);
                break;
            case HTML:
                contentView = makeHtmlContent(message);
                break;
            case CONTACT:
                contentView = makeContactContent(message);
                break;
            case HB:
                contentView = makeHbContent(message);
                break;
            case TIP:
                contentView = makeTipContent(message);
                break;
            default:
                contentView = makeTextContent(message);
                break;
        }

        View view;
        // Direction picks the base frame: a type of from gives the incoming layout, and any other
        // value gives the outgoing one.
        if (message.type.equals("from")) {
            view = listContainer.inflate(itemViewResourceFrom, null);
        } else {
            view = listContainer.inflate(itemViewResourceTo, null);
        }
        // HTML and tip messages replace the direction frame with their own layouts. A tip also
        // sets showTime to false on the message itself, so the time check below hides the time for
        // that row.
        switch (message.msgType){
            case HTML:
                view = listContainer.inflate(itemViewResourceHtml, null);
                break;
            case TIP:
                view = listContainer.inflate(R.layout.list_cell_message_tip, null);
                message.showTime = false;
                break;
        }

        // Frames differ in which views they contain, so the status icon, progress bar and nickname
        // may be null and are checked before use. tv_time and content are used without a check and
        // must exist in every frame layout.
        Holder holder = new Holder();
        holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
        holder.tvNickname = (TextView) view.findViewById(R.id.nickname);
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.content = (LinearLayout) view.findViewById(R.id.content);
        holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        holder.content.addView(contentView);
        view.setTag(holder);

        // A status of -1 shows the failed icon and 0 shows the progress bar. Other statuses leave
        // both at the layout's default visibility.
        if (holder.statusIcon != null) {
            if (message.status.equals("-1")){
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.msg_state_failed);
            }
        }

        if (holder.progressBar != null) {
            if (message.status.equals("0")) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // The time is written as year, month and day with Chinese unit characters, followed by a
        // 24-hour clock time.
        if (message.showTime) {
            String time = StringUtils.date(message.time,"yyyy年MM月dd日 HH:mm:ss");
            holder.tvTime.setText(time);
        }else{
            holder.tvTime.setVisibility(View.GONE);
        }
        // The avatar comes from a fixed server endpoint keyed by the sender's member id, for
        // incoming and outgoing messages alike.
        String avatar = "http://app.example:8000/index.php/Api/Im/avatar/mid/" + message.from;
        bitmapUtils.display(holder.avatar, avatar);
        //display昵称
        if (holder.tvNickname != null && showNickname && message.type.equals("from")) {
            String nickname = nicknames.get(message.from);
            if (nickname != null && nickname.length() > 0) {
                holder.tvNickname.setVisibility(View.VISIBLE);
                holder.tvNickname.setText(nickname);
            }
        }else if(holder.tvNickname != null){
            holder.tvNickname.setVisibility(View.GONE);
        }

        // The listeners capture this row's final message and position and check for a handler at
        // click time. Handlers set after the row was built still receive its events.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHandler!=null) clickHandler.onItemClick(message);
            }
        });
        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no handler, returning false leaves the long press unconsumed. Returning
                // true after handling it stops a normal click from also firing.
                if (longClickHandler==null) return false;
                longClickHandler.onLongClick(message,position);
                return true;
            }
        });
        return view;
    }

    private View makeTextContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_text, null);
        TextView tvMessage = (TextView) contentView.findViewById(R.id.msg_txt);
        final String content = message.content;
        if (content.startsWith("http://") || content.startsWith("https://")) {
            final String url = content;
            tvMessage.setTextColor(context.getResources().getColor(R.color.lightblue));
            tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebBrowserActivity.openUrl(context, url);
                }
            });
        }

        Spannable ss = InputHelper.displayEmoji(tvMessage.getResources(), content, 0);
        tvMessage.setText(ss);
        return contentView;
    }

    /**
     * Content is JSON with a path key. A relative path is joined to the server base, and the large
     * thumbnail is loaded into the inflated root view. If the JSON is invalid, the view is
     * returned without an image.
     */
    private View makeImageContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_image, null);
        try {
            JSONObject object = new JSONObject(message.content);
            String path = object.getString("path");
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                path = "http://app.example:8000" + path;
            }

            bitmapUtils.display(contentView, ThumbUtil.getThumb(path,ThumbUtil.TYPE_LARGE));
        } catch (JSONException e) {
             e.printStackTrace();
        }
        return contentView;
    }

    /**
     * Only the bubble matching the direction is made visible: voice_to for outgoing messages and
     * voice_from otherwise. Its text is the JSON duration followed by a double prime mark, or 0
     * with that mark when the JSON cannot be read.
     */
    private View makeVoiceContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_voice, null);
        TextView tvVoice;
        if (message.type.equals("to")){
            tvVoice = (TextView)contentView.findViewById(R.id.voice_to);
        }else{
            tvVoice = (TextView)contentView.findViewById(R.id.voice_from);
        }
        tvVoice.setVisibility(View.VISIBLE);
        try {
            JSONObject object = new JSONObject(message.content);
            String duration = object.getString("duration");
            tvVoice.setText(duration+"″");
        } catch (JSONException e) {
            tvVoice.setText("0″");
        }

        return contentView;
    }

    /**
     * Shows the red packet's msg text. The action label reads claim for an incoming packet and
     * view for an outgoing one. Invalid JSON leaves both labels with their layout text.
     */
    private View makeHbContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_hongbao, null);
        TextView tvMsg = (TextView) contentView.findViewById(R.id.message);
        TextView tvOpt = (TextView) contentView.findViewById(R.id.opt);
        try {
            JSONObject object = new JSONObject(message.content);
            String hbMsg = object.getString("msg");
            tvMsg.setText(hbMsg);
            if (message.type.equals("from")) {
                tvOpt.setText("领取红包");
            }else{
                tvOpt.setText("查看红包");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentView;
    }

    /**
     * Content is JSON whose html value is rendered through Html.fromHtml; invalid JSON leaves the
     * text empty.
     */
    private View makeHtmlContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_html, null);
        TextView tvHtml = (TextView)contentView.findViewById(R.id.msg_html);
        try {
            JSONObject object = new JSONObject(message.content);
            String html = object.getString("html");
            tvHtml.setText(Html.fromHtml(html));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentView;
    }

    /**
     * Unlike the HTML type, a tip's content is the HTML string itself rather than JSON.
     */
    private View makeTipContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_tip, null);
        TextView tvTip = (TextView)contentView.findViewById(R.id.msg_tip);
        String tip = message.content;
        tvTip.setText(Html.fromHtml(tip));
        return contentView;
    }

    /**
     * Falls back to an unknown-address label when the JSON or its addr key cannot be read.
     */
    private View makeLocationContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_location, null);
        TextView tvAddr = (TextView) contentView.findViewById(R.id.address);
        try {
            JSONObject object = new JSONObject(message.content);
            String addr = object.getString("addr");
            tvAddr.setText(addr);
        } catch (JSONException e) {
            tvAddr.setText("未知地址!");
        }
        return contentView;
    }

    /**
     * Reads the store name and logo path from the JSON, completes a relative path with the server
     * base and loads the small thumbnail. On invalid JSON the card keeps its layout defaults.
     */
    private View makeStoreContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_store, null);
        TextView tvStoreName = (TextView) contentView.findViewById(R.id.name);
        ImageView ivStoreLogo = (ImageView)contentView.findViewById(R.id.logo);
        try {
            JSONObject object = new JSONObject(message.content);
            tvStoreName.setText(object.getString("name"));
            String logo = object.getString("logo");
            if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
                logo = "http://app.example:8000" + logo;
            }
            bitmapUtils.display(ivStoreLogo, ThumbUtil.getThumb(logo, ThumbUtil.TYPE_SMALL));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentView;
    }

    /**
     * Follows the same pattern as the store card, reading nickname and avatar instead of name and
     * logo.
     */
    private View makeContactContent(Message message){
        View contentView = listContainer.inflate(R.layout.view_message_contact, null);
        TextView tvNickname = (TextView) contentView.findViewById(R.id.nickname);
        ImageView ivAvatar = (ImageView)contentView.findViewById(R.id.avatar);
        try {
            JSONObject object = new JSONObject(message.content);
            tvNickname.setText(object.getString("nickname"));
            String avatar = object.getString("avatar");
            if (!avatar.startsWith("http://") && !avatar.startsWith("https://")) {
                avatar = "http://app.example:8000" + avatar;
            }
            bitmapUtils.display(ivAvatar, ThumbUtil.getThumb(avatar, ThumbUtil.TYPE_SMALL));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentView;
    }

}
