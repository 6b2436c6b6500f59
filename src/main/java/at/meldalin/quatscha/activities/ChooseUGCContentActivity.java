/*
 * Lets the user pick one user-generated content item and returns it as an activity result.
 * ChooseContentFragment reports a choice through onContentSelected, which shows a
 * ChooseContentDetailFragment and switches the action bar to a custom done/cancel view. Done
 * returns the item under a.c.content with RESULT_OK; cancel shows the list fragment again. Unlike
 * the gallery picker, Up always closes the screen, and the item is passed as a Serializable.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.fragments.ChooseContentDetailFragment;
import at.meldalin.quatscha.fragments.ChooseContentFragment;

public class ChooseUGCContentActivity extends BaseActivity implements ChooseContentFragment.OnContentSelectedListener {

    private ChooseContentFragment contentFragment;
    /**
     * Holds the last item from onContentSelected. The done button only exists after that call, so
     * this is set whenever done is pressed.
     */
    private UGCContent selectedContent;

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        super.onCreate(savedInstanceState);
        contentFragment = new ChooseContentFragment();
        contentFragment.setListener(this);
        replaceContentFragment(contentFragment);

        setActionBarTitleRes(R.string.choosecontent_title);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.fragments.ChooseContentFragment.OnContentSelectedListener#onContentSelected(at
     * .meldalin.quatscha.entities.UGCContent)
     */
    @Override
    public void onContentSelected(UGCContent content) {
        Bundle arguments = new Bundle();
        this.selectedContent = content;
        // UGCContent travels as a Serializable under the same a.c.content key, both into the
        // detail fragment and back in the result intent.
        arguments.putSerializable("a.c.content", selectedContent);
        ChooseContentDetailFragment detailFragment = new ChooseContentDetailFragment();
        detailFragment.setArguments(arguments);
        replaceContentFragment(detailFragment);
        setupActionBar();
    }

    @SuppressLint("InflateParams")
    private void setupActionBar() {
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        TextView done = (TextView) view.findViewById(R.id.actionbar_doneText);
        done.setText(R.string.choosecontent_choose);
        view.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("a.c.content", selectedContent);
                setResult(RESULT_OK, data);
                finish();
                contentFragment = null;
            }
        });

        view.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restoreDefaultActionBar();
            }
        });
        ActionBar abar = getSupportActionBar();
        // Same mask as the gallery picker: of home, up, title and custom (30), only
        // DISPLAY_SHOW_CUSTOM (16) stays on.
        abar.setDisplayOptions(16, 30);
        abar.setNavigationMode(0);
        abar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    private void restoreDefaultActionBar() {
        replaceContentFragment(contentFragment);
        ActionBar abar = getSupportActionBar();
        // Cancel switches the bar to navigation mode 1, list mode, whereas setupActionBar had set
        // mode 0.
        abar.setNavigationMode(1);
        abar.setDisplayShowCustomEnabled(false);
        abar.setDisplayShowHomeEnabled(true);
        abar.setDisplayShowTitleEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);
    }
}
