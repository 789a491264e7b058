/*
 * Checked exception thrown by lookups when no loaded content has the requested id.
 */
package com.garvelor.moneyrace2.library.segment;

public class SegmentedContentNotFoundException extends Exception {
	public SegmentedContentNotFoundException(String contentId) {
		super("SegmentedContent not loaded or does not exists: " + contentId);
	}
}
