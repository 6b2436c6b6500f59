/*
 * Shows a three-option type chooser for a user profile. initView inflates the layout, wires the
 * three icons and calls refreshState, which reads the user's flags and picks one of the show
 * methods. Each show method stores the choice through setValue, which rewrites the title text and
 * colour, and restyles the icons: image resources on server type 4, coloured circle backgrounds
 * otherwise. A tap on an own profile calls selectType, which writes a bitmask onto the user, posts
 * a RankHolder event and refreshes. It may then apply matching values to a group of attribute
 * views, asking first in a yes/no dialog. initView must run before any method that touches the
 * child views.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.RankHolder;
import at.meldalin.quatscha.util.UIUtils;
import de.greenrobot.event.EventBus;

public class ProfileUserTypeChooserView extends RelativeLayout {
    private ImageView type1Icon, type2Icon, type3Icon;
    private TextView titleView;
    /**
     * Current choice: 0 for none, 1 to 3 for the three types; the initial 1 is overwritten by the
     * refreshState at the end of initView.
     */
    private int value = 1;
    /**
     * Optional callback that receives value after every refreshState.
     */
    private ChooseListener chooseListener;
    /**
     * Group whose attribute views are updated on a choice; when null, the parent view is used
     * instead (see getAttributeList).
     */
    private ViewGroup attributeGroup;
    private User user;
    private String userName;
    private boolean ownProfile = false;
    private TextView type1Text;
    private TextView type2Text;
    private TextView type3Text;
    /**
     * When true, a choice on a server other than type 4 is applied to the attribute group at once,
     * without the confirmation dialog.
     */
    private boolean changeImmediately = false;
    private View type2Container;

    /**
     * The standard constructors inflate nothing; initView must be called before any other method
     * touches the icons or the title.
     */
    public ProfileUserTypeChooserView(Context context) {
        super(context);

    }

    public ProfileUserTypeChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ProfileUserTypeChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public ProfileUserTypeChooserView(FragmentActivity context) {
        super(context);
    }

    /**
     * Stores the user and its nickname. With a null user, userName stays null and is later
     * formatted into the title strings for other profiles.
     */
    public void initView(final FragmentActivity activity, boolean own, User theUser) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        setBackgroundColor(ContextCompat.getColor(activity, R.color.lightgrey_transparent));
        View v = inflater.inflate(R.layout.view_profileusertypechooser, this);
        user = theUser;
        if (user != null) {
            userName = user.getNickname();
        }
        ownProfile = own;
        // True when the session's user id equals this user's id; with no user, the session id is
        // compared against 0. Captured as final so the click listeners can read it.
        final boolean sameUserCopy = SessionManager.getInstance().getUserId() == (user != null ? user.getUserId() : 0);
        final boolean isOwn = ownProfile;
        titleView = (TextView) v.findViewById(R.id.putc_title);
        type1Icon = (ImageView) v.findViewById(R.id.putc_type1);
        type1Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this is the session user's profile shown in a non-own context with no type
                // set, a tap opens edit-profile subpage 1 instead of choosing. Otherwise only an
                // own profile can choose, and type 1 sends bit 15 (32768).
                if(sameUserCopy && !isOwn && value == 0){
                    UIUtils.openEditProfileSubpage(activity, 1);
                }
                else if (ownProfile) {
                    if (SessionManager.getInstance().getServerType() == 4) {
                        selectType(activity, 1 << 15);
                    }
                    else{
                        selectType(activity, 1 << 15);
                    }
                }
            }
        });
        type1Text = (TextView) v.findViewById(R.id.putc_type1text);
        type2Icon = (ImageView) v.findViewById(R.id.putc_type2);
        type2Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules as the first icon; type 2 sends bit 16 (65536).
                if(sameUserCopy && !isOwn && value == 0){
                    UIUtils.openEditProfileSubpage(activity, 1);
                }
                else if (ownProfile) {
                    if (SessionManager.getInstance().getServerType() == 4) {
                        selectType(activity, 1 << 16);
                    }
                    else{
                        selectType(activity, 1 << 16);
                    }
                }
            }
        });
        type2Text = (TextView) v.findViewById(R.id.putc_type2text);
        type3Icon = (ImageView) v.findViewById(R.id.putc_type3);
        type3Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules again; type 3 sends both bits, and since shift binds tighter than OR,
                // 1 << 16 | 1 << 15 is 65536 + 32768 = 98304.
                if(sameUserCopy && !isOwn && value == 0){
                    UIUtils.openEditProfileSubpage(activity, 1);
                }
                else if (ownProfile) {
                    if (SessionManager.getInstance().getServerType() == 4) {
                        selectType(activity, 1 << 16 | 1 << 15);
                    }
                    else{
                        selectType(activity, 1 << 16 | 1 << 15);
                    }
                }
            }
        });
        type3Text = (TextView) v.findViewById(R.id.putc_type3text);
        // On server type 4 the three hint labels get alternative short texts; other servers keep
        // the texts from the layout.
        if (SessionManager.getInstance().getServerType() == 4) {
            type1Text.setText(R.string.profile_gaytype_short1);
            type2Text.setText(R.string.profile_gaytype_short2);
            type3Text.setText(R.string.profile_gaytype_short3);
        }
        type2Container = v.findViewById(R.id.putc_type2container);
        // Styles the icons and the title from the user right away, so the view matches the user's
        // current type before any tap.
        refreshState();
    }

    /**
     * Gives the middle container the standard element margin on top; type2Container is only set in
     * initView, so call this afterwards.
     */
    public void adjustTopMargin(){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) type2Container.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.element_margin);
        type2Container.setLayoutParams(params);
    }

    /**
     * Only stores the user; call refreshState afterwards to redraw.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setChooseListener(ChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    public void setAttributeViewGroup(ViewGroup group) {
        attributeGroup = group;
    }

    public void setChangeImmediatley(boolean changeImmediately) {
        this.changeImmediately = changeImmediately;
    }

    /**
     * The first matching flag wins: on server type 3 low, medium, high; on server type 4 the
     * active, active-passive and passive flags. With no user, or no flag set, it shows no type. On
     * any other server type with a user present nothing is restyled and value keeps its old
     * number, which the listener still receives.
     */
    public void refreshState() {
        if (user != null) {
            if(SessionManager.getInstance().getServerType() == 3){
                if (user.isProfileLow()) {
                    showType1();
                } else if (user.isProfileMed()) {
                    showType2();
                } else if (user.isProfileHigh()) {
                    showType3();
                } else {
                    showNoType();
                }
            }
            else if(SessionManager.getInstance().getServerType() == 4){
                if (user.isGayActive()) {
                    showType1();
                } else if (user.isGayActivePassive()) {
                    showType2();
                } else if (user.isGayPassive()) {
                    showType3();
                } else {
                    showNoType();
                }
            }
        } else {
            showNoType();
        }
        // Runs on every refresh, including the one inside selectType, so the listener also hears
        // about choices made by tapping.
        if (chooseListener != null) {
            chooseListener.onValueSelected(value);
        }
    }

    /**
     * Type 1 highlight: on server type 4 the first icon gets its active image and the others
     * neutral ones; elsewhere it gets a yellow circle and the others grey. Once a type is chosen,
     * all hint labels are hidden.
     */
    public void showType1() {
        setValue(1);
        if(SessionManager.getInstance().getServerType() == 4){
            type1Icon.setImageResource(R.drawable.social_profile_active_active);
            type2Icon.setImageResource(R.drawable.social_profile_both);
            type3Icon.setImageResource(R.drawable.social_profile_passive);

        }
        else{
            type1Icon.setBackgroundResource(R.drawable.nd_circle_inner_yellow);
            type2Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
            type3Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
        }
        type1Text.setVisibility(View.GONE);
        type2Text.setVisibility(View.GONE);
        type3Text.setVisibility(View.GONE);
    }

    /**
     * Type 2 highlight: on server type 4 the middle icon gets its active image; elsewhere it gets
     * an orange circle, with the other two grey.
     */
    public void showType2() {
        setValue(2);
        if(SessionManager.getInstance().getServerType() == 4){
            type1Icon.setImageResource(R.drawable.social_profile_active);
            type2Icon.setImageResource(R.drawable.social_profile_both_active);
            type3Icon.setImageResource(R.drawable.social_profile_passive);
        }
        else {
            type2Icon.setBackgroundResource(R.drawable.nd_circle_inner_orange);
            type1Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
            type3Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
        }
        type1Text.setVisibility(View.GONE);
        type2Text.setVisibility(View.GONE);
        type3Text.setVisibility(View.GONE);
    }

    /**
     * Type 3 highlight: on server type 4 the third icon gets its active image; elsewhere it gets a
     * red circle, with the other two grey.
     */
    public void showType3() {
        setValue(3);
        if(SessionManager.getInstance().getServerType() == 4){
            type1Icon.setImageResource(R.drawable.social_profile_active);
            type2Icon.setImageResource(R.drawable.social_profile_both);
            type3Icon.setImageResource(R.drawable.social_profile_passive_active);
        }
        else {
            type3Icon.setBackgroundResource(R.drawable.nd_circle_inner_red);
            type1Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
            type2Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
        }
        type1Text.setVisibility(View.GONE);
        type2Text.setVisibility(View.GONE);
        type3Text.setVisibility(View.GONE);
    }

    /**
     * All icons take their neutral look. The hint labels are made visible only on an own profile;
     * on other profiles they keep their previous visibility.
     */
    public void showNoType() {
        setValue(0);
        if(SessionManager.getInstance().getServerType() == 4){
            type1Icon.setImageResource(R.drawable.social_profile_active);
            type2Icon.setImageResource(R.drawable.social_profile_both);
            type3Icon.setImageResource(R.drawable.social_profile_passive);

        }
        else {
            type1Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
            type2Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
            type3Icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);
        }
        if (ownProfile) {
            type1Text.setVisibility(View.VISIBLE);
            type2Text.setVisibility(View.VISIBLE);
            type3Text.setVisibility(View.VISIBLE);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * The title is made visible first and hidden again only for value 0 on an own profile; on
     * another profile, value 0 leaves the previous text showing. Values 1 to 3 use a first-person
     * string on an own profile, or a string formatted with userName otherwise. Colours are green,
     * yellow and red on server type 4, and yellow, orange and red elsewhere. Any value outside 0
     * to 3 only makes the title visible.
     */
    private void setValue(int theValue) {
        value = theValue;
        titleView.setVisibility(View.VISIBLE);
        switch (value) {
            case 0:
                if (ownProfile) {
                    titleView.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (SessionManager.getInstance().getServerType() == 4) {
                    if (ownProfile) {
                        titleView.setText(R.string.profile_gaytype1_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_gaytype1, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                } else{
                    if (ownProfile) {
                        titleView.setText(R.string.profile_type1_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_type1, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                }
                break;
            case 2:
                if (SessionManager.getInstance().getServerType() == 4) {
                    if (ownProfile) {
                        titleView.setText(R.string.profile_gaytype2_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_gaytype2, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                } else{
                    if (ownProfile) {
                        titleView.setText(R.string.profile_type2_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_type2, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                }
                break;
            case 3:
                if (SessionManager.getInstance().getServerType() == 4) {
                    if (ownProfile) {
                        titleView.setText(R.string.profile_gaytype3_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_gaytype3, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } else {
                    if (ownProfile) {
                        titleView.setText(R.string.profile_type3_me);
                    } else {
                        titleView.setText(getResources().getString(R.string.profile_type3, userName));
                    }
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }
                break;
        }
    }

    /**
     * Falls back to the parent view when no group was set; if the view has no parent, this returns
     * null.
     */
    private ViewGroup getAttributeList() {
        return attributeGroup != null ? attributeGroup : (ViewGroup) getParent();
    }

    /**
     * Order matters: the bitmask is stored on the user before refreshState, so the refresh reads
     * the new flags and sets value from them. Server type 4 stops after the event and the refresh.
     * Otherwise changeImmediately applies the values at once. If it is off, countChangedValues is
     * given the zero-based index value - 1 (type 2 gives 1), and the dialog appears only when at
     * least one value would change.
     */
    private void selectType(final FragmentActivity context, final int bitmaskProfiletType) {
        if (user != null) {
            user.setProfileType(bitmaskProfiletType);
        }
        EventBus.getDefault().post(new RankHolder(bitmaskProfiletType));
        refreshState();
        if (SessionManager.getInstance().getServerType() == 4) {
            return;
        } else if (changeImmediately) {
            applyAttribute();
            return;
        }
        int changeCount = ProfileSections.countChangedValues(getAttributeList(), value - 1);
        if (changeCount > 0) {

            YesNoDialogFragment.YesNoDialogBuilder dialog = new YesNoDialogFragment.YesNoDialogBuilder()
                    .setTitleRes(R.string.dialog_erotictype_title)
                    .setMessageRes(R.string.dialog_erotictype_question).setNegativeRes(R.string.dialog_erotictype_nein)
                    .setPositiveRes(R.string.dialog_erotictype_yes).setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyAttribute();
                        }
                    });
            // Only the positive button has a listener, so only it applies the values; the tag is
            // an empty string.
            dialog.show(context.getSupportFragmentManager(), "");
        }
    }

    /**
     * Sets the select values in the attribute group to the zero-based index of the current choice,
     * e.g. index 2 for type 3.
     */
    private void applyAttribute() {
        ProfileSections.setSelectValues(getAttributeList(), value - 1);
    }

    /**
     * Callback for the chooser's value, called from refreshState.
     */
    public interface ChooseListener {
        void onValueSelected(int value);
    }
}
