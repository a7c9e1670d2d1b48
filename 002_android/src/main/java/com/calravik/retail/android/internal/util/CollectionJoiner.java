/*
 * Renders a collection as its entries' toString values, comma-separated with no spaces and in
 * brackets. For example, a list of 1 and 2 gives [1,2], and an empty collection gives [].
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;

public class CollectionJoiner {
	
	public static String join(Collection<? extends Object> collection) {
		StringBuilder sb = new StringBuilder();

		sb.append('[');
		
		boolean isFirst = true;
	    for(Object entry: collection) {
	        if(isFirst) {
	            isFirst = false;
	        } else {
	        	sb.append(",");
	        }
	        
	        // A null entry throws NullPointerException here.
	        sb.append(entry.toString());
	    }
		
		sb.append(']');
		return sb.toString();
	}
}
