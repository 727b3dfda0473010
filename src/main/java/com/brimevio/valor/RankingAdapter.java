/*
 * Reads a ranking page from a response map's "output" section into fields: column headings, page
 * number, total pages, the rank value, the result rows and the first and last ranks shown. Each
 * field changes only when its key is present, so a partial response keeps earlier values. When
 * given null it falls back to ValorApplication.initData, and it passes the data on to the parent
 * adapter after the fields are set.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Data adapter for a ranking table.
 */
public class RankingAdapter extends Adapter {

    int mPageNum;
    int mTotalPages;
    int mRank;
    String[] mHeadings;

    public RankingAdapter(Context context) {
        super(context);
    }

	/**
	 * Both stay -1 until a non-empty results list arrives.
	 */
	int mFirstVisibleRank = -1;
	int mLastVisibleRank = -1;
    String mLocalityFilter = "global";
    String mEntityFilter = "user";
    String mSortBy = "score";
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean fromStorage) {

		if (data == null) {
			data = ValorApplication.initData;
		}
		HashMap<String, Object> output = (HashMap<String, Object>) data.get("output");

		if (output != null) {

			if (output.containsKey("column_ids")) {
				ArrayList<HashMap<String, Object>> columnIds = new ArrayList<>();
				columnIds = (ArrayList<HashMap<String, Object>>) output.get("column_ids");
				mHeadings = new String[columnIds.size()];
				for (int i = 0; i < columnIds.size(); i++) {
					HashMap<String, Object> map = columnIds.get(i);
					Set<String> keys = map.keySet();
					// Each heading becomes a key of its column map; if a map has several keys, the
					// last one the iteration yields wins.
					for (String key : keys) {
						mHeadings[i] = key;
					}
				}
			}
	
			if (output.containsKey("page_num")) {
				// These values must arrive as Integer objects, or the casts throw
				// ClassCastException.
				mPageNum = (Integer)output.get("page_num");
			}
			
			if (output.containsKey("total_pages")) {
				mTotalPages = (Integer)output.get("total_pages");
			}
			
	        if (output.containsKey("rank")) {
	            mRank = (Integer)output.get("rank");
	        }
	        
	        if (output.containsKey("results")) {
	        	mResults = (ArrayList<HashMap<String, Object>>)output.get("results");

                // The first and last entries set the visible rank range. An empty list
                // leaves no visible range.
                if (mResults.isEmpty()) {
                    mFirstVisibleRank = -1;
                    mLastVisibleRank = -1;
                } else {
                    mFirstVisibleRank = (Integer)mResults.get(0).get("rank");
                    mLastVisibleRank = (Integer)mResults.get(mResults.size() - 1).get("rank");
                }
            }
		}
		// Receives the fallback data, not null, when the argument was null.
		super.updateData(data, fromStorage);
	}
    ArrayList<HashMap<String, Object>> mResults;
}
