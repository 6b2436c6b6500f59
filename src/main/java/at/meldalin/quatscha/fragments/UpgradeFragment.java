/*
 * Builds the upgrade screen from billing data in one of two modes. Without a positive a.c.user_id
 * argument, it shows the session's BillingInfo: a title, an optional expandable subtitle, and one
 * option view per billing object. Selecting an option opens BillingActionActivity, or a
 * profile-related screen for type 4; without objects, the screen may offer ending the
 * subscription. With a positive user id, it shows gift options from BillingInfoCache for that
 * user, or a loading text until a BillingInfoChangedEvent, received while registered between
 * onStart and onStop, runs populateGiftOptions again. Every server response triggers
 * BillingInfo.postUpdate.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.billing.BillingObject;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BillingInfoCache;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.events.BillingInfoChangedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.UpgradePaymentOptionView;

import de.greenrobot.event.EventBus;

public class UpgradeFragment extends BaseFragment {

    private LinearLayout paymentOptions;
    private View moreContainer;
    private View chooseTitle;
    private TextView descView;
    private TextView loadingText;
    /**
     * userId and userName come from the arguments; a positive userId selects gift mode, and
     * userName falls back to an empty string.
     */
    private int userId;
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);

        final BillingInfo info = SessionManager.getInstance().billingInfo;

        // Without session billing data, the host activity is closed and an error notice shown; the
        // view is still returned, unconfigured.
        if (info == null) {
            getActivity().finish();

            InAppNotificationView.InAppNotifier.show(R.string.billing_myaccount_error);
        } else {
            // A missing title is replaced on the shared BillingInfo object itself, so later
            // readers of SessionManager.billingInfo see the error text too.
            if (info.title == null || info.title.length() == 0) {
                info.title = QuatschaApp.getAppContext().getString(R.string.billing_myaccount_error);
            }

            userId = 0;
            userName = "";

            boolean shouldExpand = false;

            if (getArguments() != null) {
                shouldExpand = getArguments().getBoolean("a.c.spf", false);
                userId = getArguments().getInt("a.c.user_id", 0);
                userName = getArguments().getString("a.c.user_name");

                if (userName == null) {
                    userName = "";
                }
            }

            // Gift mode needs a positive id; 0, the default when the argument is missing, and
            // negative ids give the normal upgrade screen.
            final boolean isGift = userId > 0;

            descView = (TextView) rootView.findViewById(R.id.upgrade_desc);
            paymentOptions = (LinearLayout) rootView.findViewById(R.id.upgrade_paymentoptions);
            moreContainer = rootView.findViewById(R.id.upgrade_more_container);
            chooseTitle = rootView.findViewById(R.id.upgrade_choosetitle);
            loadingText = (TextView) rootView.findViewById(R.id.upgrade_friendsloading);
            final TextView addDescView = (TextView) rootView.findViewById(R.id.upgrade_adddesc);
            final ImageView collapseView = (ImageView) rootView.findViewById(R.id.upgrade_collapse);

            if (isGift) {
                populateGiftOptions();
            } else {

                if (!TextUtils.isEmpty(info.subtitle)) {
                    // Measures the bullet prefix at the normal text size, so wrapped subtitle
                    // lines can be indented by that width.
                    final Paint p = new Paint();
                    p.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_normal));
                    final int bulletMarginRightPx = (int) p.measureText("\u2605 ");

                    final Spanned spanned = UIUtils.fromHtmlCompat(info.subtitle);
                    final SpannableString ss = new SpannableString(spanned);

                    // The first line gets no indent and every following line is indented by the
                    // measured prefix width, so wrapped text lines up after the bullet.
                    ss.setSpan(new LeadingMarginSpan.Standard(0, bulletMarginRightPx), 0, spanned.length(), 0);

                    addDescView.setText(ss);
                    moreContainer.setVisibility(View.VISIBLE);
                } else {
                    moreContainer.setVisibility(View.GONE);
                }

                if (shouldExpand) {
                    moreContainer.performClick();
                }

                descView.setText(info.title);

                // Shared by the title, subtitle and container: flips subtitle visibility and the
                // expand/collapse icon, tracks only when expanding, and does nothing if there is
                // no subtitle.
                View.OnClickListener toggle = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(info.subtitle)) {
                            final boolean isShow = addDescView.getVisibility() == View.VISIBLE;
                            final boolean showNext = !isShow;
                            addDescView.setVisibility(showNext ? View.VISIBLE : View.GONE);
                            collapseView.setImageResource(showNext ? R.drawable.nd_light_navigation_collapse
                                    : R.drawable.nd_light_navigation_expand);

                            if (showNext) {
                                QuatschaApp.trackEvent("billing", "collapselist", "", 0L);
                            }
                        }
                    }
                };

                descView.setOnClickListener(toggle);
                addDescView.setOnClickListener(toggle);
                moreContainer.setOnClickListener(toggle);

                if (info.hasObjects) {
                    QuatschaApp.trackEvent("billing", "chooseBillingNeeded", "", 0L);

                    int index = 0;

                    // The index passed to each view is the object's position in info.objects,
                    // which billingListener uses to look the object up again.
                    for (BillingObject object : info.objects) {
                        UpgradePaymentOptionView v = new UpgradePaymentOptionView(getActivity(), object.label, index, billingListener);
                        v.setImage(object.getIconResource());

                        paymentOptions.addView(v);

                        index++;
                    }

                    // Pre-checks the first option and hides the separator after the last one.
                    if (paymentOptions.getChildCount() > 0) {
                        ((UpgradePaymentOptionView) paymentOptions.getChildAt(0)).setChecked(true);
                        ((UpgradePaymentOptionView) paymentOptions.getChildAt(paymentOptions.getChildCount() - 1)).hideSeparator();
                    }

                    // The description is rendered as HTML with clickable links.
                    if (!TextUtils.isEmpty(info.description)) {
                        ((TextView) rootView.findViewById(R.id.upgrade_hint)).setText(Html.fromHtml(info.description));
                        ((TextView) rootView.findViewById(R.id.upgrade_hint)).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    QuatschaApp.trackEvent("billing", "chooseBillingNotNeeded", "", 0L);

                    rootView.findViewById(R.id.upgrade_choosetitle).setVisibility(View.GONE);

                    // The end-subscription button appears only when billingNotified is set, and
                    // the click handler checks the flag again at click time.
                    if (info.billingNotified) {
                        Button viewClickListener = (Button) rootView.findViewById(R.id.upgrade_click);
                        viewClickListener.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (info.billingNotified) {
                                    endAbo();
                                }
                            }
                        });
                        viewClickListener.setText(R.string.billing_myaccount_endabo);
                        viewClickListener.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    public void endAbo() {
        // The reply goes through onResponse, which shows errors and asks for fresh billing data.
        ServerHelper.sendCommand("/aboend", -1, connector, connector.nextRequestId());
        QuatschaApp.trackEvent("billing", "endabo", "", 0L);
    }

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        super.onResponse(responseEvent);

        if (responseEvent.isError()) {
            UIUtils.showServerError(responseEvent);
        }

        // Runs after every response, errors included; failures are only logged.
        try {
            BillingInfo.postUpdate();
        } catch (final Exception e) {
            AppLog.error("", e);
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name; it rebuilds the gift
     * options once the cache holds data for userId.
     */
    public void onEventMainThread(BillingInfoChangedEvent event) {
        populateGiftOptions();
    }

    private UpgradePaymentOptionView.OptionListener billingListener = new UpgradePaymentOptionView.OptionListener() {

        @Override
        public void onOptionSelected(int position) {
            // Looks the object up again in the session billing info at click time, by the index
            // the view was built with.
            if (position >= 0) {
                final BillingObject object = SessionManager.getInstance().billingInfo.objects[position];

                final Intent intent = new Intent(getActivity(), BillingActionActivity.class);

                // Type 4 opens no billing activity: the fake check when AppConfig.connectionType
                // is anything other than 0 or 2, profile editing otherwise.
                if (object.type == 4) {

                    if (AppConfig.connectionType != 0 && AppConfig.connectionType != 2) {
                        UIUtils.openFakeCheck(getContext());
                    } else {
                        UIUtils.openEditProfile(getActivity());
                    }

                    QuatschaApp.trackEvent("billing", "fakecheckSelected", "", 0L);

                } else {
                    // Other types hand the BillingObject to BillingActionActivity under
                    // a.c.billingtype.
                    intent.putExtra("a.c.billingtype", object);
                    startActivity(intent);
                }

            }
        }
    };

    private UpgradePaymentOptionView.OptionListener giftListener = new UpgradePaymentOptionView.OptionListener() {

        @Override
        public void onOptionSelected(int position) {
            if (position >= 0) {
                // Reads the cached gift data for userId at click time; the extras add the
                // recipient's name and id to the billing type.
                final BillingObject object = BillingInfoCache.getBillingInfo(userId).objects[position];

                final Intent intent = new Intent(getActivity(), BillingActionActivity.class);
                intent.putExtra("a.c.billingtype", object);
                intent.putExtra("a.c.user_name", userName);
                intent.putExtra("a.c.user_id", userId);
                startActivity(intent);
            }
        }
    };

    private void populateGiftOptions() {
        int index = 0;

        // Null while the cache has nothing for this user; the loading text names the user until
        // the change event rebuilds the screen.
        final BillingInfo info = BillingInfoCache.getBillingInfo(userId);

        moreContainer.setVisibility(View.GONE);

        if (info == null) {
            QuatschaApp.trackEvent("billing", "gift_choose_waitforresponse", "", 0L);

            descView.setVisibility(View.GONE);
            chooseTitle.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(getString(R.string.billing_friends_loading, userName));
        } else {
            QuatschaApp.trackEvent("billing", "gift_choose", "", 0L);

            ((BaseActivity) getActivity()).setActionBarTitle(info.formatMessage(true, userName));

            chooseTitle.setVisibility(View.VISIBLE);
            descView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);

            // Fills in the recipient name; every %s is replaced, e.g. the title "Give %s premium"
            // with userName "user1" becomes "Give user1 premium".
            descView.setText(info.title.replace("%s", userName));

            // Each view's index matches its position in info.objects, which giftListener uses.
            for (BillingObject object : info.objects) {
                UpgradePaymentOptionView v = new UpgradePaymentOptionView(getActivity(), object.label, index, giftListener);
                v.setImage(object.getIconResource());

                paymentOptions.addView(v);

                index++;
            }
        }
    }
}
