package com.jalnetia.resmd;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Modalities;
import com.jalnetia.resmd.model.ModalityConfig;

/**
 * Edits the modality buttons of the search form: which are shown, their order, or back to the
 * defaults. Saved on pause; the search form reloads them on return.
 */
public class ModalityConfigurationActivity extends ExpiringSessionActivity {
	private Modalities modalities;
	private ModalityListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modality_configuration);
		setTitle(R.string.modality_configuration_title);

		modalities = Modalities.load(this);
		adapter = new ModalityListAdapter();
		((ListView) findViewById(R.id.modality_list)).setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		modalities.save(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.modality_configuration_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_reset_modalities) {
			modalities.reset(this);
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A row per modality: its check box shows or hides its button, the arrow moves it one place
	 * up.
	 */
	private class ModalityListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return modalities.size();
		}

		@Override
		public Object getItem(int position) {
			return modalities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = (convertView != null) ? convertView
					: getLayoutInflater().inflate(R.layout.modality_configuration_row, parent, false);
			final ModalityConfig modality = modalities.get(position);
			CheckBox enabled = (CheckBox) row.findViewById(R.id.modality_enabled);
			enabled.setText(modality.getName());
			enabled.setChecked(modality.isEnabled());
			enabled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modality.setEnabled(((CheckBox) v).isChecked());
				}
			});
			View up = row.findViewById(R.id.modality_move_up);
			up.setEnabled(position > 0);
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modalities.move(position, position - 1);
					notifyDataSetChanged();
				}
			});
			return row;
		}
	}
}
