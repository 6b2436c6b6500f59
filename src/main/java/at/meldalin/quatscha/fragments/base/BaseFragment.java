/*
 * Base fragment that forwards its lifecycle to a ConnectionHelper: the helper is created in
 * onCreate unless restored is set, has pending work cleared in onStart, deferred work flushed in
 * onResume, is paused in onPause, has timeouts stopped in onStop and is released in onDestroy.
 * onResponse, onConnectionChanged and handleKey do nothing by default and are meant to be
 * overridden.
 */
package at.meldalin.quatscha.fragments.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.util.ConnectionHelper;

public class BaseFragment extends Fragment implements ConnectionHelper.Callback {

	/**
	 * Nothing here sets it; if it is true before onCreate, no connector is made and each lifecycle
	 * call below skips it through the null checks.
	 */
	protected boolean restored;
	protected ConnectionHelper connector;
	protected Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// only do this first time the fragment is created if we are not being restored from a previous state
		if (!restored) {
			connector = new ConnectionHelper(this, handler, this.getActivity());
			connector.snapshotStatus();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (connector != null)
			connector.clearPending();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (connector != null)
			connector.flushDeferred();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (connector != null)
			connector.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (connector != null)
			connector.stopTimeouts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connector != null)
			connector.release();
		connector = null;
	}

	public boolean handleKey(int keyCode, KeyEvent event) {
		return false;
	}

	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public void onResponse(ResponseEvent event) {
	}

	@Override
	public void onConnectionChanged(boolean connected) {
	}

	/**
	 * Does nothing when no fragment has the tag; exceptions are swallowed without logging.
	 */
	protected void removeFragment(String tag) {
		try {
			Fragment prev = getFragmentManager().findFragmentByTag(tag);
			if (prev != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(prev);
				ft.commit();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only invalidates the host activity's options menu; any exception is logged.
	 */
	protected void dismissDialog() {
		try {
			android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());

		} catch (Exception e) {
			AppLog.error("", e);
		}
	}
}
