package com.pririria.analytics;

import com.pririria.http.AbstractHttpTask;

class CampaignErrorHandler extends AbstractHttpTask {

	final CampaignTrackingService service;
	
	CampaignErrorHandler(CampaignTrackingService service) {
		this.service = service;
	}
	/**
	 * Gives no error text for any failure.
	 */
	@Override
	public String buildErrorText(Throwable e, String url) {
		return null;
	}

}
