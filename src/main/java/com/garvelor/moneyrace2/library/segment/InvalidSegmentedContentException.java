/*
 * Checked exception for segmented content that breaks the validation limits.
 */
package com.garvelor.moneyrace2.library.segment;

public class InvalidSegmentedContentException extends Exception {

	public InvalidSegmentedContentException(String message) {
		super(message);
	}
};
