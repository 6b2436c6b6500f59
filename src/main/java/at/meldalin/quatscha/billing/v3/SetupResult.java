package at.meldalin.quatscha.billing.v3;

/**
 * Outcome of an IabHelper operation: the billing service's response code (0 = OK, 1 = user
 * cancelled, 7 = item already owned, ...) or one of IabHelper's own negative codes, with a message.
 */
public class SetupResult
{
    private final int response;
    private final String message;

    public SetupResult(int response, String message)
    {
        this.response = response;
        if (message == null || message.trim().length() == 0)
            this.message = IabHelper.getResponseDesc(response);
        else
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "SetupResult: " + message;
    }
}
