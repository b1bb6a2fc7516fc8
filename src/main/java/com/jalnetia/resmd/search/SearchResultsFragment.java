/*
 * Subclasses ExpandableListFragment without adding or overriding any members.
 */
package com.jalnetia.resmd.search;

public class SearchResultsFragment extends ExpandableListFragment {
}
