package com.jalnetia.resmd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.jalnetia.resmd.model.RepositoryList;

/**
 * Rows of the server's repositories, each checked when enabled; tapping a row switches it in the
 * given list itself, which its owner saves.
 */
public class RepositoryListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final RepositoryList repositoryList;

	public RepositoryListAdapter(Context context, RepositoryList repositoryList) {
		this.inflater = LayoutInflater.from(context);
		this.repositoryList = repositoryList;
	}

	@Override
	public int getCount() {
		return repositoryList.list().size();
	}

	@Override
	public Object getItem(int position) {
		return repositoryList.list().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
		final RepositoryList.Repository repository = repositoryList.list().get(position);
		row.setText(repository.getName());
		row.setChecked(repository.isEnabled());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repository.setEnabled(!repository.isEnabled());
				row.setChecked(repository.isEnabled());
			}
		});
		return row;
	}
}
