/*
 * Stores a binary reply's bytes on the owning task. On failure it decodes any error body with the
 * platform default charset and stores the owner's error text.
 */
package com.pririria.http;

class BinaryTaskHandler extends BinaryHttpResponseHandler {
	 final AbstractHttpTask owner;

	 BinaryTaskHandler(final AbstractHttpTask owner) {
	     this.owner = owner;
	 }
	 
	 @Override
	 public void onFailure(final Throwable error, final byte[] responseData){
		 owner.responseText = owner.buildErrorText(error, responseData == null ? null : new String(responseData));
	 }
	 
	 @Override
	 public void onSuccess(final byte[] responseData) {
		 owner.responseBytes = responseData;
	 }
}
