/*
 * Caches segmented content parsed from the session's live-ops title data and looks entries up by
 * id. The singleton loads contents only once, when first created. Title data must already be in
 * the session before the first getInstance call, or the cache starts and stays empty.
 */
package com.garvelor.moneyrace2.library.segment;

import com.garvelor.moneyrace2.library.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentedContentRepository {
	private static SegmentedContentRepository instance;

	private List<SegmentedContent> contents;

	private SegmentedContentRepository() {
		initialize();
	}

	public static SegmentedContentRepository getInstance() {
		if(instance == null) {
			instance = new SegmentedContentRepository();
		}

		return instance;
	}

	private void initialize() {
		contents = new ArrayList<>();
		loadContents();
	}

	/**
	 * Appends without clearing, so a second call adds duplicates. A malformed entry is skipped and
	 * the others are kept.
	 */
	public void loadContents() {
		String json = MyApplication.getInstance().getSession().getLiveOpsTitleDataJson();
		if(json.isEmpty()) {
			return; // do nothing
		}

		try {
			JSONObject settings = new JSONObject(json);
			// Any failure at this level, such as a missing "segmentedContents" key, leaves the
			// list as it was.
			JSONArray segmentedContentsArray = new JSONArray(settings.getString("segmentedContents"));

			for(int i = 0; i < segmentedContentsArray.length(); i++) {
				try {
					JSONObject contentJson = segmentedContentsArray.getJSONObject(i);
					// An entry that is not a JSON object throws at getJSONObject and is skipped.
					// An entry that is an object but has bad fields is still added, because parse
					// returns its empty placeholder instead of throwing.
					SegmentedContent content = SegmentedContent.parse(contentJson.toString());
					contents.add(content);
				}
				catch(Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Scans linearly and returns the first match. If duplicates exist from a repeated load, the
	 * earliest-loaded copy is returned.
	 */
	public SegmentedContent find(String contentId) throws SegmentedContentNotFoundException {
		for(SegmentedContent content : contents) {
			if(content.getContentId().equals(contentId)) {
				return content;
			}
		}

		throw new SegmentedContentNotFoundException(contentId);
	}
}
