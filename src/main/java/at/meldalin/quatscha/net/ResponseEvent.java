package at.meldalin.quatscha.net;

/**
 * Carries one response to a ResponseListener. The request is transient, so it is left out if the
 * event is serialized.
 */
public class ResponseEvent {
	
	private boolean fromCache;
	private boolean expectMore;
	private int responseCode;
	private String tag;
	private Object data;
	private transient Object request;
	private Object state;
	private int extra;
	
	
	/**
	 * fromCache and expectMore are false, and tag stays null.
	 */
	public ResponseEvent(Object request,Object data,int responseCode,Object state,int extra) {
		this(request,data,false, false, responseCode,state,extra);
		
	}

	public ResponseEvent(Object request,Object data,int responseCode,Object state,int extra,String tag) {
		this(request,data,responseCode,state,extra);
		this.tag = tag;
	}
	
	/**
	 * @param data
	 * @param fromCache
	 * @param expectMore
	 * @param responseCode
	 */
	public ResponseEvent(Object request,Object data, boolean fromCache, boolean expectMore,
			int responseCode,Object rstate,int extra)
	{
		this.request = request;
		this.fromCache = fromCache;
		this.expectMore = expectMore;
		this.responseCode = responseCode;
		this.data = data;
		this.state = rstate;
		this.extra = extra;
	}

	/**
	 * Leaves extra at 0 and tag null.
	 */
	public ResponseEvent(Object request,Object data, boolean fromCache, boolean expectMore,
			int responseCode,Object rstate)
	{
		this.request = request;
		this.fromCache = fromCache;
		this.expectMore = expectMore;
		this.responseCode = responseCode;
		this.data = data;
		this.state = rstate;
	}
	
	public ResponseEvent(Object request,Object object, int responseCode,Object rstate) {
		this(request,object,false,false,responseCode,rstate);
	}
	
	@Override
	public String toString() {
		// Leaves out request, tag and extra.
		return "ResponseEvent [State "+state+" Response Code: " + responseCode+" FromCache: "+fromCache+" ExpectMore: "+expectMore+" Data: "+data+"]";
	}
	public Object getData() {
		return data;
	}

	
	/**
	 * Whether the response came from the cache
	 * 
	 * @return fromCache
	 */
	public boolean isFromCache() {
		return fromCache;
	}
	
	/**
	 * Any response code other than 100 is an error.
	 */
	public boolean isError() {
		return (responseCode != 100);
	}
	
	/**
	 * Response Code
	 * 
	 * @return code
	 */
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Whether this response event is expecting an update event of some form
	 * 
	 * @return expectedMore
	 */
	public boolean isExpectMore() {
		return expectMore;
	}

	
	public Object getState() {
		
		return state;
	}

    /**
     * Gets the extra parameter for this response
     *
     * @return Integer extra
     */
    public int getExtra()
    {
        return this.extra;
    }
    public String getTag() {
    	return tag;
    }
	public Object getRequest() {
		return request;
	}
    
}
