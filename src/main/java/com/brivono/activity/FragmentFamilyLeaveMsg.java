/*
 * Shows the family group's chat messages in a list and sends text, photo, video and voice messages
 * to an XMPP conference room through the application's xmppManager. onCreateView builds the room
 * address from the stored user id, finds the views and loads the message list from ChatProvider
 * with an asynchronous query. onStart then wires every listener, and the input bar switches among
 * text, voice and attachment modes by changing which views are visible. Voice capture pairs a
 * MediaRecorder with a Timer that counts seconds: recordRead prepares both, recordVoiceStart
 * starts them and recordVoiceEnd releases both. Camera and video capture write to a file whose
 * name is stored in localTempImgFileName before launch, and onActivityResult reads that same name
 * back to find the result.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.MsgListViewAdapter;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.db.ChatProvider;
import com.brivono.infolistview.MsgListView;
import com.brivono.util.ImageUtiles;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.brivono.util.TimeUtil;
import com.brivono.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Fragment for the family message screen; every view field is assigned in onCreateView, and the
 * listeners that use those fields are attached in onStart, so onCreateView must run first.
 */
public class FragmentFamilyLeaveMsg extends Fragment {

    // 相册选图 / 拍照 / 录像 的请求码
    private final int IMAGE_CODE = 3;
    private final int IMAGE_CODE_CAMERA = 4;
    private final int IMAGE_CODE_VIDEO = 5;
    /**
     * MIME filter passed with ACTION_GET_CONTENT so the picker offers only images.
     */
    private final String IMAGE_TYPE = "image/*";
    private static final String TAG = "FragmentFamilyLeaveMsg";
    /**
     * Columns requested from ChatProvider and also handed to MsgListViewAdapter as its column
     * list, so the query and the adapter always agree on the columns.
     */
    private static final String[] PROJECTION_FROM = new String[] { "_id", "timesend", "type", "inout", "toroomid",
            "content", "timelen", "fromuserid", "isread", };
    private UserIdAndPasswordInfo usrinfo;
    private MultiUserChat muc;

    /**
     * Window attributes captured once in onCreateView; the Back-key handler reads softInputMode
     * from this object.
     */
    private WindowManager.LayoutParams mWindowManagerParams;
    private MsgListView leaveMsgListView;// 列表显示
    private InputMethodManager mInputMethodManager;//输入法Manager

    // 语音按钮
    private ImageButton mVoiceImageButton;// 语音
    private ImageButton mAddImageButton;// 添加
    private ImageButton mShareImageButton;//
    private ImageButton mPicImageButton;//
    private ImageButton mCaramImageButton;//
    private ImageButton mVideoImageButton;

    private LinearLayout mAddFileRoot;
    private Button mSendButton;
    private EditText mChatEditText;
    private TextView tvVoice;
    // 保存临时照片文件名
    private String localTempImgFileName;
    private MediaRecorder mRecorder; // 录音
    private boolean isStopRecord = false; // 是否正在录音
    private int voiceTime = 0;// 录音时长（秒）
    /**
     * Replaced by a name built from the current time in recordRead; that one name is used both for
     * the recorder's output file and for the path sent in the voice message.
     */
    private String voiceFileName = "defult.amr";
    /**
     * Message codes for mHandler; only VOICE_TIMER_TIMEOUT is posted, by the timer task once
     * voiceTime reaches 60.
     */
    private static final int VOICE_TIMER_RUN = 1;
    private static final int VOICE_TIMER_TIMEOUT = 2;

    private LocationApplication locapplication;
    private PreferenceUtil preference;
    private String pUSERID;
    private String pPWD;
    /**
     * Conference room address, computed in onCreateView and used as the target of every
     * sendMyMessageToRoom call.
     */
    private String jid;

    /**
     * Full user id, unlike jid, which drops the last two characters of the id.
     */
    private String mJabberID = null;
    /**
     * A new Timer is created on each recordVoiceStart and cancelled and cleared in recordVoiceEnd;
     * timerTask is built in recordRead and scheduled on that Timer.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Touch coordinates on the voice bar, stored on ACTION_DOWN (x1, y1) and ACTION_UP (x2, y2).
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    /**
     * Registered on ChatProvider.CONTENT_URI in onStart and unregistered in onStop.
     */
    private ContentObserver mContactObserver = new ContactObserver();

    /**
     * Returns a new fragment; no arguments bundle is attached.
     */
    static FragmentFamilyLeaveMsg newInstance(int num) {
        return new FragmentFamilyLeaveMsg();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        locapplication = LocationApplication.getInstance();
        preference = PreferenceUtil.getInstance(getActivity());
        usrinfo = preference.getUserId();
        // pUSERID must be at least two characters long, or the substring below throws. For
        // example, an id of "12345601" gives a room jid of "123456@conference." followed by the
        // host from PropertiesUtil.
        pUSERID = usrinfo.getUserid();
        pPWD = usrinfo.getUserPassword();
        // 家庭聊天室的 jid
        jid = pUSERID.substring(0, pUSERID.length() - 2) + "@conference."
                + PropertiesUtil.getInstance(getActivity()).getXmppHost();
        mJabberID = pUSERID;
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mWindowManagerParams = getActivity().getWindow().getAttributes();
        View view = inflater.inflate(R.layout.layout_map_family_leavemsg, container, false);
        leaveMsgListView = (MsgListView) view.findViewById(R.id.id_family_leavemsg_listView);
        // Restores the list's saved state, kept under "list", when the fragment is recreated.
        if (savedInstanceState != null) {
            leaveMsgListView.onRestoreInstanceState(savedInstanceState.getParcelable("list"));
        }
        // Any touch on the list hides the keyboard and resets the input bar to text mode with the
        // share button showing. Returning false lets the list still handle the touch for scrolling
        // and item clicks.
        leaveMsgListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
                mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoice));
                mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmeta));
                mAddFileRoot.setVisibility(View.GONE);
                // 重置下view
                mSendButton.setVisibility(View.GONE);
                mShareImageButton.setVisibility(View.VISIBLE);
                tvVoice.setVisibility(View.GONE);
                mChatEditText.setVisibility(View.VISIBLE);
                return false;
            }
        });// 添加ListView监听

        leaveMsgListView.setPullLoadEnable(false);
        // Both callbacks are empty, so pull-to-refresh and load-more do nothing.
        leaveMsgListView.setXListViewListener(new MsgListView.IXListViewListener() {
            // 设置刷新及加载监听
            @Override
            public void onRefresh() {
                // 刷新监听
            }

            @Override
            public void onLoadMore() {
                // 加载更多监听
            }
        });

        // These lookups come after the list's touch listener is installed; the listener only runs
        // on a touch, and by then these fields are set.
        mAddFileRoot = (LinearLayout) view.findViewById(R.id.id_family_file_ll);
        mChatEditText = (EditText) view.findViewById(R.id.id_family_leavemsg_input);// 聊天输入框
        mVoiceImageButton = (ImageButton) view.findViewById(R.id.family_leavemsg_voice_btn);
        mAddImageButton = (ImageButton) view.findViewById(R.id.family_leavemsg_mete_btn);
        mShareImageButton = (ImageButton) view.findViewById(R.id.family_leavemsg_share_btn);
        mSendButton = (Button) view.findViewById(R.id.family_leavemsg_send);
        // 相册
        mPicImageButton = (ImageButton) view.findViewById(R.id.id_family_pic_btn);
        mCaramImageButton = (ImageButton) view.findViewById(R.id.id_family_carm_btn);
        mVideoImageButton = (ImageButton) view.findViewById(R.id.id_family_video_btn);
        tvVoice = (TextView) view.findViewById(R.id.id_input_voice_btn);
        // Called only after leaveMsgListView is assigned, because the query callback sets the
        // adapter on it.
        setChatWindowAdapter();
        leaveMsgListView.setPullLoadEnable(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observes ChatProvider.CONTENT_URI and its descendant URIs; it is paired with the
        // unregister call in onStop so the registration does not outlive the visible fragment.
        getActivity().getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI, true, mContactObserver);
        leaveMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks are only logged with their position and row id.
                Log.d(TAG, position + " " + id);
            }
        });// 设置点击监听

        // 语音（录音）
        mVoiceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening voice mode always closes the attachment panel first. When voice mode is
                // already on, a second tap returns to text input and ends any recording still
                // running.
                mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmeta));
                mAddFileRoot.setVisibility(View.GONE);
                if (tvVoice.getVisibility() == View.VISIBLE) {
                    mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoice));
                    tvVoice.setVisibility(View.GONE);
                    mChatEditText.setVisibility(View.VISIBLE);
                    recordVoiceEnd();
                } else {
                    mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoicepress));
                    tvVoice.setVisibility(View.VISIBLE);
                    mChatEditText.setVisibility(View.GONE);
                }
            }
        });

        // 添加
        mAddImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add button always leaves voice mode and shows the text field, then toggles
                // the attachment panel and swaps its button image to match.
                mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoice));
                tvVoice.setVisibility(View.GONE);
                mChatEditText.setVisibility(View.VISIBLE);

                if (mAddFileRoot.getVisibility() == View.VISIBLE) {
                    mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmeta));
                    mAddFileRoot.setVisibility(View.GONE);
                } else {
                    mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmetapress));
                    mAddFileRoot.setVisibility(View.VISIBLE);
                }
            }
        });

        // 发送
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored. The field is cleared before sending, and the
                // afterTextChanged callback then disables the send button. Typed text goes to the
                // room as type "1".
                String msg = mChatEditText.getText().toString();
                if (msg.length() > 0) {
                    mChatEditText.setText("");
                    locapplication.xmppManager.sendMyMessageToRoom(jid, msg, "1");

                }
            }
        });

        mChatEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Back is consumed while the field has key focus, and in either soft-input state
                // the send button is hidden and the share button shown again.
                if (keyCode == event.KEYCODE_BACK) {
                    ret = true;
                    if (mWindowManagerParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                        mSendButton.setVisibility(View.GONE);
                        mShareImageButton.setVisibility(View.VISIBLE);
                    } else {
                        mSendButton.setVisibility(View.GONE);
                        mShareImageButton.setVisibility(View.VISIBLE);
                    }
                }
                return ret;
            }
        });

        // 输入框
        mChatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard. Gaining focus closes the attachment panel and
                // resets the add and voice buttons to their normal images.
                if (!hasFocus) {
                    mInputMethodManager.hideSoftInputFromWindow(mChatEditText.getWindowToken(), 0);
                } else {
                    mAddFileRoot.setVisibility(View.GONE);
                    mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmeta));
                    mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoice));
                }
            }
        });

        // 输入框
        mChatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text swaps the share button for an enabled send button. Clearing the
                // text only disables send; the share button comes back through the list touch or
                // Back handlers.
                if (s.length() > 0) {
                    mSendButton.setVisibility(View.VISIBLE);
                    mShareImageButton.setVisibility(View.GONE);
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }
        });

        // 分享
        mShareImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty chat flag counts as "1", so chatting is allowed by default. Only "0"
                // blocks it, and the user is then shown the server-provided chat detail text.
                String ischat = locapplication.getResponseUserinfo().getIsChat();
                if (Utils.StringIsEmpty(ischat)) {
                    ischat = "1";
                }
                if (ischat.equalsIgnoreCase("0")) {
                    String chatdetail = locapplication.getResponseUserinfo().getChatDetail();
                    Toast.makeText(getActivity(), chatdetail, Toast.LENGTH_LONG).show();
                } else {
                    // When the list is empty, a hint toast is shown before the share screen opens.
                    if (leaveMsgListView.getCount() < 1) {
                        Toast.makeText(getActivity(), getString(R.string.family_preview_share_btn_tip),
                                Toast.LENGTH_LONG).show();
                    }
                    Intent in = new Intent();
                    in.setClass(getActivity(), FamilyMsgShareActivity.class);
                    startActivity(in);
                }
            }
        });

        // 相册
        mPicImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker result arrives in onActivityResult with IMAGE_CODE; the attachment
                // panel is closed right away.
                getImgFromGallery();
                mAddFileRoot.setVisibility(View.GONE);
                mAddImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyaddmeta));
            }
        });
        // 照相机
        mCaramImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is not closed here; onActivityResult hides it when the camera returns.
                getImgFormCaram();
            }
        });

        // 视频
        mVideoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a new video with the camera; the result arrives in onActivityResult with
                // IMAGE_CODE_VIDEO.
                getVideoFromGallery();
            }
        });
        tvVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press-and-hold recording: DOWN starts recording, UP stops it and sends the clip,
                // and any other action stops it without sending.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "down");
                    x1 = event.getX();
                    y1 = event.getY();
                    tvVoice.setText(R.string.chat_unpress_speak_label);
                    tvVoice.setBackgroundResource(R.drawable.familyinputvoicepress);
                    tvVoice.setTextColor(0xFFFFFFFF);
                    // With no recording running, a fresh recorder and timer task are prepared
                    // before starting. If isStopRecord is still true, start is called on the
                    // existing recorder.
                    if (!isStopRecord) {
                        mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoicepress));
                        tvVoice.setVisibility(View.VISIBLE);
                        mChatEditText.setVisibility(View.GONE);
                        recordRead();
                        recordVoiceStart();
                    } else {
                        recordVoiceStart();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "move");

                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "up");
                    x2 = event.getX();
                    y2 = event.getY();
                    // Recording is stopped before voiceTime is read, so the timer can no longer
                    // change the duration.
                    recordVoiceEnd();
                    tvVoice.setText(R.string.chat_press_speak_label);
                    tvVoice.setBackgroundResource(R.drawable.familyinputvoice);
                    tvVoice.setTextColor(getResources().getColor(R.color.color_text_green));
                    // The timer's first tick comes one second after start, so a press shorter than
                    // a second leaves voiceTime at 0 and nothing is sent. The message body is the
                    // file path plus "/" plus the seconds: a 5-second clip is sent as the storage
                    // path, the .amr name, then "/5", with type "3".
                    if (voiceTime > 0) {
                        String msg = ImageUtiles.getFilePath() + voiceFileName + "/" + voiceTime;
                        locapplication.xmppManager.sendMyMessageToRoom(jid, msg, "3");
                    }
                    break;
                // Any other action, for example a cancelled gesture, ends the recording and puts
                // the bar back into text-input mode.
                default:
                    Log.d(TAG, "default");
                    recordVoiceEnd();
                    mVoiceImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.familyvoice));
                    mChatEditText.setVisibility(View.VISIBLE);
                    tvVoice.setVisibility(View.GONE);
                    tvVoice.setText(R.string.chat_press_speak_label);
                    tvVoice.setBackgroundResource(R.drawable.familyinputvoice);
                    tvVoice.setTextColor(getResources().getColor(R.color.color_text_green));
                    break;
                }
                // Every event is consumed so that after ACTION_DOWN the view keeps getting MOVE
                // and UP for the same gesture.
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The attachment panel is hidden for every result, whatever the request code.
        mAddFileRoot.setVisibility(View.GONE);
        if (requestCode == IMAGE_CODE) {
            // data is null when the picker returns nothing, for example when the user cancels, and
            // then no image message is sent.
            if (null != data) {
                String path = getImgPath(requestCode, data);
                locapplication.xmppManager.sendMyMessageToRoom(jid, path, "2");
            }
        }
        // resultCode is not checked; success is judged by whether the file named before launch now
        // exists. Photos are sent by local path with type "2".
        if (requestCode == IMAGE_CODE_CAMERA) {
            String path = ImageUtiles.getFilePath();
            path += localTempImgFileName;
            File f = new File(path);
            if (f.exists()) {
                locapplication.xmppManager.sendMyMessageToRoom(jid, path, "2");
            } else {
                Toast.makeText(getActivity(), "相机出错！", Toast.LENGTH_LONG).show();
            }

        }
        // Same existence check as for photos, using the .mp4 name chosen in getVideoFromGallery;
        // videos are sent with type "4".
        if (requestCode == IMAGE_CODE_VIDEO) {
            String path = ImageUtiles.getFilePath();
            path += localTempImgFileName;
            File f = new File(path);
            if (f.exists()) {
                locapplication.xmppManager.sendMyMessageToRoom(jid, path, "4");
            } else {
                Toast.makeText(getActivity(), "相机出错！", Toast.LENGTH_LONG).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list's scroll state under "list", the key onCreateView reads back on restore.
        outState.putParcelable("list", leaveMsgListView.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ending the recording here releases the MediaRecorder and cancels the Timer when the
        // fragment leaves the screen, even if the finger never lifted.
        getActivity().getContentResolver().unregisterContentObserver(mContactObserver);
        recordVoiceEnd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; listeners that read locapplication must not run after this point.
        locapplication = null;
    }

    /**
     * 异步查询聊天记录并设置到留言列表
     */
    private void setChatWindowAdapter() {
        String selection = "fromuserid='" + mJabberID + "'";
        // Run query
        Uri uri = ChatProvider.CONTENT_URI;
        // The query runs off the main thread, and onQueryComplete is delivered back on the thread
        // that created the handler, so setting the adapter there touches the list on the UI
        // thread.
        new AsyncQueryHandler(getActivity().getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // Get Adapter
                ListAdapter adapter = new MsgListViewAdapter(getActivity(), cursor, PROJECTION_FROM);
                // The adapter wraps the returned cursor with the same columns, and the selection
                // jumps to the last row so the newest message shows.
                leaveMsgListView.setAdapter(adapter);
                leaveMsgListView.setSelection(adapter.getCount() - 1);

            }

        }.startQuery(0, null, uri, PROJECTION_FROM, null, null, null);
    }

    // 添加图片代码
    private void getImgFromGallery() {
        // Standard content-picker intent filtered to images. The result comes back to this
        // fragment's onActivityResult because the fragment's startActivityForResult is used.
        Intent intent = new Intent();
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        /* Type设定为image */
        intent.setType(IMAGE_TYPE);
        /* 取得相片后返回本画面 */
        startActivityForResult(intent, IMAGE_CODE);
    }

    // 拍攝視頻
    private void getVideoFromGallery() {
        // An empty storage path from ImageUtiles.getFilePath means there is nowhere to save, so a
        // toast is shown and no camera is launched.
        String path = ImageUtiles.getFilePath();
        if (Utils.StringIsEmpty(path)) {
            Toast.makeText(getActivity(), "请插入SD卡", Toast.LENGTH_LONG).show();
        } else {
            long time = System.currentTimeMillis();
            String imgName = TimeUtil.getTimeCharacter(time) + ".mp4";
            // The name is kept in a field because the capture app only writes to the EXTRA_OUTPUT
            // file; onActivityResult rebuilds the same path from it.
            localTempImgFileName = imgName;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File f = new File(path, imgName);
            Uri u = Uri.fromFile(f);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
            startActivityForResult(intent, IMAGE_CODE_VIDEO);
        }
    }

    /**
     * Turns a picker result Uri into a file path by reading the MediaStore DATA column. It returns
     * null for any request code other than IMAGE_CODE, or when loading the bitmap throws
     * IOException.
     */
    private String getImgPath(int requestCode, Intent data) {
        String result = null;
        ContentResolver resolver = getActivity().getContentResolver();
        // 此处的用于判断接收的Activity是不是你想要的那个,requestCode是startActivityForResult函数的第二个参数
        if (requestCode == IMAGE_CODE) {
            Uri originalUri = null;
            try {
                originalUri = data.getData(); // 获得图片的uri
                // The full bitmap is decoded, a half-size copy is made through
                // ImageUtiles.zoomBitmap, and the original is recycled right after. For example, a
                // 2000x1500 image gives a 1000x750 copy.
                Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri); // 得到bitmap图片
                if (null != bm) {
                    ImageUtiles.zoomBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2);
                    bm.recycle();// 自由选择是否进行回收
                }
                // 获取图片的路径
                String[] proj = { MediaStore.Images.Media.DATA };
                // 好像是android多媒体数据库的封装接口，具体的看Android文档
                Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                // 按我个人理解 这个是获得用户选择的图片的索引值
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                cursor.moveToFirst();
                // 最后根据索引值获取图片路径
                result = cursor.getString(column_index);
            } catch (IOException e) {
                // On IOException the method logs and returns null, which onActivityResult then
                // sends as the path.
                Log.e(TAG, e.toString());
            }
        }
        return result;
    }

    // 对于自己拍摄的
    private String getImgCaramPath(Uri originalUri) {
        // Looks up the DATA column for a media Uri and returns the first row's value;
        // getColumnIndexOrThrow throws if the provider lacks that column.
        ContentResolver resolver = getActivity().getContentResolver();
        String[] proj = { MediaStore.Images.Media.DATA };
        // 好像是android多媒体数据库的封装接口，具体的看Android文档
        Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
        // 按我个人理解 这个是获得用户选择的图片的索引值
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // 将光标移至开头 ，这个很重要，不小心很容易引起越界
        cursor.moveToFirst();
        // 最后根据索引值获取图片路径
        String path = cursor.getString(column_index);
        return path;
    }

    // 对于自己拍摄的
    private String getVideoCaramPath(Uri originalUri) {
        // Same lookup as getImgCaramPath, reading the image DATA column name for the given Uri.
        ContentResolver resolver = getActivity().getContentResolver();
        String[] proj = { MediaStore.Images.Media.DATA };
        // 好像是android多媒体数据库的封装接口，具体的看Android文档
        Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
        // 按我个人理解 这个是获得用户选择的图片的索引值
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // 将光标移至开头 ，这个很重要，不小心很容易引起越界
        cursor.moveToFirst();
        // 最后根据索引值获取图片路径
        String path = cursor.getString(column_index);
        return path;
    }

    /**
     * Prepares a new recording: it picks a time-based .amr name, ends any recorder still held,
     * configures and prepares a MediaRecorder, and builds the counting TimerTask. It does not
     * start recording; recordVoiceStart does that.
     */
    private void recordRead() {
        long time = System.currentTimeMillis();
        voiceFileName = TimeUtil.getTimeCharacter(time) + ".amr";
        if (mRecorder != null) {
            recordVoiceEnd();
        }
        // The setter order matters for MediaRecorder: source before format, and format before
        // encoder and output file settings take effect at prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);// 设置录音的声音来源
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 设置录音的输出格式
        mRecorder.setOutputFile(ImageUtiles.getFilePath() + voiceFileName);// 设置录音保存的文件
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
            // voiceTime is reset only after prepare succeeds, so the count always starts from zero
            // for the new clip.
            voiceTime = 0;
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread once a second and counts up to 60. From then on
                    // each tick posts VOICE_TIMER_TIMEOUT to mHandler instead of counting further.
                    if (voiceTime < 60) {
                        ++voiceTime;
                    } else {
                        Message m = Message.obtain();
                        m.what = VOICE_TIMER_TIMEOUT;
                        mHandler.sendMessage(m);
                    }
                }
            };
        } catch (IllegalStateException e) {
            // On failure the recorder is released and nulled, so the recordVoiceStart that follows
            // shows the failure toast instead of starting.
            isStopRecord = false;
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        } catch (IOException e) {
            isStopRecord = false;
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Returns false and shows a toast when recordRead left no recorder. Otherwise it starts
     * recording, marks it running and schedules the task to tick every second after a one-second
     * delay.
     */
    private boolean recordVoiceStart() {
        boolean ret = false;
        if (mRecorder != null) {
            mRecorder.start();
            isStopRecord = true;
            ret = true;
            timer = new Timer();
            timer.schedule(timerTask, 1000, 1000);
        } else {
            Toast.makeText(getActivity(), "录音失败请重试!", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /**
     * stop() is called only when a recording was started, because MediaRecorder.stop on an
     * unstarted recorder throws IllegalStateException. The recorder and timer are then released
     * and nulled, so calling this twice is harmless.
     */
    private void recordVoiceEnd() {
        if (mRecorder != null) {
            if (isStopRecord) {
                isStopRecord = false;
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Observer delivered on a Handler of the thread that builds the fragment; onChange does
     * nothing.
     */
    private class ContactObserver extends ContentObserver {
        public ContactObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    /**
     * Receives the timer's timeout messages on the thread that created the fragment; handleMessage
     * only passes them to the base Handler.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 调用照相机拍照。
     * */
    private void getImgFormCaram() {
        // Same storage check and time-based naming as video capture, with a .jpg name. The photo
        // is written to the EXTRA_OUTPUT file and later found by localTempImgFileName.
        String path = ImageUtiles.getFilePath();
        if (Utils.StringIsEmpty(path)) {
            Toast.makeText(getActivity(), "请插入SD卡", Toast.LENGTH_LONG).show();
        } else {
            long time = System.currentTimeMillis();
            String imgName = TimeUtil.getTimeCharacter(time) + ".jpg";
            localTempImgFileName = imgName;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(path, imgName);
            Uri u = Uri.fromFile(f);
            // Asks the camera for orientation 0 and gives it the target file through EXTRA_OUTPUT.
            intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
            startActivityForResult(intent, IMAGE_CODE_CAMERA);
        }
    }
}
