/*
 * Reuses everything from CheckMsisdnRequest and only changes the state to 15134.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.net.ResponseListener;

public class SimpleRequest2 extends CheckMsisdnRequest
{
    public SimpleRequest2(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15134;
    }
}
