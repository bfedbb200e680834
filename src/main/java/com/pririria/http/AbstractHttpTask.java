/*
 * Base for HTTP tasks whose text and binary handlers write the reply into responseText or
 * responseBytes. Subclasses turn failures into text through buildErrorText.
 */
package com.pririria.http;

public abstract class AbstractHttpTask extends HttpTask {

	protected String responseText;
	protected byte[] responseBytes;
	
	protected AsyncHttpResponseHandler textHandler = new TextTaskHandler(this);
	protected BinaryHttpResponseHandler binaryHandler = new BinaryTaskHandler(this);
    public abstract String buildErrorText(Throwable error, String response);
    
}
