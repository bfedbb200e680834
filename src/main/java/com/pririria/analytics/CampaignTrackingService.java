package com.pririria.analytics;

/**
 * Owner of a CampaignErrorHandler. Nothing in the library gives it behaviour yet.
 */
class CampaignTrackingService {
}
