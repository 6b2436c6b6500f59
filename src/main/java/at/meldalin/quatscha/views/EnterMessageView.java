/*
 * Composes outgoing messages from one input bar with an expandable options panel, and serves chat,
 * private, provider, provider-preview, comment and inquiry modes. bind() sets the fragment,
 * connection, mode and target id. The mode plus feature bits then decide which ViewPager pages
 * appear (smileys, emote types, attachment picker) and how the send button routes text. A picked
 * picture or album item waits in pendingContent until send hands it to UploadService; otherwise
 * the typed text, prefixed by the chosen emote tag, goes out through a request helper chosen by
 * mode. Upload progress arrives through EventBus events and a two-second poll that animates the
 * percent bar.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ProfileLookups;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.dialogs.ActiveFilterDialog;
import at.meldalin.quatscha.events.UploadFinishedEvent;
import at.meldalin.quatscha.events.UploadQueuedEvent;
import at.meldalin.quatscha.requests.FlagRequest;
import at.meldalin.quatscha.requests.StringIntRequest;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UserStatus;
import at.meldalin.quatscha.entities.text.ChatMessageType;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.IconGridAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Inflates its own layout as children of this vertical LinearLayout. Click and touch handlers
 * reach fragment and target, so bind() has to run before the user can interact with it.
 */
public class EnterMessageView extends LinearLayout {

    /**
     * Scale fraction the percent bar last animated to, stored as pct / 100 so the next animation
     * can start from it.
     */
    private float percent;

    /**
     * Bit set copied from AppConfig.pendingMessageCount in bind(). canShowContent and
     * hasMediaPermission test one bit per mode.
     */
    private int featureFlags;
    /**
     * Attachment waiting to be sent. While it is non-null, the send button takes the upload path
     * instead of sendMessage. showContentPart, release and a completed send set it back to null.
     */
    private ContentObject pendingContent;

    /**
     * The bound fragment receives these callbacks only if it implements this interface.
     * onInputFinished is posted about 50 ms after each panel collapse or expand, so it runs once
     * the layout has changed.
     */
    public interface MessageViewListener {

        public void onInputStarted();
        public void onInputFinished();

    }

    /**
     * Builds options-panel pages on demand. Each position passes through mapPage, so page kind 0
     * is smileys, 1 is emote types and 2 is the attachment picker, whatever the position.
     */
    private class PageAdapter extends PagerAdapter  {

        Context context;

        public PageAdapter(Context context) {

            this.context = context;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);

        }

        /**
         * Worked counts: MODE_COMMENT gives 1 (smileys only). MODE_PRIVATE with bit 0x80 gives 2,
         * and position 1 maps to the content page. MODE_CHAT without bit 0x2 gives 2 (smileys,
         * emotes). Inquiry has no content bit, so it falls to the last line and also gets 2.
         */
        @Override
        public int getCount() {

            if (mode == MODE_COMMENT) {
                return 1;
            }
            if (mode == MODE_PRIVATE || mode == MODE_PROVIDER) {
                return !canShowContent() ? 1 : 2;
            }
            return !canShowContent() ? 2 : 3;

        }

        /**
         * The object handed out by instantiateItem is the page view itself, so identity comparison
         * is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == ((View)object);

        }

        /**
         * Each page is inflated without a parent, added to the pager at index 0 and returned as
         * its own key. destroyItem later removes that same view.
         */
        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(View container, final int position) {

            ViewGroup ret = null;
            switch (mapPage(position)) {
                case 0:
                    GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.view_entermessage_page_smiley, null);
                    ret = grid;
                    grid.setAdapter(new IconGridAdapter(getContext()));
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // When the billing check fails, the tap inserts nothing.
                            if (!UIUtils.checkBillingFeature(40, context, fragment.getFragmentManager())) return;

                            // The bound comes from ProfileLookups.emptyIntsD.length. Positions
                            // outside 0..count-1 are dropped before smileyCodes is indexed.
                            int count = ProfileLookups.emptyIntsD.length;
                            String[] smileys = ProfileLookups.smileyCodes;

                            if (position < 0 || position >= count) return;

                            String codeToInsert = smileys[position] + " ";
                            // Replaces the current selection, or inserts at the cursor when start
                            // equals end. min/max handle a selection dragged backwards: with start
                            // 5 and end 2, characters 2..5 are replaced by the code plus a
                            // trailing space.
                            int selectionStart = editField.getSelectionStart();
                            int selectionEnd = editField.getSelectionEnd();
                            editField.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), codeToInsert, 0, codeToInsert.length());
                            // The whole text is re-rendered with emoticon images and set back.
                            // Setting it resets the cursor, which is why the next line moves the
                            // cursor to the end.
                            editField.setText(UIUtils.replaceEmoticonsWithImages(context, editField.getText()));
                            editField.setSelection(editField.getText().length());

                        }

                    });

                    ((ViewPager) container).addView(grid, 0);

                    break;
                case 1:

                    // Builds one row per entry in R.array.ecm_emotes. Each row's tag is its index,
                    // and that index becomes selectedType, which getMessageCommand uses to index
                    // messageTypes, so both lists must keep the same order.
                    ScrollView scroller = (ScrollView) LayoutInflater.from(context).inflate(R.layout.view_entermessage_page_emotes, null);
                    ret = scroller;

                    String[] emotes = getContext().getResources().getStringArray(R.array.ecm_emotes);
                    final LinearLayout emoteList = (LinearLayout) scroller.findViewById(R.id.entermessage_emotelist);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    for (int i = 0; i < emotes.length; i++) {
                        View child = View.inflate(getContext(), R.layout.view_entermessage_item_emote, null);
                        child.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                if (!UIUtils.checkBillingFeature(40, context, fragment.getFragmentManager())) return;

                                // The tag set at creation gives the row index.
                                // updateEmoteSelection then checks only that row's radio button.
                                selectedType = (Integer) view.getTag();
                                updateEmoteSelection(emoteList);

                            }

                        });
                        ((TextView) child.findViewById(R.id.emoteName)).setText(emotes[i]);
                        child.setTag(i);
                        emoteList.addView(child, lp);
                    }
                    // Syncs the radio buttons with the current selectedType, for example 0 after
                    // sendMessage has reset it.
                    updateEmoteSelection(emoteList);

                    ((ViewPager) container).addView(scroller, 0);

                    break;
                case 2:
                    FrameLayout frame = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_entermessage_page_content, null);
                    ret = frame;
                    ((ViewPager) container).addView(frame, 0);

                    // The attachment picker page. Its gallery and camera controls depend on the
                    // mode's media bit.
                    final View photoButton = frame.findViewById(R.id.entermessage_buttonmedia);
                    final View photoLine1 = frame.findViewById(R.id.entermessage_line1);
                    final View captureButton = frame.findViewById(R.id.entermessage_buttoncapture);
                    final View photoLine2 = frame.findViewById(R.id.entermessage_line2);

                    // contentNotAllowed is read only here, when the page is instantiated.
                    // setContentNotAllowed has to be called before the pager builds this page for
                    // the flag to show.
                    if (contentNotAllowed) {

                        showPicNotAllowed();

                    } else {

                        // Starts in picker state, which also drops any pendingContent.
                        showContentPart();
                        // Gallery, camera and their separator lines are shown only when the mode's
                        // media bit is set. The album button keeps its visibility either way.
                        if (hasMediaPermission()) {
                            photoButton.setVisibility(VISIBLE);
                            photoLine1.setVisibility(VISIBLE);
                            captureButton.setVisibility(VISIBLE);
                            photoLine2.setVisibility(VISIBLE);
                        } else {
                            photoButton.setVisibility(GONE);
                            photoLine1.setVisibility(GONE);
                            captureButton.setVisibility(GONE);
                            photoLine2.setVisibility(GONE);
                        }
                        photoButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                try  {
                                    // While picBlocked is set, the gallery opens a freemium dialog
                                    // instead. Failures while launching are logged, not thrown.
                                    if (picBlocked) {
                                        UIUtils.showFreemiumDialog(49, context, fragment.getFragmentManager());
                                    } else {
                                        // The picked item returns through the fragment's
                                        // onActivityResult. The fragment must pass it on to this
                                        // view's onActivityResult with the request code unchanged.
                                        UIUtils.chooseGalleryForFragment(fragment, REQUEST_GALLERY, 2, null);
                                        QuatschaApp.trackEvent("entermessage", "choosegallery", "", 0L);
                                    }
                                } catch (Exception e) {
                                    AppLog.error("selectPic", e);
                                }

                            }

                        });
                        captureButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                try {
                                    if (picBlocked) {
                                        UIUtils.showFreemiumDialog(49, context, fragment.getFragmentManager());
                                    } else {
                                        // Same gate as the gallery button. The capture result
                                        // comes back under REQUEST_CAMERA_PIC.
                                        MediaPicker.startImageCapture(fragment, REQUEST_CAMERA_PIC);
                                        QuatschaApp.trackEvent("entermessage", "choosecamera", "", 0L);
                                    }
                                } catch (Exception e) {
                                    AppLog.error("capturePic", e);
                                }

                            }

                        });
                        // These lookups search the whole view rather than frame. They find the
                        // buttons because frame was added to the pager, inside this view, a few
                        // lines above.
                        findViewById(R.id.entermessage_buttonalbum).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                if (picBlocked) {
                                    UIUtils.showFreemiumDialog(49, context, fragment.getFragmentManager());
                                } else {
                                    Intent ia = new Intent(fragment.getActivity(), ChooseUGCContentActivity.class);
                                    fragment.startActivityForResult(ia, REQUEST_CHOOSE_UGCCONTENT);
                                    QuatschaApp.trackEvent("entermessage", "choosealbum", "", 0L);
                                }

                            }
                        });
                        // Discards the attachment and returns the page from preview to picker.
                        findViewById(R.id.entermessage_deletePic).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                showContentPart();

                            }
                        });

                    }

                    break;

            }

            return ret;

        }

        /**
         * Nothing is saved or restored. Pages are rebuilt from the view's fields whenever they are
         * instantiated again.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {

            return null;
        }

        /**
         * Checks the radio at index i exactly when i equals selectedType, so only one row is
         * checked at a time.
         */
        private void updateEmoteSelection(LinearLayout emoteList) {

            int count = emoteList.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = emoteList.getChildAt(i);
                RadioButton rb = (RadioButton) child.findViewById(R.id.radio);
                rb.setChecked(i == selectedType);
            }

        }

    }

    /**
     * Request codes that tell the three pickers apart in onActivityResult. They must not collide
     * with codes the host fragment uses for its own results.
     */
    private final static int REQUEST_CAMERA_PIC = 1231;
    private final static int REQUEST_GALLERY = 1232;
    private final static int REQUEST_CHOOSE_UGCCONTENT = 1233;

    /**
     * Modes passed to bind(). Touch gating, page count, typing notices and send routing all branch
     * on them.
     */
    public final static int MODE_CHAT = 0;
    public final static int MODE_PRIVATE = 1;
    public final static int MODE_PROVIDER = 2;
    public final static int MODE_COMMENT = 3;
    public final static int MODE_INQUIRY = 4;
    public final static int MODE_PROVIDERPREVIEW = 5;

    /**
     * Index 0 is TEXT, which sends the text without a prefix. The remaining entries line up row
     * for row with the emote list.
     */
    private final ChatMessageType[] messageTypes = new ChatMessageType[] {
        ChatMessageType.TEXT, ChatMessageType.SCREAM, ChatMessageType.YODEL, ChatMessageType.BLUBBER,
        ChatMessageType.WHINE, ChatMessageType.THINK, ChatMessageType.MIMBLE, ChatMessageType.EXULT,
        ChatMessageType.SING, ChatMessageType.YAWN, ChatMessageType.LAUGH, ChatMessageType.GRIN,
        ChatMessageType.ASK
    };
    /**
     * Index into messageTypes. sendMessage resets it to 0 after each send.
     */
    private int selectedType = 0;
    private Fragment fragment;
    /**
     * Connection used to start requests. Each send calls target.startRequest() and passes the
     * result along with target.
     */
    private ConnectionHelper target;
    private int mode;
    private MessageViewListener listener;
    private final View warningView;
    private final EditTextCallbackView editField;
    private final View percentBar;
    private final View sendButton;
    private final ImageView plusButton;
    /**
     * Set from status.premium in setCheckPMPermissionData. In private mode it blocks both typing
     * and sending behind a freemium dialog.
     */
    private boolean restricted;
    private final View optionsPanel;
    private final ViewPager pager;
    private final CheckableImageButton emoteButton;
    private final CheckableImageButton contentButton;
    private final CheckableImageButton smileyButton;
    private final View smileyIndicator;
    private final View emoteIndicator;
    /**
     * Created only in checkUploadProgress, so it stays null until an upload has been polled.
     * onEventMainThread therefore wraps removeCallbacks in a try.
     */
    private Handler uploadHandler;
    private int targetId;
    /**
     * Renders local picture previews. release() clears its cache and sets it to null, and
     * showAlbumPreview checks for that.
     */
    private ImageLoader thumbnailLoader = new ImageLoader();
    private final View contentPart;
    private final View contentIndicator;
    private final View emotePart;
    /**
     * Set from status.verified. While true, gallery, camera and album buttons show a freemium
     * dialog.
     */
    private boolean picBlocked;
    /**
     * Set through setContentNotAllowed. When true, the content page shows a notice instead of the
     * picker.
     */
    private boolean contentNotAllowed;

    public EnterMessageView(Context context) {
        this(context, null);
    }

    public EnterMessageView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // The one-argument constructor reaches this through a null AttributeSet, so both code and
        // XML creation inflate the same children.
        LayoutInflater.from(context).inflate(R.layout.view_entermessage, this);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        warningView = findViewById(R.id.entermessage_warning);
        editField = (EditTextCallbackView) findViewById(R.id.entermessage_editField);
        percentBar = findViewById(R.id.entermessage_percent);
        sendButton = findViewById(R.id.entermessage_sendButton);
        plusButton = (ImageView) findViewById(R.id.entermessage_plusButton);
        optionsPanel = findViewById(R.id.entermessage_options);
        pager = (ViewPager) findViewById(R.id.entermessage_pager);
        emoteButton = (CheckableImageButton) findViewById(R.id.entermessage_ibEmote);
        contentButton = (CheckableImageButton) findViewById(R.id.entermessage_ibContent);
        smileyButton = (CheckableImageButton) findViewById(R.id.entermessage_ibSmiley);
        smileyIndicator = findViewById(R.id.entermessage_ibSmiley_on);
        emoteIndicator = findViewById(R.id.entermessage_ibEmote_on);
        emotePart = findViewById(R.id.entermessage_emote);
        contentPart = findViewById(R.id.entermessage_content);
        contentIndicator = findViewById(R.id.entermessage_ibContent_on);

        pager.setAdapter(new PageAdapter(context));
        // A limit of 2 keeps up to three pages alive. Emote selection and an attachment preview
        // therefore survive switching pages.
        pager.setOffscreenPageLimit(2);

        // On finger-up, gates by mode come first. Returning true consumes the touch, so the field
        // does not take it. Otherwise the listener opens input, collapses the panel and sends a
        // typing notice, then returns false so the EditText still handles the touch normally.
        editField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Uses fragment.getActivity(), so bind() must have supplied a fragment that is
                    // attached.
                    if (mode == MODE_COMMENT && !UIUtils.checkBillingFeature(22, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
                        return true;
                    }
                    if (mode == MODE_PRIVATE && restricted) {
                        UIUtils.showFreemiumDialog(47, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager());
                        return true;
                    }
                    if (mode == MODE_CHAT || mode == MODE_PROVIDERPREVIEW) {
                        if (!UIUtils.checkBillingFeature(46, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
                            return true;
                        }
                    }
                }

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onInputStarted();
                    }
                    hideOptions();
                    sendTypingState(true);
                }
                return false;

            }
        });

        // Toggles the panel by its current visibility. Opening reports typing true and notifies
        // the listener; closing reports typing false.
        plusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (optionsPanel.getVisibility() == View.GONE) {

                    showOptions();

                    if (listener != null) {
                        listener.onInputStarted();
                    }

                    sendTypingState(true);

                } else {

                    hideOptions();

                    sendTypingState(false);

                }

            }
        });

        // The back key on the field only ends the typing notice; panel state is left alone.
        editField.setEditTextCallback(new EditTextCallbackView.EditTextCallback() {

            @Override
            public void onBackPressed() {

                sendTypingState(false);

            }
        });

        // The buttons pass page kinds. setPage maps them to pager positions and updates the
        // highlights.
        smileyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                setPage(0);

            }
        });

        emoteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                setPage(1);

            }
        });

        contentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                setPage(2);

            }
        });

        // With an attachment, the typed text becomes its caption via getMessageCommand. The object
        // is then sent to UploadService as a one-element list under "a.c.ucontent". Provider mode
        // also copies targetId into remoteId.
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (pendingContent != null) {

                    pendingContent.text = getMessageCommand();
                    pendingContent.threadId = targetId;
                    if (mode == MODE_PROVIDER) {
                        pendingContent.remoteId = targetId;
                    }
                    pendingContent.sendMode = mode;
                    ArrayList<ContentObject> objects = new ArrayList<ContentObject>(1);
                    objects.add(pendingContent);
                    Intent ia = new Intent(fragment.getActivity(), UploadService.class);
                    ia.putParcelableArrayListExtra("a.c.ucontent", objects);
                    fragment.getActivity().startService(ia);

                    editField.setText("");
                    // Returns the content page to picker state, which also clears pendingContent.
                    showContentPart();

                    hideKeyboardAndCollapse();

                    pendingContent = null;

                } else {

                    // Without an attachment, text is sent with an empty id, so sendMessage adds no
                    // suffix.
                    pendingContent = null;
                    sendMessage("");

                }

            }

        });

    }

    /**
     * Exceptions from the bus are ignored, so repeated calls do not reach the caller. Register and
     * unregister should come in pairs around the host's lifecycle.
     */
    public void registerEventBus() {

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {}

    }

    public void unregisterEventBus() {

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {}

    }

    /**
     * Drops references to fragment, target and listener. After this, handlers that reach fragment
     * or target must no longer run, so call it only once the view is being torn down.
     */
    public void release() {

        pendingContent = null;

        try {
            thumbnailLoader.clearCache();
        } catch (Exception e) {}

        thumbnailLoader = null;
        fragment = null;
        target = null;
        listener = null;

    }

    /**
     * featureFlags is copied here once. Later changes to AppConfig.pendingMessageCount take effect
     * only at the next bind.
     */
    public void bind(Fragment fragment, ConnectionHelper target, int mode, int id) {

        this.fragment = fragment;
        this.target = target;
        this.mode = mode;
        this.targetId = id;
        this.featureFlags = AppConfig.pendingMessageCount;

        // Only chat and provider-preview modes show the emote button. The content button follows
        // canShowContent.
        emotePart.setVisibility(mode == MODE_CHAT || mode == MODE_PROVIDERPREVIEW ? VISIBLE : GONE);
        contentPart.setVisibility(canShowContent() ? VISIBLE : GONE);
        // getCount depends on mode and featureFlags, so the pager is told to recount after they
        // change.
        pager.getAdapter().notifyDataSetChanged();

        // listener is replaced only when the fragment implements the interface; otherwise it keeps
        // its previous value.
        if (fragment instanceof MessageViewListener) {
            listener = (MessageViewListener)fragment;
        }
        if (mode == MODE_PRIVATE || mode == MODE_PROVIDER || mode == MODE_CHAT) {
            // Private, provider and chat input is capped at AppConfig.bufferSize characters. Other
            // modes get no length filter here.
            editField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(AppConfig.bufferSize) });
        }
        if (mode == MODE_COMMENT) {
            editField.setHint(R.string.entermessage_hint_comment);
        }
        if (mode == MODE_INQUIRY) {
            plusButton.setVisibility(GONE);
        }

        // Shows the percent bar if an upload was already running before this bind.
        checkUploadProgress();

    }

    /**
     * Hides the keyboard first. After 100 ms it collapses the panel and restores the plus icon,
     * and after another 50 ms it notifies the listener, so the host sees the final layout.
     */
    public void hideKeyboardAndCollapse() {

        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editField.getWindowToken(), 0);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                optionsPanel.setVisibility(GONE);

                plusButton.setImageResource(R.drawable.ab_content_new);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onInputFinished();
                        }

                    }
                }, 50);

            }
        }, 100);


    }

    /**
     * Waits 150 ms, focuses the field and asks for the keyboard. The listener is told input
     * started once the input method reports a result.
     */
    public void showKeyboard() {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                editField.requestFocus();
                ResultReceiver receiver = new ResultReceiver(null) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        if (listener != null) {
                            listener.onInputStarted();
                        }

                    }
                };
                mgr.showSoftInput(editField, 0, receiver);

            }
        }, 150);

    }

    /**
     * True only while the panel is fully visible. The delayed show and hide runnables flip it 100
     * ms or 30 ms after the call.
     */
    public boolean isOptionsVisible() {

        return optionsPanel.getVisibility() == VISIBLE;

    }

    /**
     * text must not be null, because its length positions the cursor. Otherwise it behaves like a
     * tap on the field: listener notified, panel collapsed, typing reported.
     */
    public void setText(String text) {

        editField.setText(text);
        editField.requestFocus();
        editField.setSelection(text.length());
        if (listener != null) {
            listener.onInputStarted();
        }
        hideOptions();
        sendTypingState(true);

    }

    /**
     * Example: with selectedType 1 the type is SCREAM, and "hello" becomes "/" + SCREAM's tag + "
     * hello". An out-of-range index falls back to TEXT, and TEXT leaves the text unchanged.
     */
    public String getMessageCommand() {

        String text = editField.getText().toString();
        ChatMessageType type = ChatMessageType.TEXT;
        if (messageTypes != null) {
            if (selectedType >= 0 && selectedType < messageTypes.length) {
                type = messageTypes[selectedType];
            }
        }
        if (type != ChatMessageType.TEXT) {
            text = "/" + type.getTag() + " " + text;
        }
        return text;

    }

    /**
     * Camera and gallery results replace pendingContent and build a preview. The album result is
     * handled separately further down. Any exception is logged rather than passed to the caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    // The camera result ignores data; MediaPicker builds the object itself from
                    // the activity.
                    case REQUEST_CAMERA_PIC:

                        pendingContent = MediaPicker.createContentObject(fragment.getActivity());

                        prepareContentPreview();

                        break;

                    case REQUEST_GALLERY:

                        if (data == null) {
                            return;
                        }
                        // The gallery result must carry a ContentObject parcelable under
                        // "a.c.content". A null data intent leaves the current state as it was.
                        pendingContent = (ContentObject) data.getParcelableExtra("a.c.content");

                        prepareContentPreview();

                        break;
                }
            }
            // The album picker uses the same key but a Serializable UGCContent. showAlbumPreview
            // creates pendingContent from it.
            if (requestCode == REQUEST_CHOOSE_UGCCONTENT && resultCode == Activity.RESULT_OK) {
                UGCContent content = (UGCContent) data.getSerializableExtra("a.c.content");
                if (content != null) {
                    showPreviewPart();
                    showAlbumPreview(content, true);
                }
            }

        } catch (Exception e) {
            AppLog.error("activityRes", e);
        }

    }

    public void setContentNotAllowed(boolean notAllowed) {

        this.contentNotAllowed = notAllowed;

    }

    /**
     * A non-empty nickname locks the field through setNotAllowedToContact; otherwise the hint
     * depends on muted. contentNotAllowed is updated (to the inverse of hidden) only when
     * picBlocked is false. A non-empty avatarUrl shows the warning, and nothing here hides it
     * again.
     */
    public void setCheckPMPermissionData(final UserStatus status) {

        if (status != null) {
            if (!TextUtils.isEmpty(status.nickname)) {
                setNotAllowedToContact(status.nickname);
            } else {
                if (status.muted) {
                    editField.setHint(R.string.entermessage_otherisblocked);
                } else {
                    editField.setHint(R.string.entermessage_hint);
                }
            }
            picBlocked = status.verified;
            restricted = status.premium;
            if (!picBlocked) {
                setContentNotAllowed(!status.hidden);
            }
            if (!TextUtils.isEmpty(status.avatarUrl)) {
                warningView.setVisibility(VISIBLE);
                warningView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The dialog receives avatarUrl as its text plus the moderator and admin
                        // flags, read from status when tapped.
                        ActiveFilterDialog fl = new ActiveFilterDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("a.c.text", status.avatarUrl);
                        bundle.putBoolean("a.c.spp", status.isModerator());
                        bundle.putBoolean("a.c.dfc", status.isAdmin());
                        fl.setArguments(bundle);
                        fl.show(fragment.getFragmentManager(), "warning");
                        QuatschaApp.trackEvent("entermessage", "clickwarning", "", 0L);

                    }
                });
            }
        }

    }

    /**
     * Fills the field with name and disables input and sending. The plus button is hidden, so no
     * options can be opened.
     */
    public void setNotAllowedToContact(String name) {

        this.editField.setText(name);
        this.editField.setEnabled(false);
        this.sendButton.setEnabled(false);
        this.plusButton.setVisibility(GONE);

    }

    /**
     * EventBus calls this on the main thread for each queued upload. It rechecks whether polling
     * should start.
     */
    public void onEventMainThread(UploadQueuedEvent e) {

        checkUploadProgress();

    }

    /**
     * Stops polling and hides the bar. The 1 ms identity scale replaces the fill-after animation
     * from setPercent, so the bar is not left scaled.
     */
    public void onEventMainThread(UploadFinishedEvent e) {

        try {
            uploadHandler.removeCallbacks(pollRunnable);
        } catch (Exception ex) {}
        percentBar.setVisibility(GONE);
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
        animation.setDuration(1);
        percentBar.startAnimation(animation);

    }

    /**
     * Example: shown 0.3, pct 50 animates 0.3 to 0.5 over 500 ms and keeps the result. A drop to
     * pct 20 after 0.8 first moves the start down to 0.2, so the bar jumps rather than shrinking
     * smoothly. The new fraction is stored at the end.
     */
    public void setPercent(int pct) {

        float newPercent = pct / 100.0f;
        if (percent == 0.0f && newPercent > 10.0f) {
            percent = pct;
        }
        if (percent > newPercent) {
            percent = newPercent;
        }
        ScaleAnimation animation = new ScaleAnimation(percent, pct / 100.0f, 1.0f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        percentBar.startAnimation(animation);
        percent = pct / 100.0f;

    }

    /**
     * Hides the keyboard first. After 100 ms it opens the panel on page 0 and switches the icon,
     * and after another 50 ms it notifies the listener.
     */
    private void showOptions() {

        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editField.getWindowToken(), 0);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                optionsPanel.setVisibility(VISIBLE);

                plusButton.setImageResource(R.drawable.ic_content_remove);
                setPage(0);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onInputFinished();
                        }

                    }
                }, 50);

            }
        }, 100);

    }

    /**
     * With text in the field, the keyboard is reopened and the input method's result code is
     * logged by name. The panel then collapses after 30 ms and the listener follows 50 ms later.
     */
    private void hideOptions() {

        if (!TextUtils.isEmpty(editField.getText().toString())) {

            ResultReceiver receiver = new ResultReceiver(null) {

                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    String[] states = new String[] { "RESULT_UNCHANGED_SHOWN", "RESULT_UNCHANGED_HIDDEN", "RESULT_SHOWN", "RESULT_HIDDEN" };
                    AppLog.info("InputMethodManager result=" + states[resultCode]);

                }
            };
            InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editField, 0, receiver);

        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                optionsPanel.setVisibility(GONE);
                plusButton.setImageResource(R.drawable.ab_content_new);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onInputFinished();
                        }

                    }
                }, 50);

            }
        }, 30);

    }

    /**
     * Typing notices go out only in private mode, as a FlagRequest carrying targetId and the
     * state.
     */
    private void sendTypingState(boolean isTyping) {

        if (mode == MODE_PRIVATE) {
            QuatschaApp.getNetworkManager().sendRequest(new FlagRequest(targetId, isTyping));
        }

    }

    /**
     * Example: in MODE_PRIVATE the content button asks for 2. There are two pages, so ViewPager
     * clamps to position 1, which instantiateItem filled with the content page, and kind 2 is
     * highlighted.
     */
    private void setPage(int page) {

        page = mapPage(page);
        pager.setCurrentItem(page, true);
        smileyButton.setChecked(page == 0);
        emoteButton.setChecked(page == 1);
        contentButton.setChecked(page == 2);
        smileyIndicator.setBackgroundColor(getResources().getColor(page == 0 ? R.color.blue : R.color.white));
        emoteIndicator.setBackgroundColor(getResources().getColor(page == 1 ? R.color.blue : R.color.white));
        contentIndicator.setBackgroundColor(getResources().getColor(page == 2 ? R.color.blue : R.color.white));

    }

    /**
     * id, when non-empty, is appended after a space. Empty text sends nothing and leaves the field
     * untouched. The field is cleared before routing, so text refused by a gate is not restored.
     */
    private void sendMessage(String id) {

        String cmd = getMessageCommand();
        if (cmd == null) {
            cmd = "";
        }
        if (id != null && id.length() > 0) {
            cmd += " " + id;
        }
        if (cmd.length() > 0) {
            editField.setText("");

            // Routing by mode: inquiries, comments and provider messages each use their own
            // request. Private messages are refused with a dialog while restricted. Chat and
            // preview pass the same billing gate as the touch handler.
            if (mode == MODE_INQUIRY) {
                // Inquiries pass fixed zero values for every numeric argument.
                ServerHelper.sendInquiry(cmd, 0, 0, 0, 0, 0, 0l, target, target.startRequest());
            } else {
                if (mode == MODE_COMMENT) {
                    if (UIUtils.checkBillingFeature(22, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
                        RequestHelper.requestNamed(targetId, cmd, target, target.startRequest());
                    }
                } else {
                    if (mode == MODE_PROVIDER) {
                        StringIntRequest request = new StringIntRequest(cmd, targetId, target, target.startRequest());
                        QuatschaApp.getNetworkManager().sendRequest(request);
                    } else {
                        if (mode == MODE_PRIVATE) {
                            if (restricted) {

                                UIUtils.showFreemiumDialog(47, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager());
                            } else {
                                ServerHelper.sendCommand(cmd, targetId, target, target.startRequest());
                            }
                        } else {
                            if (mode == MODE_CHAT || mode == MODE_PROVIDERPREVIEW) {
                                if (UIUtils.checkBillingFeature(46, fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
                                    ServerHelper.sendCommand(cmd, targetId, target, target.startRequest());
                                }
                            } else {
                                ServerHelper.sendCommand(cmd, targetId, target, target.startRequest());
                            }
                        }
                    }
                }
            }
            // Every send returns to plain text and collapses the input, whichever branch ran.
            selectedType = 0;
            hideKeyboardAndCollapse();
        }

    }

    /**
     * Example: width = screen width minus 112 dp, say 900 px. Null or published content gives a
     * 4:3 height of 675; otherwise 3:4 gives 1200. fragment must be a BaseFragment for the handler
     * cast.
     */
    private void showAlbumPreview(UGCContent content, boolean albumWin) {

        QuatschaImageView albumPic = (QuatschaImageView) findViewById(R.id.entermessage_albumpic);
        albumPic.setThreadHandler(((BaseFragment)fragment).getHandler());
        if (content != null) {
            albumPic.setRotateCount(content.rank);
        }
        int w = UIUtils.getScreenWidth(fragment.getActivity()) - UIUtils.dpToPx(112);
        albumPic.setInitialWidth(w);
        boolean isLandscape = content == null || content.published;
        int height = (int) (isLandscape ? (((float) w) / 4.0f) * 3.0f :(((float) w) / 3.0f) * 4.0f);
        albumPic.setInitialHeight(height);
        albumPic.setImageFitType(4);
        albumPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumPic.getLayoutParams();
        params.height = height;
        albumPic.setLayoutParams(params);
        // Album picks load by content id and create a fresh pendingContent with state 3 and the
        // source id. Autoplay is off only in chat.
        if (albumWin) {
            if (content != null) {
                albumPic.load(content.getContentId(), content.getType(), -1);
                pendingContent = new ContentObject();
                if (mode == MODE_CHAT) {
                    pendingContent.autoPlay = false;
                } else {
                    pendingContent.autoPlay = true;
                }
                pendingContent.state = 3;
                pendingContent.sourceId = content.getContentId();
            }
        } else {
            // Local picks render pendingContent through the thumbnail loader, unless release() has
            // already dropped it.
            if (thumbnailLoader != null) {
                thumbnailLoader.display(pendingContent, albumPic, w, true);
            }
        }

    }


    /**
     * Only objects with a uri are prepared, and only images get a preview. Other media stay
     * pending without a preview. A null pendingContent ends in the logged exception.
     */
    private void prepareContentPreview() {

        try {

            if (pendingContent.uri != null) {

                if (mode == MODE_CHAT) {
                    pendingContent.autoPlay = false;
                } else {
                    pendingContent.autoPlay = true;
                }
                pendingContent.state = 3;

                if (pendingContent.isImage()) {

                    showPreviewPart();
                    showAlbumPreview(null, false);

                }

            }

        } catch (Exception e) {

            AppLog.error("uri", e);

        }

    }

    /**
     * Swaps picker for preview. Each view is null-checked because the content page may not have
     * been instantiated yet.
     */
    private void showPreviewPart() {

        View view = findViewById(R.id.entermessage_content_part);
        if (view != null) {
            view.setVisibility(GONE);
        }
        view = findViewById(R.id.entermessage_preview_part);
        if (view != null) {
            view.setVisibility(VISIBLE);
        }

    }

    /**
     * Swaps preview back to picker and clears pendingContent, so an attachment never outlives its
     * preview.
     */
    private void showContentPart() {

        View view = findViewById(R.id.entermessage_content_part);
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
        view = findViewById(R.id.entermessage_preview_part);
        if (view != null) {
            view.setVisibility(GONE);
        }
        pendingContent = null;

    }

    /**
     * Unlike the swaps above, these lookups assume the content page exists. A tap on the notice
     * fills the field with a stock request text.
     */
    private void showPicNotAllowed() {

        findViewById(R.id.entermessage_content_part).setVisibility(GONE);
        findViewById(R.id.entermessage_preview_part).setVisibility(GONE);
        View view = findViewById(R.id.entermessage_picnotallowed);
        view.setVisibility(VISIBLE);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                editField.setText(getResources().getText(R.string.entermessage_allowpicmsg));

            }
        });

    }

    /**
     * Polling starts only when something is pending and the first in-flight item reports
     * isFailed(). With nothing pending, or no service instance, the bar is hidden. Errors are
     * logged.
     */
    private void checkUploadProgress() {

        try {

            if (UploadService.instance != null) {
                AppLog.info("uploadservice is active");
                if (UploadService.instance.hasPending()) {
                    if (UploadService.instance.getFirstInFlight().isFailed()) {
                        uploadHandler = new Handler(Looper.getMainLooper());
                        percentBar.setVisibility(VISIBLE);
                        AppLog.info("upload is running");
                        uploadHandler.post(pollRunnable);
                    }
                }  else {
                    percentBar.setVisibility(GONE);
                }
            } else {
                if (percentBar != null) {
                    percentBar.setVisibility(GONE);
                }
            }

        } catch (Exception e) {

            AppLog.error("", e);

        }

    }

    // Feature bits from the config decide per mode whether the content page is offered.
    private boolean canShowContent() {

        // Example: featureFlags 0x82 sets bits 0x80 and 0x2, so private and chat modes offer
        // content while provider and provider-preview do not.
        return (mode == MODE_PRIVATE && (featureFlags & 0x80) != 0) ||
            (mode == MODE_CHAT && (featureFlags & 0x2) != 0) ||
            (mode == MODE_PROVIDER && (featureFlags & 0x20) != 0) ||
            (mode == MODE_PROVIDERPREVIEW && (featureFlags & 0x8) != 0);

    }

    // Feature bits from the config decide per mode whether gallery and camera may be used.
    private boolean hasMediaPermission() {

        // Example: featureFlags 0x104 sets 0x100 and 0x4, enabling gallery and camera in private
        // and chat modes only.
        return (mode == MODE_PRIVATE && (featureFlags & 0x100) != 0) ||
            (mode == MODE_CHAT && (featureFlags & 0x4) != 0) ||
            (mode == MODE_PROVIDER && (featureFlags & 0x40) != 0) ||
            (mode == MODE_PROVIDERPREVIEW && (featureFlags & 0x10) != 0);

    }

    // Modes without the emote page show the content page in its place.
    private int mapPage(int page) {

        // Example: MODE_PROVIDER, page 1 maps to 2; page 0 stays 0. Other modes pass pages through
        // unchanged.
        if (page == 1 && (mode == MODE_PRIVATE || mode == MODE_PROVIDER)) {
            return 2;
        }
        return page;

    }

    /**
     * Reschedules itself every 2000 ms while the service has pending uploads. It stops on its own
     * once nothing is pending or the service is gone, and the finish event also removes it.
     */
    private Runnable pollRunnable = new Runnable() {

        public void run() {

            try {

                if (UploadService.instance != null && UploadService.instance.hasPending()) {
                    updatePercent();
                    uploadHandler.postDelayed(this, 2000);
                }

            } catch (Exception e) {

                AppLog.error("", e);

            }

        }

    };

    /**
     * Progress is truncated to an int and treated by setPercent as 0..100. Any failure, including
     * a missing service, is ignored.
     */
    private void updatePercent() {

        try {
            int progress = (int)UploadService.instance.getProgress();
            setPercent(progress);
        } catch (Exception e) {}

    }

}
