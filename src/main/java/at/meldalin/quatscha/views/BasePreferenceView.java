/*
 * Binds one row of a settings screen to a single key in the app's default shared preferences.
 * Every constructor routes to init, which reads the title and key from XML attributes, throws if
 * either is empty, lets a subclass read more attributes through readAttributes, then sets the
 * background and inflates the row. Subclasses read and write the bound value through the typed
 * getters and setters, which all use the application context. Each setter also flags settings as
 * needing a server sync.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.SettingsManager;

public class BasePreferenceView extends RelativeLayout {

    /**
     * Both fields are filled in init before the readAttributes and inflateLayout hooks run. Those
     * hooks run inside the superclass constructor, so a subclass's own field initializers have not
     * run yet when its overrides are called.
     */
    protected String title;
    protected String prefKey;

    public BasePreferenceView(Context context) {
        super(context);

        init(context, null, 0);
    }

    public BasePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    @TargetApi(11)
    public BasePreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * The defStyleRes argument reaches only the superclass; init always resolves attributes with 0
     * as the default style resource.
     */
    @TargetApi(21)
    public BasePreferenceView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs, defStyle);
    }

    protected void inflateLayout(Context context) {
        // The layout is inflated with this view as its parent, so the returned view is this layout
        // itself, and bindTitle searches from it.
        View view = LayoutInflater.from(context).inflate(R.layout.view_preference, this);
        bindTitle(view);
    }

    protected void bindTitle(View view) {
        TextView titleText = (TextView) view.findViewById(R.id.pref_title);
        titleText.setText(title);
    }

    /**
     * Called while the TypedArray is still open and just before it is recycled, so an override may
     * read from it but must not keep it.
     */
    protected void readAttributes(TypedArray a) {
        // hook for subclasses to read additional attributes
    }

    protected String getStringPref(String defValue) {
        // Uses the application context rather than the view's context, so all rows share one
        // preferences file whatever context built them.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        return sharedPref.getString(prefKey, defValue);
    }

    protected boolean getBooleanPref(boolean defValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        return sharedPref.getBoolean(prefKey, defValue);
    }

    protected long getLongPref(long defValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        return sharedPref.getLong(prefKey, defValue);
    }

    protected void setStringPref(String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(prefKey, value);
        // apply commits in the background, and the sync flag is set right after without waiting
        // for the write.
        editor.apply();
        SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
    }

    protected void setBooleanPref(boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(prefKey, value);
        editor.apply();
        SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
    }

    protected void setLongPref(long value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(prefKey, value);
        editor.apply();
        SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), true);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attributes are read by index into R.styleable.PreferenceView, so indices 4 and 2 must
        // match that array's order.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceView, defStyle, 0);

        title = a.getString(4);
        if (TextUtils.isEmpty(title)) {
            throw new IllegalStateException("preftitle not set!");
        }

        prefKey = a.getString(2);
        if (TextUtils.isEmpty(prefKey)) {
            throw new IllegalStateException("prefkey not set!");
        }

        readAttributes(a);

        // Recycled only after readAttributes, because subclasses read from the same array.
        a.recycle();

        setBackgroundResource(R.drawable.preference_bg);
        inflateLayout(context);
    }
}
