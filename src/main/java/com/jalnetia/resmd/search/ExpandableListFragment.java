/*
 * Keeps the adapter in a field that outlives the view. onCreateView builds a fresh list and
 * attaches the adapter, setListAdapter attaches at once when a list exists, and onDestroyView
 * drops the list so the fragment does not hold it once its view is gone.
 */
package com.jalnetia.resmd.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment showing an ExpandableListView (id android.R.id.list). The list itself tells the
 * adapter when a group expands or collapses; an adapter set before the view exists is applied
 * when it is created.
 */
public class ExpandableListFragment extends Fragment {
	private ExpandableListView list;
	private ExpandableListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ExpandableListView(getActivity());
		list.setId(android.R.id.list);
		if (adapter != null) {
			list.setAdapter(adapter);
		}
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (list != null) {
			list.setAdapter(adapter);
		}
	}

	/**
	 * Null before onCreateView and after onDestroyView.
	 */
	public ExpandableListView getExpandableListView() {
		return list;
	}
}
