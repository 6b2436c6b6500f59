/*
 * Base for registration steps that report to a CredentialsFragment: subclasses pass data, progress
 * and refresh calls through it, and each call does nothing while no listener is set or after
 * onDestroy has cleared it.
 */
package at.meldalin.quatscha.fragments.base;

import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.fragments.CredentialsFragment;

public class RegistrationFragment extends BaseFragment {

	protected CredentialsFragment listener;
	protected int position;
	protected RegistrationData registrationData;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
	}
	
	public void setListener(CredentialsFragment listener, int position) {
		this.listener = listener;
		this.position = position;
	}
	
	public void setRegistrationData(RegistrationData registrationData) {
		this.registrationData = registrationData;
	}
	
	/**
	 * Passes the argument to the listener, not the registrationData field.
	 */
	protected void submitRegistration(RegistrationData data) {
		if (listener != null) {
			listener.setRegistrationData(data);
		}
	}	
	
	/**
	 * Wraps the page in a one-element array for showProgress.
	 */
	protected void selectOptions(int page) {
		if (listener != null) {
			listener.showProgress(new int[]{page});
		}
	}
	
	protected void requestRefresh() {
		if (listener != null) {
			listener.hideProgress();
		}
	}
}
