/*
 * Connects the network Operation lifecycle to a ResponseListener, measures the bytes sent and
 * received per request, reads the server's error text and handles a lost login. Subclasses call
 * super.execute before writing their own fields. They call super.finish before reading theirs,
 * though some read first. complete then either starts session recovery on result 111 or delivers a
 * ResponseEvent carrying response, result, callbackArg, state and errorMessage. The byte counters
 * depend on execute, finish and complete being called in that order on one instance.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.connection.Operation;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * The base request.
 * @param <T> the response type
 */
public abstract class BaseRequest<T> extends Operation
{
    /**
     * Filled by subclasses in finish and handed to the listener; it stays null when a subclass
     * reads nothing.
     */
    protected T response;
    /**
     * Holds the sent-byte counter snapshot from execute until finish replaces it with the
     * difference.
     */
    private int sentBytes;
    /**
     * Holds the received-byte counter snapshot from finish until complete replaces it with the
     * difference.
     */
    private int receivedBytes;
    protected String errorMessage;
    /**
     * Starts true; when false, complete skips the listener even on a normal result.
     */
    protected boolean notify;
    /**
     * Cleared at the end of complete, so an attached listener is notified at most once.
     */
    private ResponseListener callback;
    private Object callbackArg;
    protected boolean persistent;
    protected boolean retryable;
    protected boolean retryOnError;
    protected boolean sessionRequired;

    /**
     * Creates a new BaseRequest with an attached callback.
     *
     * @param callback
     */
    public BaseRequest(ResponseListener callback, Object arg0)
    {
        notify = true;
        this.callback = callback;
        callbackArg = arg0;
    }

    /**
     * This is the only way to attach a listener again after complete has cleared it.
     */
    public void setCallback(ResponseListener callback, Object arg0)
    {
        this.callback = callback;
        this.callbackArg = arg0;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        // If AppConfig.isInitialized is false, no snapshot is taken and the counters stay 0.
        if (AppConfig.isInitialized)
        {
            sentBytes = QuatschaApp.getNetworkManager().getNetIo().getSentBytes();
        }
    }

    public void finish(MessageCodec codec) throws IOException
    {
        super.finish(codec);

        if (AppConfig.isInitialized)
        {
            // Example: if the counter read 1000 in execute and reads 1040 now, sentBytes becomes
            // 40.
            sentBytes = QuatschaApp.getNetworkManager().getNetIo().getSentBytes() - sentBytes;
            receivedBytes = QuatschaApp.getNetworkManager().getNetIo().getReceivedBytes();
        }

        try
        {
            // For the codes listed here no error string is read. Any other result is expected to
            // be followed by a UTF-8 error message.
            switch (result)
            {
                case 100:
                case 15134:
                case 15103:
                case 15183:
                case 15195:
                case 15107:
                case 15127:
                case 15110:
                case 15197:
                case 15193:
                    break;

                default:
                    errorMessage = codec.readUtf8String();
                    AppLog.warn("[" + this.getClass().toString() + "] Error Message: "  + errorMessage);
                    break;
            }
        }
        catch (Exception e)
        {
            // A failed read is only logged, so this step never passes an exception up and
            // errorMessage stays null.
            AppLog.warn("error reading error message from server [" + this.getClass().toString() + "] respcode: " + result);
        }
    }

    public void complete()
    {
        super.complete();

        if (AppConfig.isInitialized)
        {
            receivedBytes = QuatschaApp.getNetworkManager().getNetIo().getReceivedBytes() - receivedBytes;
            AppLog.info("sendRequest " + state + " " + this.getClass().getSimpleName() +
                       " sendData " + sentBytes + " receiveData " + receivedBytes);
        }

        // Result 111 takes the recovery path, and in that case the listener is never called.
        if (result == 111)
        {
            AppLog.debug("RESP_NOT_LOGGED_IN [" + this.getClass().toString() + "]");

            // More than 20 minutes past sessionStartTime: no relogin is done
            if (AppConfig.sessionStartTime != 0 &&
                    AppConfig.sessionStartTime < System.currentTimeMillis() - 20 * 60000)
            {
                // 20 * 60000 is 1,200,000 ms. A session started 25 minutes ago takes this branch,
                // while a sessionStartTime of 0 always falls to the else branch.
                AppLog.debug("no relogin needed, app sleeps");

                SessionManager.getInstance().setInitSent(false);

                QuatschaApp.getNetworkManager().reconnect();
            }
            else
            {
                // If the session is invalid, initSent is set and the session is recreated. If it
                // is valid, only a log line is written.
                if (!SessionManager.getInstance().isSessionValid())
                {
                    AppLog.debug("Session will be forced to recreated");
                    SessionManager.getInstance().setInitSent(true);
                    SessionManager.getInstance().recreateSession();
                }
                else
                {
                    AppLog.debug("Session already restoring");
                }
            }
        }
        else if (callback != null && notify)
        {
            callback.onResponse(new ResponseEvent(this, response, result, callbackArg, state, errorMessage));
        }

        // Runs on every path, including 111, so a later complete notifies no one unless
        // setCallback is called again.
        callback = null;
    }
}
