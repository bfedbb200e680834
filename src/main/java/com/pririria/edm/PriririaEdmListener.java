package com.pririria.edm;

/**
 * Callbacks the EDM client makes for sync results, pending items and dialog events.
 */
public interface PriririaEdmListener {
	public void onEdmSuccess();
	public void onEdmError();
	public void onEdmShow(EdmData edmData);
	public void onEdmCancel();
	public void hasEdm(EdmData edmData);
}
