/*
 * Copies a text reply into the owning task's responseText. On failure it stores the result of the
 * owner's buildErrorText there instead.
 */
package com.pririria.http;

class TextTaskHandler extends AsyncHttpResponseHandler {
	 final AbstractHttpTask owner;

	 TextTaskHandler(final AbstractHttpTask owner) {
	     this.owner = owner;
	 }
	 
	 @Override
	 public void onSuccess(final String responseText){
		owner.responseText = responseText; 
	 }
	 
	 @Override
	 public void onFailure(final Throwable error, final String responseText){
		owner.responseText = owner.buildErrorText(error, responseText);
	 }
}
