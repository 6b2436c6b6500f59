package at.meldalin.quatscha.net;

/**
 * ImageReceiver calls this only after a successful decode, with code 100.
 */
public interface ResponseListener {

	/**
	 * Get callback for direct service responses
	 * 
	 * @param msg
	 */
	public void onResponse(ResponseEvent msg);
}
