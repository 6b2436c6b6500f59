/*
 * Shows one content item full-screen: the view is inflated, the image view gets the fragment's
 * handler, and the item is sized to the screen and loaded by id and type.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ChooseContentDetailFragment extends BaseFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_chooseugccontentdetail, container, false);
    QuatschaImageView imageView = (QuatschaImageView) root.findViewById(R.id.choosecontentdetail_pic);
    imageView.setThreadHandler(handler);

    // The arguments must be set before the view is created; without a "a.c.content" entry the
    // image view is returned with nothing loaded.
    UGCContent content = (UGCContent) getArguments().getSerializable("a.c.content");
    if (content != null) {
      imageView.setImageFitType(4);
      imageView.setInitialHeight(UIUtils.getScreenHeight(getActivity()));
      imageView.setInitialWidth(UIUtils.getScreenWidth(getActivity()));
      imageView.setRotateCount(content.rank);
      imageView.load(content.getContentId(), content.getType(), -1);
    }
    return root;
  }
}
