/*
 * Explains the fake check, shows the user's avatar and offers camera or gallery as the photo
 * source. It also provides arrow buttons that step a scroll view between three fixed stops. The
 * scroll listener toggles the up and down arrows. The arrow clicks pick the next or previous stop
 * from lazily measured view tops and start a SmoothScroller. That scroller animates with an
 * OverScroller and reposts itself on the scroll view until the fling ends. Only one scroller
 * drives the view at a time, because each new fling force-finishes the one recorded in
 * activeScroller.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.OnScrollChangedListener;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.QuatschaImageView;

public class FakeCheckFragment extends BaseFragment {


    private View helpButton;

    private LinearLayout scrollUpView;

    private ObservableScrollView scrollView;

    private View scrollPos2View;

    private View scrollPos3View;

    /**
     * The stops are the top, then the tops of the two marker views. They are measured on the first
     * arrow tap, after layout has given the views real positions, and cached from then on.
     */
    private float[] scrollPositions = null;

    /**
     * This is the fling currently moving the view. A new fling stops it, so two scrollers never
     * post competing scrollTo calls.
     */
    private SmoothScroller activeScroller;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_fakecheck, container, false);

        TextView textView = (TextView) v.findViewById(R.id.fakecheck_text1);
        textView.setText(UIUtils.fromHtmlCompat(getString(R.string.editprofile_fakecheck_text3, "<b>"+ AppConfig.installerStore +"</b>")));

        QuatschaImageView imageView = (QuatschaImageView) v.findViewById(R.id.fakecheck_profilepic);
        imageView.setThreadHandler(handler);
        UIUtils.showUserAvatar(SessionManager.getInstance().getUser(), imageView, 2);

        helpButton = v.findViewById(R.id.fakecheck_helpbutton);
        scrollUpView = (LinearLayout) v.findViewById(R.id.fakecheck_scrollup);
        final View scrollDownView = v.findViewById(R.id.fakecheck_scrolldown);
        scrollView = (ObservableScrollView) v.findViewById(R.id.fakecheck_scrollview);

        scrollView.setScrollViewListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY) {
                // The up arrow stays hidden within the first 100 pixels of scroll. The down arrow
                // shows while the help button's top is still at or below the visible bottom edge.
                // Example: top 1500 and height 1000 give visible at scrollY 500 (0) and hidden at
                // 501 (-1).
                scrollUpView.setVisibility(y < 100 ? View.GONE : View.VISIBLE);
                scrollDownView.setVisibility(helpButton.getTop() - scrollView.getScrollY() - scrollView.getHeight() >= 0 ? View.VISIBLE : View.GONE  );
            }
        });
        scrollPos2View = v.findViewById(R.id.fakecheck_scrollpos2);
        scrollPos3View = v.findViewById(R.id.fakecheck_scrollpos3);

        scrollDownView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToNextPosition();
            }
        });
        scrollUpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToPreviousPosition();
            }
        });

        // Drops any dialog left under "camdiag", the same tag the chooser below is shown with.
        removeFragment("camdiag");
        View button = v.findViewById(R.id.fakecheck_doit1);
        View button2 = v.findViewById(R.id.fakecheck_doit2);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] choices = new String[2];
                choices[0] = getString(R.string.upload_popup_pic);
                choices[1] = getString(R.string.upload_buttonselect);
                DialogInterface.OnClickListener capl = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        // Item 0 opens the camera through the host activity, which must be a
                        // FakeCheckActivity for the cast to work. Item 1 opens the gallery with
                        // request code 1232.
                        switch (which) {
                            case 0:
                                ((FakeCheckActivity) getActivity()).pickImage();
                                break;
                            case 1:
                                UIUtils.chooseGallery(getActivity(),1232,2,null);
                                break;
                        }
                    }

                };
                new ListDialogFragment.ListDialogBuilder().setCancelable(true).setItems(choices).setTitleRes(R.string.editprofile_fakecheck_doit)
                        .setItemListener(capl).show(getFragmentManager(),"camdiag");
            }
        };
        button.setOnClickListener(listener);
        button2.setOnClickListener(listener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Walks the stops from last to first and takes the last stop strictly above the current
     * scroll. Example: stops {0, 800, 1600} and scrollY 1000 give 800. The up arrow is only
     * visible from scrollY 100, where stop 0 already qualifies.
     */
    private void scrollToPreviousPosition() {
        if (scrollPositions == null) {
            scrollPositions = new float[] { 0, scrollPos2View.getTop(), scrollPos3View.getTop() };

        }
        float currentScroll = scrollView.getScrollY();
        int i;
        for (i = scrollPositions.length - 1; i >= 0; i--) {
            if (scrollPositions[i] < currentScroll) { break; }
        }
        new SmoothScroller().fling( (int) scrollPositions[i >= scrollPositions.length ? scrollPositions.length - 1 : i] , -1);
    }

    /**
     * Takes the first stop strictly below the current scroll. If none exists, the loop ends at the
     * array length and the index is clamped to the last stop. Example: scrollY 1000 gives 1600,
     * and scrollY 1600 gives 1600 again.
     */
    private void scrollToNextPosition() {
        if (scrollPositions == null) {
            scrollPositions = new float[] { 0, scrollPos2View.getTop(), scrollPos3View.getTop() };

        }
        float currentScroll = scrollView.getScrollY();
        int i;
        for (i = 0; i < scrollPositions.length; i++) {
            if (scrollPositions[i] > currentScroll) { break; }
        }
        new SmoothScroller().fling((int) scrollPositions[i >= scrollPositions.length ? scrollPositions.length - 1 : i], 1);
    }

    /**
     * A fresh instance is created for every arrow tap. It drives the scroll view until its
     * OverScroller reports the fling finished.
     */
    private class SmoothScroller implements Runnable {

        private OverScroller scroller;
        private int currentY;

        public SmoothScroller() {
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            scroller = new OverScroller(getActivity(), linearInterpolator);
        }

        @Override
        public void run() {
            // While the scroller is still moving, each run applies the current y and reposts
            // itself to the view's message queue. Once it is finished or force-finished, the chain
            // of posts ends.
            if (scroller.computeScrollOffset()) {
                currentY = scroller.getCurrY();
                scrollView.scrollTo(0,currentY);
                scrollView.post(this);
            }
        }

        // min and max y are both the target, so the fling stops there
        public boolean fling(int targetY, int yVel){
            // The previous fling is force-finished, so its next run sees computeScrollOffset
            // return false and stops reposting.
            if (activeScroller != null) {
                activeScroller.scroller.forceFinished(true);
            }
            activeScroller = this;
            // The speed is 3500 pixels per second with the sign of yVel. Clamping min and max to
            // targetY makes the fling settle on the stop. The 25-pixel overfling range lets it
            // overshoot slightly and spring back.
            scroller.fling(0, scrollView.getScrollY(), 0, yVel * 3500, 0, 0, targetY, targetY , 25, 25);
            scrollView.post(this);
            return true;
        }
    }
}
