package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.util.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Information Activity
 */
public class InformationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        homeAsUp = true;
        contentLayoutId = R.layout.activity_informationpage;
        super.onCreate(savedInstanceState);

        // Collects the visible entries in display order; optional ones are added only when their
        // AppConfig setting is present.
        Vector<String> info = new Vector<String>();

        // help
        if(!TextUtils.isEmpty(AppConfig.apiBaseUrl))
            info.add(getString(R.string.info_help));

        info.add(getString(R.string.info_faq));
        info.add(getString(R.string.info_rules));
        info.add(getString(R.string.info_vip));
        if(AppConfig.showImpressum)
            info.add(getString(R.string.info_contact));
        info.add(getString(R.string.communityinquiries_desc));
        if(!TextUtils.isEmpty(AppConfig.buildFlavor))
            info.add(getString(R.string.info_betatester));
        if(AppConfig.showGooglePlayLink)
            info.add(getString(R.string.info_playstore));
        info.add(getString(R.string.info_copyright));

        // The adapter needs an array, so the vector is copied into one of the same size.
        String[] infoArray = new String[info.size()];
        info.copyInto(infoArray);

        setActionBarTitleRes(R.string.menu_help);

        // setup listview
        ListView listView = (ListView) this.findViewById(android.R.id.list);
        ArrayAdapter<?> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, infoArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick((ListView) parent, view, position, id);
            }
        });
    }

    /**
     * The clicked row is cast to a TextView and its text decides the action, so the order of the
     * checks matters: if two resources held the same text, the first matching branch would win.
     */
    private void handleItemClick(ListView parent, View view, int position, long id) {
        // Stays null for the branches that start their own activity directly; only a non-null
        // intent is started at the end.
        Intent intent = null;
        // get title for intent
        TextView itemView = (TextView)view;
        String title = itemView.getText().toString();

        // These five entries all open InformationDetailActivity with a URL taken from AppConfig,
        // chosen in the chain below, and each sends its own tracking event.
        if (title.equals(getString(R.string.info_faq)) || title.equals(getString(R.string.info_rules)) || title.equals(getString(R.string.info_help)) || title.equals(getString(R.string.info_contact))|| title.equals(getString(R.string.info_vip))) {
            intent = new Intent(this, InformationDetailActivity.class);
            // get url from static AppConfig
            String url = "";
            if (title.equals(getString(R.string.info_help))) {
                url = AppConfig.apiBaseUrl;
                QuatschaApp.trackEvent("info", "help", "", 0);
            } else if (title.equals(getString(R.string.info_faq))) {
                url = AppConfig.privacyUrl;
                QuatschaApp.trackEvent("info", "faq", "", 0);
            } else if (title.equals(getString(R.string.info_rules))) {
                url = AppConfig.imprintUrl;
                QuatschaApp.trackEvent("info", "rules", "", 0);
            } else if (title.equals(getString(R.string.info_contact))) {
                url = AppConfig.helpUrl;
                QuatschaApp.trackEvent("info", "contact", "", 0);
            } else if (title.equals(getString(R.string.info_vip))) {
                url = AppConfig.publicKeyDer;
                QuatschaApp.trackEvent("info", "vip", "", 0);
            }
            // The title and URL extras are read by InformationDetailActivity for its action bar
            // title and for the page it loads.
            intent.putExtra("a.c.q.a.i_i_t", title);
            intent.putExtra("at.meldalin.quatscha.activities.intent_info_url", url);
        } else if (title.equals(getString(R.string.communityinquiries_desc))) {
            UIUtils.openCommunityInquiries(this, false);
            QuatschaApp.trackEvent("info", "feedback", "", 0);
        } else if (title.equals(getString(R.string.info_playstore))) {
            QuatschaApp.trackEvent("info", "playstore", "", 0);
            // open google play after click
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // Opens the app's own store page, built from the running package name.
            marketIntent.setData(Uri.parse("market://details?id=" + QuatschaApp.getAppContext().getPackageName()));
            startActivity(marketIntent);
        } else if (title.equals(getString(R.string.info_betatester))) {
            QuatschaApp.trackEvent("info", "betatest", "", 0);
            startActivity(new Intent(this, BetaTesterActivity.class));
        } else if (title.equals(getString(R.string.info_copyright))) {
            try {
                String fileContent = InformationActivity.this.readCopyrightHtml();
                intent = new Intent(this, InformationDetailActivity.class);
                // The HTML text itself goes into the URL extra; the content flag set below tells
                // InformationDetailActivity to load it as data instead of fetching it.
                intent.putExtra("at.meldalin.quatscha.activities.intent_info_url", fileContent);
                intent.putExtra("a.c.q.a.i_i_t", title);
                intent.putExtra("at.meldalin.quatscha.activities.intent_info_content", true);
                QuatschaApp.trackEvent("info", "copyright", "", 0);
            } catch (Exception ex) {
                // If the asset can't be read, the error is logged and intent stays null, so
                // nothing is opened.
                AppLog.error("copyright", ex);
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private String readCopyrightHtml() throws IOException {
        InputStream is = InformationActivity.this.getResources().getAssets().open("copyright.html");
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // The asset stream is closed even when reading throws; the exception still reaches the
            // caller.
            is.close();
        }
        String fileContent = writer.toString();
        return fileContent;
    }
}
