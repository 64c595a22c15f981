/*
 * Builds the chat screen's input bar: a text box with a send button, an emoji panel paged by
 * group, a grid of extra message types and a hold-to-talk voice button. It must be attached to
 * ChatActivity, whose recording path, toolbar, goBottom and sendVoice it calls. Send and "more"
 * clicks go to an OnSendClickListener taken from the activity or set later. Showing one panel
 * hides the ones it would overlap: the emoji panel closes the grid and soft keyboard, and the grid
 * closes emoji, voice and keyboard. Opening the soft keyboard collapses the emoji panel and grid
 * through the keyboard helper. Extra types launch activities for result on the host activity,
 * keyed by the request codes declared here.
 */
package com.weldedor.app.emoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.adapter.InputTypeAdapter;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ChatHelper;
import com.weldedor.app.ui.message.ContactGetterActivity;
import com.weldedor.app.ui.message.LocationActivity;
import com.weldedor.app.ui.message.MediaRecorderActivity;
import com.weldedor.app.ui.message.PopupVoice;
import com.weldedor.app.ui.message.StoreGetterActivity;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

public class ChatEmojiFragment extends Fragment implements SoftKeyboardStateHelper.SoftKeyboardStateListener {

    /**
     * Request codes double as the ids of the extra-input grid items, so selectMore can switch on
     * an item's id and pass the same value to startActivityForResult; results come back to the
     * host activity's onActivityResult, not to this fragment.
     */
    public static final int REQUEST_CODE_UPLOAD_PHOTO = 1;
    public static final int REQUEST_CODE_UPLOAD_VIDEO = 2;
    public static final int REQUEST_CODE_SEND_CARD = 4;
    public static final int REQUEST_CODE_SEND_STORE = 5;
    public static final int REQUEST_CODE_SEND_LOCATION = 6;
    public static final int REQUEST_CODE_SEND_RED_ENVELOP = 7;
    ///////////////////////////////////////////////////////////////////////////
    // 表情控制
    ///////////////////////////////////////////////////////////////////////////
    private View mEmojiBottom;
    private View mEmojiContent;
    /**
     * Emoji toggle; its checked state is what isShowEmojiKeyBoard reports, and showEmojiKeyBoard
     * and hideEmojiKeyBoard keep it in step with the panel.
     */
    private CheckBox mCBox;
    private ViewPager mEmojiPager;
    /**
     * One tab view per entry in EmojiConfig.emojiGroups, taken in order from emojiGroup's
     * children, so tab i selects pager page i.
     */
    private View[] mEmojiTabs;

    /*输入更多相关*/
    private GridView mMoreInput;

    private View textInput;
    private TextView tvMic;

    /*软键盘改变后的底部显示view*/
    private View mEmojiTitle;
    private LinearLayout mRootView;

    private SoftKeyboardStateHelper mKeyboardHelper;

    private EditText mEt;

    private EmojiPagerAdapter adapter;
    private ViewGroup emojiGroup;
    /**
     * Receives send and "more" clicks; stays null when the host does not implement
     * OnSendClickListener and setOnSendClickListener is never called.
     */
    private OnSendClickListener listener;
    private ChatActivity chatActivity;
    private Button titleSendBtn;
    /**
     * Entries of the extra-input grid, filled by the constructor before any view exists.
     */
    private ArrayList<InputGridItem> inputTypes = new ArrayList<>();
    private MediaRecorder mediaRecorder;
    /**
     * True from press until the gesture is cancelled by sliding, by the system or by a failed
     * stop; only a release with it still true sends the clip.
     */
    private boolean isRecording = false;
    /**
     * Press time in milliseconds, subtracted from the release time to give the clip length passed
     * to sendVoice.
     */
    private long startTime = 0;
    // 按下时的纵坐标，用于判断上滑取消
    private float touchY = 0;
    /**
     * Recording indicator, created anew on each press and dismissed on release or cancel.
     */
    private PopupVoice popupVoice;
    /**
     * Voice/text toggle: checked shows the mic view, unchecked shows the text box.
     */
    private CheckBox mCboxFlag;
    /**
     * One cell of the extra-input grid: id is one of the request codes, name the label and icon a
     * drawable resource.
     */
    public class InputGridItem {
        public int id;
        public String name;
        public int icon;

        public InputGridItem(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
    public ChatEmojiFragment() {
        inputTypes.add(new InputGridItem(REQUEST_CODE_UPLOAD_PHOTO, "图片", R.drawable.ic_msg_type_pic));
        inputTypes.add(new InputGridItem(REQUEST_CODE_UPLOAD_VIDEO, "小视频", R.drawable.ic_msg_type_video));
        inputTypes.add(new InputGridItem(REQUEST_CODE_SEND_CARD, "名片", R.drawable.ic_msg_type_card));
        inputTypes.add(new InputGridItem(REQUEST_CODE_SEND_STORE, "店铺", R.drawable.ic_star_store_primary));
        inputTypes.add(new InputGridItem(REQUEST_CODE_SEND_LOCATION, "位置", R.drawable.ic_msg_type_card));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChatActivity) {
            chatActivity = (ChatActivity) activity;
        } else {
            throw new IllegalStateException("Activity must be ChatActivity.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_chat_emoji, container, false);
        initWidget(mRootView);
        return mRootView;
    }

    public LinearLayout getRootView() {
        return mRootView;
    }

    /**
     * Looks up every view and wires its listeners; the keyboard helper and send listener are also
     * set here, so the show/hide methods need onCreateView to have run first.
     */
    private void initWidget(View rootView) {
        textInput = rootView.findViewById(R.id.text_input);
        tvMic = (TextView) rootView.findViewById(R.id.tv_mic);
        /*软键盘改变后的底部显示view*/
        mEmojiTitle = rootView.findViewById(R.id.emoji_title);

        mCboxFlag = (CheckBox) mEmojiTitle.findViewById(R.id.emoji_title_flag);
        mCboxFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showVoiceKeyBoard();
                } else {
                    hideVoiceKeyBoard();
                }
            }
        });


        mEt = (EditText) mEmojiTitle.findViewById(R.id.emoji_titile_input);
        // Enter is consumed on both key down and key up so the box never gets a newline, but the
        // send callback fires only on down, giving one send per press.
        mEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.onClickSendButton(mEt.getText());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Tapping the text box brings the soft keyboard back, which also closes the emoji panel
        // and grid, then scrolls the chat to its end.
        mEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard();
                chatActivity.goBottom();
            }
        });
        mEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The send button tracks whether the box has text; for example, deleting the last
            // character makes it GONE. The watcher only runs after setup, by which time
            // titleSendBtn is assigned below.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    titleSendBtn.setVisibility(View.VISIBLE);
                }else {
                    titleSendBtn.setVisibility(View.GONE);
                }
            }
        });
        titleSendBtn = (Button) mEmojiTitle.findViewById(R.id.title_btn_send);
        titleSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickSendButton(mEt.getText());
            }
        });
        mCBox = (CheckBox) mEmojiTitle.findViewById(R.id.emoji_title_menu);
        // Checking opens the emoji panel and closes the keyboard and grid; show and hide both call
        // mCBox.setChecked, and CompoundButton only notifies on an actual change, so these nested
        // calls do not loop.
        mCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showEmojiKeyBoard();
                    hideSoftKeyboard();
                    hideMoreInputKeyBoard();
                    chatActivity.goBottom();
                } else {
                    hideEmojiKeyBoard();
                }
            }
        });

        /*表情控制*/
        mEmojiBottom = rootView.findViewById(R.id.emoji_bottom);
        emojiGroup = (ViewGroup) rootView.findViewById(R.id.emoji_group);
        // Expects emojiGroup to have at least as many children as there are groups; each tab's
        // index is bound by getBottomBarClickListener.
        mEmojiTabs = new View[EmojiConfig.emojiGroups.length];
        for (int i = 0; i < EmojiConfig.emojiGroups.length; i++) {
            mEmojiTabs[i] = emojiGroup.getChildAt(i);
            mEmojiTabs[i].setOnClickListener(getBottomBarClickListener(i));
        }
        View delBtn = mEmojiBottom.findViewById(R.id.emoji_del);
        // The panel's delete key sends a synthetic DEL key to the text box, so deletion behaves as
        // if the keyboard's delete were pressed.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputHelper.backspace(mEt);
            }
        });

        /*输入更多相关*/
        mMoreInput = (GridView) rootView.findViewById(R.id.more_input);
        mEmojiContent = rootView.findViewById(R.id.emoji_content);
        mEmojiPager = (ViewPager) mEmojiContent.findViewById(R.id.emoji_pager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        adapter = new EmojiPagerAdapter(getChildFragmentManager());
        mEmojiPager.setAdapter(adapter);


        // Watches the activity's whole decor view for keyboard open and close and reports to
        // onSoftKeyboardOpened and onSoftKeyboardClosed below.
        mKeyboardHelper = new SoftKeyboardStateHelper(getActivity().getWindow()
                .getDecorView());
        mKeyboardHelper.addSoftKeyboardStateListener(this);

        // The host becomes the listener when it implements OnSendClickListener; the "more" button
        // is wired only if a listener exists at this point, so one set later through
        // setOnSendClickListener does not enable it.
        if (getActivity() instanceof OnSendClickListener) {
            listener = (OnSendClickListener) getActivity();
        }
        if (listener != null) {
            mEmojiTitle.findViewById(R.id.emoji_title_more).setOnClickListener
                    (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClickMoreButton();
                        }
                    });
        }
        InputTypeAdapter inputTypeAdapter = new InputTypeAdapter(getActivity(), inputTypes, R.layout
                .grid_cell_more_input);
        mMoreInput.setAdapter(inputTypeAdapter);
        mMoreInput.setOnItemClickListener(selectMore);


        tvMic.setOnTouchListener(recordVoice);

    }

    //录音的触摸事件
    View.OnTouchListener recordVoice = new View.OnTouchListener() {
        // Drives a hold-to-talk gesture: press starts a new MediaRecorder writing to
        // chatActivity.voiceFilepath and shows the indicator 200 px below the toolbar; release
        // stops and releases the recorder and sends the clip length. It always returns true so the
        // view keeps receiving the move and up events of the gesture.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下按钮
                    // 用于上滑松开送操作的判断 手指向上滑动的最大值
                    isRecording = true;
                    touchY = event.getY();
                    mediaRecorder = new MediaRecorder();// 创建录音对象
                    startTime = System.currentTimeMillis();
                    ChatHelper.recordVoice(mediaRecorder, chatActivity.voiceFilepath);// 调用录音的准备方法
                    popupVoice = new PopupVoice(getActivity());
                    popupVoice.showAsDropDown(chatActivity.mToolbar, 0, 200);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 滑动手指
                    float my = event.getY();
                    // 滑动手指时，开始判断当前滑动距离是否已经大于最大值
                    float distance = Math.abs(my - touchY);
                    // Sliding more than 180 px up or down from the press point cancels; for
                    // example, pressed at y=500 and moved to y=300 gives 200 and cancels. The
                    // recorder keeps running until release, which then skips the send.
                    if (distance > 180 && isRecording) {
                        // 大于最大值时为取消录音
                        isRecording = false;
                        popupVoice.cancel();
                    }
                    break;
                // Falls through to ACTION_UP with no break so the popup and recorder are still
                // cleaned up, with isRecording already false so nothing is sent.
                case MotionEvent.ACTION_CANCEL:
                    // 系统取消手势时不发送，继续执行松开的清理
                    isRecording = false;
                case MotionEvent.ACTION_UP:
                    // 松开手指
                    // 初始化话录音框状态
                    popupVoice.dismiss();
                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid data was
                        // captured, as on a very short press; that clip is then dropped.
                        mediaRecorder.stop(); // 停止录音
                    } catch (RuntimeException e) {
                        // 没有录到数据，不发送
                        isRecording = false;
                    }
                    // Released on every path, including a failed stop.
                    mediaRecorder.release();

                    if (isRecording) {
                        long endTime = System.currentTimeMillis();
                        long useTime = endTime - startTime;
                        chatActivity.sendVoice(useTime);
                    }
                    // 更改录音状态
                    isRecording = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Maps the tapped cell's id to the screen to launch, each started from the host activity with
     * that same id as request code. The photo picker allows one image and offers the camera; the
     * card picker opens in single-contact mode.
     */
    private AdapterView.OnItemClickListener selectMore = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputGridItem item = (InputGridItem) parent.getAdapter().getItem(position);
            Intent intent = new Intent();
            switch (item.id) {
                case REQUEST_CODE_UPLOAD_PHOTO:
                    MultiImageSelector.create(getActivity())
                            .showCamera(true)
                            .count(1)
                            .single()
                            .start(getActivity(), REQUEST_CODE_UPLOAD_PHOTO);
                    break;
                case REQUEST_CODE_UPLOAD_VIDEO:
                    intent.setClass(getActivity(), MediaRecorderActivity.class);
                    getActivity().startActivityForResult(intent, REQUEST_CODE_UPLOAD_VIDEO);
                    break;
                case REQUEST_CODE_SEND_CARD:
                    intent.setClass(getActivity(), ContactGetterActivity.class);
                    intent.putExtra("mode", ContactGetterActivity.MODE_SINGLE);
                    getActivity().startActivityForResult(intent, REQUEST_CODE_SEND_CARD);
                    break;
                case REQUEST_CODE_SEND_STORE:
                    intent.setClass(getActivity(), StoreGetterActivity.class);
                    getActivity().startActivityForResult(intent, REQUEST_CODE_SEND_STORE);
                    break;
                case REQUEST_CODE_SEND_LOCATION:
                    intent.setClass(getActivity(), LocationActivity.class);
                    getActivity().startActivityForResult(intent, REQUEST_CODE_SEND_LOCATION);
                    break;

            }
        }
    };


    /**
     * Returns a click listener bound to one pager index; index is final so the anonymous class can
     * capture it.
     */
    private View.OnClickListener getBottomBarClickListener(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmojiPager.setCurrentItem(index);
            }
        };
    }

    /**
     * Replaces the listener taken from the host; it does not rewire the "more" button.
     */
    public void setOnSendClickListener(OnSendClickListener l) {
        listener = l;
    }


    /**
     * Empties the text box and drops any tag stored on it; the text watcher then hides the send
     * button.
     */
    public void clean() {
        mEt.setText(null);
        mEt.setTag(null);
    }

    /**
     * Closes the emoji panel, soft keyboard and grid but leaves voice mode as it is.
     */
    public void hideAllKeyBoard() {
        hideEmojiKeyBoard();
        hideSoftKeyboard();
        hideMoreInputKeyBoard();
        Log.w("keyboard", "hide all");
    }

    public void hideMoreInputKeyBoard() {
        mMoreInput.setVisibility(View.GONE);
    }

    /**
     * Restores the send button when text is waiting, since showEmojiKeyBoard hid it; it is not
     * hidden here otherwise.
     */
    public void hideEmojiKeyBoard() {
        mEmojiBottom.setVisibility(View.GONE);
        mEmojiContent.setVisibility(View.GONE);
        mCBox.setChecked(false);
        if (mEt.getText().length() > 0) {
            titleSendBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the grid first, then closes emoji, voice and keyboard; none of those calls touch the
     * grid, so it stays visible.
     */
    public void showMoreInputKeyBoard() {
        mMoreInput.setVisibility(View.VISIBLE);
        hideEmojiKeyBoard();
        hideVoiceKeyBoard();
        hideSoftKeyboard();
    }

    /**
     * Switches the bar to hold-to-talk: closes every panel, swaps the text box for the mic view
     * and hides send. When called from mCboxFlag's own listener the box is already checked, so
     * setChecked does not fire it again.
     */
    public void showVoiceKeyBoard() {
        hideAllKeyBoard();
        textInput.setVisibility(View.GONE);
        tvMic.setVisibility(View.VISIBLE);
        mCboxFlag.setChecked(true);
        titleSendBtn.setVisibility(View.GONE);
    }

    /**
     * Reverse of showVoiceKeyBoard; the send button comes back only if the box holds text.
     */
    public void hideVoiceKeyBoard() {
        textInput.setVisibility(View.VISIBLE);
        tvMic.setVisibility(View.GONE);
        mCboxFlag.setChecked(false);
        if (mEt.getText().length() > 0) {
            titleSendBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called while mCBox is unchecked, setChecked(true) fires its listener, which calls this again
     * and also hides the soft keyboard and grid and scrolls the chat down.
     */
    public void showEmojiKeyBoard() {
        mEmojiContent.setVisibility(View.VISIBLE);
        hideMoreInputKeyBoard();
        mEmojiBottom.setVisibility(View.VISIBLE);
        titleSendBtn.setVisibility(View.GONE);
        mCBox.setChecked(true);
    }

    /**
     * Uses the text box's window token, so it acts only while mEt is attached to a window.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEt.getWindowToken(), 0);
    }

    /**
     * Closes the panels first so they do not stay under the keyboard; focus is requested before
     * showSoftInput because the input method attaches to the focused view.
     */
    public void showSoftKeyboard() {
        hideEmojiKeyBoard();
        hideMoreInputKeyBoard();
        mEt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEt, InputMethodManager.SHOW_FORCED);
    }

    public View getEmojiTitle() {
        return mEmojiTitle;
    }



    public Editable getTextString() {
        return mEt.getText();
    }

    public EditText getEditText() {
        return mEt;
    }

    /**
     * The null checks allow calling these before onCreateView.
     */
    public boolean isShowEmojiKeyBoard() {
        return mCBox == null ? false : mCBox.isChecked();
    }

    /**
     * True only when the grid is currently VISIBLE; false before the views exist.
     */
    public boolean isShowMoreInput() {
        return mMoreInput == null ? false : mMoreInput.getVisibility() == View.VISIBLE;
    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        if (mEmojiBottom != null && mEmojiContent != null) {
            hideEmojiKeyBoard();
            hideMoreInputKeyBoard();
        }
        if (mCBox != null) {
            mCBox.setChecked(false);
        }
        chatActivity.goBottom();
    }

    /**
     * Hides the voice/text toggle; has no effect before onCreateView, when the toggle does not
     * exist yet.
     */
    public void hideFlagButton(){
        if(mCboxFlag!=null){
            mCboxFlag.setVisibility(View.GONE);
        }
    }
    @Override
    public void onSoftKeyboardClosed() {
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyboard();
    }
}
