/*
 * Holds one piece of segmented content: its id, how many player segments the audience is split
 * into, and which segment indices may see it. parse builds one from a JSON object and never
 * throws. On any error it returns an empty placeholder instead.
 */
package com.garvelor.moneyrace2.library.segment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentedContent {
	private String contentId;
	private Integer segmentsSize;
	private List<Integer> eligibleSegments;

	public SegmentedContent(String contentId, Integer segmentsSize, List<Integer> eligibleSegments) {
		this.contentId = contentId;
		this.segmentsSize = segmentsSize;
		this.eligibleSegments = eligibleSegments;
	}

	public static SegmentedContent parse(String json) {
		// The placeholder has an empty id, size 0 and no segments. SegmentedContentValidator
		// rejects it because 0 is below its minimum of 2.
		SegmentedContent instance = new SegmentedContent("", 0, new ArrayList<>());

		try {
			JSONObject contentJson = new JSONObject(json);

			String segmentedContentId = contentJson.getString("segmentedContentId");
			Integer segmentsSize = contentJson.getInt("segmentsSize");
			List<Integer> eligibleSegments = new ArrayList<>();

			JSONArray segmentsArray = contentJson.getJSONArray("eligibleSegments");
			for(int i = 0; i < segmentsArray.length(); i++) {
				eligibleSegments.add(segmentsArray.getInt(i));
			}

			// This is reached only after every field has parsed, so a partly parsed object is
			// never returned.
			instance = new SegmentedContent(segmentedContentId, segmentsSize, eligibleSegments);
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}

		return instance;
	}

	public String getContentId() {
		return contentId;
	}

	public Integer getSegmentsSize() {
		return segmentsSize;
	}

	public List<Integer> getEligibleSegments() {
		return eligibleSegments;
	}
}
