/*
 * Tile for the gallery picker: a center-cropped image, with an optional album count and name, a
 * video overlay and a select marker. The constructor inflates the layout and can hide all album
 * info. Callers load the picture through getImage and toggle the overlay and marker through the
 * setters.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class ChooseGalleryFolderView extends RelativeLayout {

	private TextView albumCount;
	private TextView albumName;
	private ImageView selectedIcon;
	private View videoOverlay;
	private ImageView image;
	
	public ChooseGalleryFolderView(Context context, boolean noAlbumInfo) {
		super(context);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View cont = layoutInflater.inflate(R.layout.view_choosegalleryfolder, this);
		
		albumCount = (TextView)cont.findViewById(R.id.choosefolder_albumcount);
		albumName = (TextView)cont.findViewById(R.id.choosefolder_albumname);
		View statusBar = cont.findViewById(R.id.choosefolder_statusbar);
		
		selectedIcon =  (ImageView)cont.findViewById(R.id.choosefolder_selected);
		videoOverlay =  cont.findViewById(R.id.choosefolder_videooverlay);
		
		// With noAlbumInfo, the status bar, count, name and album icon are hidden for good;
		// setAlbumInfo still writes text but nothing shows.
		if(noAlbumInfo) {
			statusBar.setVisibility(View.GONE);
			albumCount.setVisibility(View.GONE);
			albumName.setVisibility(View.GONE);
			cont.findViewById(R.id.choosefolder_albumpic).setVisibility(View.GONE);
		}
		
		 image = ((ImageView)cont.findViewById(R.id.choosefolder_img));
		 image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public ImageView getImage() {
		return image;
	}
	
	public void setAlbumInfo(int count, String name) {
		// Concatenation makes a String; setText with a bare int would be read as a resource id.
		albumCount.setText("" + count);
		albumName.setText(name);
	}


	public void setVideoOverlayVisible(boolean enabled) {
		videoOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}


	/**
	 * When enabled is false the marker is hidden and selected is ignored; otherwise selected picks
	 * the checked or unchecked drawable.
	 */
	public void setSelectionState(boolean enabled, boolean selected) {
		if(enabled) {
			selectedIcon.setVisibility(View.VISIBLE);
			if(selected) {
				selectedIcon.setImageResource(R.drawable.images_selected);
			} else {
				selectedIcon.setImageResource(R.drawable.images_select);
			}
		} else {
			selectedIcon.setVisibility(View.GONE);				
		}
	}
}
