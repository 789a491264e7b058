/*
 * Decides whether the current player may see a piece of segmented content. It checks the segment
 * count against fixed limits and maps the last digit of the player id into one of 2 to 5 buckets.
 * It then returns whether that bucket is in the content's eligible list.
 */
package com.garvelor.moneyrace2.library.segment;

import com.garvelor.moneyrace2.library.UserStore;

public class SegmentedContentValidator {
	private static final Integer MIN_SEGMENTS = 2;
	private static final Integer MAX_SEGMENTS = 5;

	public static Boolean validate(UserStore profile, SegmentedContent segment) throws InvalidSegmentedContentException {
		// Sizes outside 2 to 5 throw rather than return false, so callers must handle
		// InvalidSegmentedContentException. The placeholder from parse, with size 0, fails here.
		if(segment.getSegmentsSize() < MIN_SEGMENTS) {
			throw new InvalidSegmentedContentException("SegmentedContent with with less than " + MIN_SEGMENTS + " not allowed");
		}
		if(segment.getSegmentsSize() > MAX_SEGMENTS) {
			throw new InvalidSegmentedContentException("SegmentedContent with more than " + MAX_SEGMENTS + " not allowed");
		}
		// The eligible list may hold at most 5 entries. Its values are not range-checked, so an
		// entry such as 7 simply never matches.
		if(segment.getEligibleSegments().size() > MAX_SEGMENTS) {
			throw new InvalidSegmentedContentException("SegmentedContent with more than " + MAX_SEGMENTS + " not allowed");
		}

		// The player's segment is chosen by the last digit of the player id
		Integer index = extractLastDigit(profile);

		// 999 survives only if no branch below runs, and the size checks above rule that out.
		// extractLastDigit always gives 0 to 9, and every digit falls in some bucket.
		Integer lastSegment = 999;
		if(segment.getSegmentsSize() == 2) {
			lastSegment = indexFor2Segments(index);
		}
		else if(segment.getSegmentsSize() == 3) {
			lastSegment = indexFor3Segments(index);
		}
		else if(segment.getSegmentsSize() == 4) {
			lastSegment = indexFor4Segments(index);
		}
		else if(segment.getSegmentsSize() == 5) {
			lastSegment = indexFor5Segments(index);
		}

		return segment.getEligibleSegments().contains(lastSegment);
	}

	/**
	 * Digits 0-2, 3-5 and 6-9 map to buckets 0, 1 and 2, so bucket 2 covers four digits. For
	 * example, an id ending in 7 gives bucket 2.
	 */
	private static Integer indexFor3Segments(Integer index) {
		Integer bucket = 999;

		Integer min = 0, max = 2;
		if(isInRange(min, max, index)) {
			bucket = 0;
		}
		else if(isInRange(3, 5, index)) {
			bucket = 1;
		}
		else if(isInRange(6, 9, index)) {
			bucket = 2;
		}

		return bucket;
	}

	/**
	 * Digits 0-1, 2-3, 4-6 and 7-9 map to buckets 0 to 3. For example, digit 5 gives bucket 2.
	 */
	private static Integer indexFor4Segments(Integer index) {
		Integer bucket = 999;

		Integer min = 0, max = 1;
		if(isInRange(min, max, index)) {
			bucket = 0;
		}
		else if(isInRange(2, 3, index)) {
			bucket = 1;
		}
		else if(isInRange(4, 6, index)) {
			bucket = 2;
		}
		else if(isInRange(7, 9, index)) {
			bucket = 3;
		}

		return bucket;
	}

	/**
	 * Each pair of digits is one bucket: 0-1 is bucket 0 and 8-9 is bucket 4. For example, digit 9
	 * gives bucket 4.
	 */
	private static Integer indexFor5Segments(Integer index) {
		Integer bucket = 999;

		Integer min = 0, max = 1;
		if(isInRange(min, max, index)) {
			bucket = 0;
		}
		else if(isInRange(2, 3, index)) {
			bucket = 1;
		}
		else if(isInRange(4, 5, index)) {
			bucket = 2;
		}
		else if(isInRange(6, 7, index)) {
			bucket = 3;
		}
		else if(isInRange(8, 9, index)) {
			bucket = 4;
		}

		return bucket;
	}

	/**
	 * Digits 0-4 map to bucket 0 and 5-9 to bucket 1.
	 */
	private static Integer indexFor2Segments(Integer index) {
		Integer bucket = 999;

		Integer min = 0, max = 4;
		if(isInRange(min, max, index)) {
			bucket = 0;
		}
		else if(isInRange(5, 9, index)) {
			bucket = 1;
		}

		return bucket;
	}

	/**
	 * Both ends of the range are inclusive.
	 */
	private static Boolean isInRange(Integer min, Integer max, Integer index) {
		return min <= index && index <= max;
	}

	private static Integer extractLastDigit(UserStore profile) {
		String playerId = profile.getPlayerId();
		// Strips every run of non-digits, so the last character left is a digit. For example,
		// "ab12c3x" becomes "123" and gives 3. An id with no digits yields 0, which is bucket 0
		// for every size.
		playerId = playerId.replaceAll("\\D+","");

		Integer index = 0;
		if(playerId.length() > 0) {
			String lastDigit = playerId.substring(playerId.length() - 1);
			index = Integer.valueOf(lastDigit);
		}

		return index;
	}
}
