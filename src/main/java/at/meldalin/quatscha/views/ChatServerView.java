/*
 * Shows a server as an icon above its display name, in a vertical layout inflated once when the
 * view is built.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.Server;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChatServerView extends LinearLayout {


	private ImageView icon;
	private TextView name;
	
	public ChatServerView(Context context) {
		super(context);
		init(context);
	}
	
	
	/**
	 * Called by the constructor. inflate with this as root attaches the layout to this view, and
	 * the icon and name fields must be set here before setData can run.
	 */
	public void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View cont = layoutInflater.inflate(R.layout.view_chatserver, this);
		
		icon = (ImageView)cont.findViewById(R.id.chatserver_image);
		name = (TextView)cont.findViewById(R.id.chatserver_name);
	}

	/**
	 * The server's getImageRes value is passed as the drawable resource id, and its display name
	 * becomes the label.
	 */
	public void setData(Server server) {
		icon.setImageResource(server.getImageRes());
		name.setText(server.getDisplayName());
	}
}
