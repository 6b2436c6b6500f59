/*
 * Shows an information page in a WebView under a title taken from the intent. onCreate sets the
 * title, and onStart loads either a URL or HTML text passed in the same extra, with the content
 * flag choosing between the two. For URLs, two client classes drive a horizontal progress bar that
 * is added to the layout under the action bar: the chrome client updates its progress and the page
 * client hides it when loading ends.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;

/**
 * Detail des ausgewählten Informations Eintrages
 */
public class InformationDetailActivity extends BaseActivity {
    /**
     * Created on the first onStart that has a URL extra; being non-null afterwards marks that the
     * page is already set up.
     */
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        homeAsUp = true;
        contentLayoutId = R.layout.activity_informationdetail;
        super.onCreate(savedInstanceState);
        //Bundle for intent
        Bundle extras = getIntent().getExtras();
        // get title for activity
        if(extras.containsKey("a.c.q.a.i_i_t")) {

            // The title comes from the caller's extra; without it, the generic help title is used.
            setActionBarTitle(getIntent()
                    .getStringExtra(
                            "a.c.q.a.i_i_t"));
        }
        else {

            setActionBarTitleRes(R.string.menu_help);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        Bundle extras = getIntent().getExtras();
        // Without the URL extra no page is loaded and the activity just starts with an empty view.
        if(!extras.containsKey("at.meldalin.quatscha.activities.intent_info_url")) {
            AppLog.warn("no key INTENT_INFO_TYP");
            super.onStart();
        }
        else {
            // get url for WebView
            String url = getIntent()
                    .getStringExtra("at.meldalin.quatscha.activities.intent_info_url");
            //check preparation befor webview
            boolean isContent = getIntent().getBooleanExtra("at.meldalin.quatscha.activities.intent_info_content", false);
            super.onStart();
            // The page and its progress bar are set up only once per activity.
            if (progressBar != null) {
                return;
            }

            //init WebView
            WebView webview = (WebView) findViewById(R.id.info_web);
            //Create progress Bar
            LinearLayout layout = (LinearLayout) findViewById(R.id.infodetail_list);
            // Created with the application context and horizontal style, with determinate progress
            // so setProgress values from 0 to 100 are shown.
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            //add progress bar under actionbar
            layout.addView(progressBar, 1);

            // The progress clients and JavaScript are enabled only for remote pages; HTML passed
            // as content is loaded without them.
            if (!isContent) {
                webview.setWebViewClient(new PageLoadClient());
                webview.setWebChromeClient(new ProgressChromeClient());
                webview.getSettings().setJavaScriptEnabled(true);
            }
            if (isContent) {
                // In content mode the extra holds the HTML itself, which is loaded directly as a
                // text/html string.
                webview.loadData(url, "text/html", "UTF-8");
            } else {

                webview.loadUrl(url);
            }
        }
    }

    //custom Client for update progress bar
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Mirrors the WebView's load progress, which runs from 0 to 100.
            progressBar.setProgress(progress);

        }
    }

    //custom Client for end progress bar
    private class PageLoadClient extends  WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Removes the bar from the layout once the page has loaded, so it takes no space.
            progressBar.setVisibility(View.GONE);
        }
    }
}
