/*
 * Carries one call's settings between a request subclass and RequestTask. The subclass fills in
 * the action, JSON params, URL and sometimes a session, and RequestTask reads them to build a GET
 * or a POST.
 */
package com.zalveno.ztteacher.net;

public class Request<T> {
	private String session;
	private String url;
	private T params;
	private String requestAction;
	private String extra;
	/**
	 * Defaults to POST, so subclasses that never call setRequestType are sent as form posts.
	 */
	private int requestType = POST;
	public static int GET = 1;
	public static int POST = 2;

	/**
	 * Form field names that RequestTask uses for the action and the params in a POST body.
	 */
	public static String ACTION_KEY = "act";
	public static String DATA_KEY = "data";
	
	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestAction()
	{
		return requestAction;
	}

	public void setRequestAction(String requestAction)
	{
		this.requestAction = requestAction;
	}

	public T getParams()
	{
		return params;
	}

	public void setParams(T param)
	{
		this.params = param;
	}

	// The same setters under the names some request classes call.
	public void setAction(String action) { setRequestAction(action); }

	/**
	 * Stores the body's toString() as params, or null when the body is null.
	 */
	@SuppressWarnings("unchecked")
	public void setBody(Object body) { setParams((T) (body == null ? null : body.toString())); }

	@Override
	public String toString()
	{
		return "Request [session=" + session + ", url=" + url + ", parms="
				+ params + ", requestAction=" + requestAction + "]";
	}

	/**
	 * Returns null whatever setBody stored; the body is read through getParams instead.
	 */
	public String getBody()
	{
		return null;
	}
}
