/*
 * Folds a list of integer pairs into one pair, or null on conflict. mergeResults merges first
 * values with mergeSecondValue and second values with mergeFirstValue, left to right, returning
 * null at the first conflict; mergeSet collects each ResultItem's result from a set first.
 */
package merge;

import results.ResultPair;

import items.ResultItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ResultMerger {
	public static ResultPair mergeResults(List items) {
		// No pairs means nothing to merge; one pair yields a new pair with its values.
		if (items.isEmpty()) {
			return null;
		}
		
		ResultPair firstResult = (ResultPair) items.get(0);
		
		Integer aggBit1 = firstResult.getFirst();
		Integer aggBit2 = firstResult.getSecond();
		
		for (int i = 1; i < items.size(); ++i) {
			ResultPair item = (ResultPair) items.get(i);
			
			aggBit1 = mergeSecondValue(aggBit1, item.getFirst());
			aggBit2 = mergeFirstValue(aggBit2, item.getSecond());
			
			if (aggBit1 == null || aggBit2 == null) {
				return null;
			}
		}
		
		return new ResultPair(aggBit1, aggBit2);
	}
	
	/**
	 * 0 yields to the other value, else both must match: (0,4) gives 4, (3,4) gives null.
	 */
	public static Integer mergeFirstValue(Integer int1, Integer int2) {
		if (int1.equals(Integer.valueOf(0))) {
			return int2;
		} else if (int2.equals(Integer.valueOf(0))) {
			return int1;
		} else if (int1.equals(int2)) {
			return int1;
		} else {
			return null;
		}
	}
	
	/**
	 * Like mergeFirstValue, but 2 also yields to anything except 1: (2,3) gives 3, (2,1) gives
	 * null.
	 */
	public static Integer mergeSecondValue(Integer int1, Integer int2) {
		if (int1.equals(Integer.valueOf(0))) {
			return int2;
		} else if (int2.equals(Integer.valueOf(0))) {
			return int1;
		} else if (int1.equals(Integer.valueOf(2)) && !int2.equals(Integer.valueOf(1))) {
			return int2;
		} else if (int2.equals(Integer.valueOf(2)) && !int1.equals(Integer.valueOf(1))) {
			return int1;
		} else if (int1.equals(int2)) {
			return int1;
		} else {
			return null;
		}
	}
	
	public static ResultPair mergeSet(Set returnedValues) {
		List valueList = new ArrayList();
		
		Iterator iterator = returnedValues.iterator();
		while (iterator.hasNext()) {
			ResultItem rObj = (ResultItem) iterator.next();
			valueList.add(rObj.getResult());
		}
		
		return mergeResults(valueList);
	}
}
