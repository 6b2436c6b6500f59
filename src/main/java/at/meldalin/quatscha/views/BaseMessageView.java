/*
 * Renders one chat message row: parses the markup text, shows or hides the text line, shows an
 * attached picture or live content item in the image view, and offers a report menu when the
 * report container is tapped. Subclasses inflate their own layout and assign textView and
 * titleView. They then call setupImage and bindClick, set threadHandler and the report fields, and
 * only then call setMessage. textView must be assigned before setMessage, because buildText
 * changes its visibility outside any try block. The report fields are read only when a menu item
 * is picked, so they may change after the menu has been built.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.text.ChatMessage;
import at.meldalin.quatscha.entities.text.MessagePart;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.MarkupParser;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseMessageView extends LinearLayout {

    /**
     * Passed to the image view before each load in applyContent; subclasses may assign it after
     * bindClick as long as it is set before setMessage.
     */
    protected Handler threadHandler;
    protected View container;
    protected QuatschaImageView imageView;

    protected TextView textView;
    protected TextView titleView;

    /**
     * Filled in by subclasses; the report entry uses the time and id, the block entry uses the
     * nickname.
     */
    protected long reportedTime;
    protected int reportedUserId;
    protected String reportedUser;

    public BaseMessageView(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void showReportMenu(View view, Context context, final android.support.v4.app.FragmentManager hostFragmentActivity) {
        PopupMenu popup = new PopupMenu(context, view);
        Menu menu = popup.getMenu();
        menu.add(0, R.id.reportpic_report, 0, R.string.report_pmpic_report);
        menu.add(0, R.id.reportpic_block, 0, R.string.report_pmpic_block);

        // The settings entry is added only when the concrete view is a PrivateMessageView.
        if (this instanceof PrivateMessageView) {
            menu.add(0, R.id.reportpic_settings, 0, R.string.report_pmpic_settings);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.reportpic_report) {
                    // Formats the message time as day.month.year hours:minutes in the device's
                    // default time zone and locale, and appends it after the report pretext.
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat formatTime = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    DialogUtils.showReportPopup(new OptionsBuilder()
                            .setCancelable(false)
                            .setShowButtons(true)
                            .setReportedUserId(reportedUserId)
                            .setMessageTime(reportedTime)
                            .setName(getResources().getString(R.string.report_pmpic_pretext) + " " + formatTime.format(new Date(reportedTime))), getContext());
                } else if (item.getItemId() == R.id.reportpic_block) {
                    // The block popup receives a fresh User that carries only the nickname; no
                    // user id is set on it.
                    User user = new User();
                    user.setNickname(reportedUser);
                    DialogUtils.showBlockPopup(hostFragmentActivity, user);
                } else if (item.getItemId() == R.id.reportpic_settings) {
                    UIUtils.openSettings(getContext());
                }

                // Returns true for every item, including ids not matched above, so the popup
                // always treats the click as handled.
                return true;
            }
        });

        popup.show();
    }

    public void setMessage(String message, String action) {
        // buildText also changes text visibility, the image and container, and the title, so this
        // call affects the whole row and not just the text.
        textView.setText(buildText(message, action));
    }

    protected void setupImage(QuatschaImageView imageView) {

        this.imageView = imageView;

        imageView.setImageFitType(4);
        imageView.setOScaleType(ImageView.ScaleType.CENTER_CROP);

        // resize it to match message images
        int height = (int) getResources().getDimension(R.dimen.picmessage_height);
        // Width is three quarters of the height using integer division, for example a height of
        // 200 px gives 200 / 4 * 3 = 150 and 201 px also gives 150.
        imageView.setInitialHeight(height);
        imageView.setInitialWidth((int) ((height / 4) * 3));
    }

    protected void bindClick(View container, final android.support.v4.app.FragmentManager hostFragmentActivity) {
        this.container = container;

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the clicked view, which is the container bound here.
                showReportMenu(v, getContext(), hostFragmentActivity);
            }
        });
    }


    /**
     * Hook for subclasses, called by applyContent after it has checked that attributes exist and
     * before any image content is shown.
     */
    protected void onContentReset() {
    }

    private Spannable buildText(String message, String flualitatsText) {
        ChatMessage chatMessage = MarkupParser.parse(message);

        // Stays true unless some part has non-blank text; for example parts "  " and "hi" give
        // false, and a message with no parts leaves the text view hidden.
        boolean textEmpty = true;
        for (MessagePart part : chatMessage.getParts()) {
            textEmpty = part.getText() != null && part.getText().trim().length() > 0 ? false : textEmpty;
        }

        if (textEmpty) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        applyContent(chatMessage);

        // Appends the action text to the title's current text, so the title must already hold the
        // name when setMessage runs; an empty title is left unchanged.
        if (titleView != null && flualitatsText != null) {
            CharSequence usernameText = titleView.getText();
            if (!TextUtils.isEmpty(usernameText)) {
                titleView.setText(usernameText + " " + flualitatsText);
            }
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Emoticons are replaced after the markup has become a spannable, and the result is copied
        // into a new builder that is returned.
        CharSequence message0 = UIUtils.replaceEmoticonsWithImages(getContext(), chatMessage.toSpannable());
        ssb.append(message0);

        return ssb;
    }

    private void applyContent(final ChatMessage m) {

        try {
            // Hides the image and container first, so a reused row that showed a picture before is
            // cleared when the new message has none.
            imageView.setVisibility(View.GONE);
            if (container != null) {
                container.setVisibility(View.GONE);
            }

            // A message with no attributes is plain text and keeps the image hidden.
            if (m.attributes == null) {
                return;
            }

            String action = m.attributes.get("action");
            onContentReset();

            if (action != null && action.equals("live")) {

                imageView.setThreadHandler(threadHandler);
                imageView.setVisibility(View.VISIBLE);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                if (action.equals("live")) {

                    // A missing or non-numeric id, ctype or owner throws here and is logged by the
                    // outer catch with tag "MV".
                    final int id = Integer.parseInt(m.attributes.get("id"));
                    final int type = Integer.parseInt(m.attributes.get("ctype"));
                    int sequence = Integer.parseInt(m.attributes.get("owner"));

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.openPictureMessage(getContext(), id, type, sequence);
                        }
                    });

                    // ctype 1 loads a live image; any other value loads a live video, using owner
                    // as the sequence.
                    imageView.load(id, type == 1 ? UGCContentType.LiveImage : UGCContentType.LiveVideo, sequence);
                }
            } else {

                final String picMsg = m.attributes.get("picmsg");
                final String liveContentId = m.attributes.get("livecontentid");
                String ageRating = m.attributes.get("agerating");
                // A missing or empty age rating defaults to 1; for example "3" gives 3, while a
                // non-numeric value throws into the outer catch.
                int rating = TextUtils.isEmpty(ageRating) ? 1 : Integer.valueOf(ageRating);

                imageView.setThreadHandler(threadHandler);
                imageView.setVisibility(View.VISIBLE);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

                imageView.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        try {
                            // Without a live content id the picmsg value is opened as an image
                            // URL; otherwise the id is parsed and opened together with the URL and
                            // the rating. Any failure is logged with an empty tag.
                            if (TextUtils.isEmpty(liveContentId)) {
                                UIUtils.openImageUrl(getContext(), picMsg);
                            } else {
                                UIUtils.openContentWithUrl(getContext(), Integer.parseInt(liveContentId), picMsg, rating);
                            }
                        } catch (Exception ex) {
                            AppLog.error("", ex);
                        }
                    }
                });

                imageView.setAgeRating(rating);
                // Picture messages are loaded by their picmsg string with sequence -1.
                imageView.load(picMsg, UGCContentType.PicMsg, -1);
            }

        } catch (Exception ex) {
            AppLog.error("MV", ex);
        }
    }
}
