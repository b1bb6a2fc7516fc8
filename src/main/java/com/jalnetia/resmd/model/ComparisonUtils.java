/*
 * Orders a null string after a non-null one and returns 0 when both or neither are null, without
 * comparing content.
 */
package com.jalnetia.resmd.model;

// utility methods for comparisons
public class ComparisonUtils {
    
    public static int compareForNull(String i,String j){
		int val = 0;
		if(i == null && j!=null){
			val = 1;
		}
		else if(i != null && j == null){
			val = -1;
		}
		return val;
	}
}
