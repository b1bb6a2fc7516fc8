/*
 * Shows the study search form: text fields, a modality button row, a preset or custom date range,
 * and a repository summary. connect() must run after the layout is inflated, because it looks up
 * every widget, builds the modality buttons and wires the listeners the other methods use.
 * onCreateView and resetToDefaultSearchCriteria call it while isConnected is false. The search
 * button and the keyboard search action both pass a flag map to the callback, and
 * calculateSearchParameters reads the form at call time. startDate and endDate are shared by the
 * preset listener, both date-picker listeners and the preset/custom toggle.
 */
package com.jalnetia.resmd.search;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ModalityConfigurationActivity;
import com.jalnetia.resmd.ModalityConfigurationHelper;
import com.jalnetia.resmd.RepositoryListConfigurationActivity;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.SearchParameters;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.DateSpan;
import com.jalnetia.resmd.model.Modalities;
import com.jalnetia.resmd.model.ModalityConfig;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.SearchCriteriaDefaults;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.util.CalendarUtils;
import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.ShakeGesture;
import com.jalnetia.view.gestures.ShakeGestureListener;
import com.jalnetia.widget.SegmentedRadioButton;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the editor listener so each searchable text field can start a search from the
 * keyboard's search action.
 */
public class SearchInputFragment extends DialogFragment implements TextView.OnEditorActionListener {
	/**
	 * onCreateView compares this against the STATE_SAVED_TIME stamp that onSaveInstanceState
	 * writes.
	 */
	private static final int CUTOFF_TIME_MILLIS = 10 * 60 * 1000;  // If the user hasn't returned in 10 mins, then we stop preserving the input fields.
	/**
	 * Applied to every SegmentedRadioButton in both radio groups, including modality buttons
	 * created at runtime.
	 */
	private static final float TEXT_SCALE_FACTOR = 3;
	public static final String TAG = "SearchInputFragment";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreateView.
	 */
	private static final String STATE_SAVED_TIME = "stateSavedTime";
	private static final String STATE_PATIENT_NAME = "patientName";
	private static final String STATE_PATIENT_ID = "patientId";
	private static final String STATE_STUDY_DESCRIPTION = "studyDescription";
	private static final String STATE_ACCESSION_NUMBER = "accessionNumber";
	private static final String STATE_MODALITY = "modality";
	private static final String STATE_TIME_SPAN = "timeSpan";
	/**
	 * Set in onAttach and used as the context for preferences, dialogs, date formatting and new
	 * widgets, so onCreate and connect need it set first.
	 */
	private Activity activity;

	private EditText patientNameText;
	private EditText patientIdText;
	private EditText studyDescriptionText;
	private EditText accessionNumberText;
	private TextView repositorySummaryTextView;
	private RadioGroup timeRadioGroup;
	private RadioGroup modalityRadioGroup;
	private Button searchButton;
	/**
	 * Root of the inflated layout; every widget lookup in this class goes through it, so it must
	 * be set before connect runs.
	 */
	View searchView;
	private ResmdCallBack<Map<String, Boolean>> searchCallback;
	private ShakeGesture shake;
	private SharedPreferences preferences;
	/**
	 * True while the custom start/end view is shown; decides whether calculateSearchParameters
	 * sends explicit dates or the checked preset's DateSpan.
	 */
	private boolean userDefinedDateRange = false;
	/**
	 * Null until a preset is checked or custom mode is opened; onCreate leaves it null but gives
	 * endDate today's date.
	 */
	private Calendar startDate;
	private Calendar endDate;

	public static SearchInputFragment newInstance() {
		final SearchInputFragment dialogFragment = new SearchInputFragment();
		return dialogFragment;
	}

	public SearchInputFragment() {
	}

	/**
	 * May stay unset; both search triggers skip the call when it is null.
	 */
	public void setSearchCallback(ResmdCallBack<Map<String, Boolean>> searchCallback) {
		this.searchCallback = searchCallback;
	}

	/**
	 * Each preset button carries a DateSpan tag set in connect, so a check change copies that
	 * span's start date and resets the end to today; the toggle listener also calls this directly
	 * to re-apply the checked preset.
	 */
	private RadioGroup.OnCheckedChangeListener dateRangeSetListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			View displayButton = group.findViewById(checkedId);
			DateSpan dateSpan = (DateSpan) displayButton.getTag();
			startDate = dateSpan.getStartDate();
			endDate = CalendarUtils.today();
		}
	};
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {

		/**
		 * @param view The view associated with this listener.
		 * @param year The year that was set.
		 * @param monthOfYear The month that was set (0-11) for compatibility with {@link Calendar}.
		 * @param dayOfMonth The day of the month that was set.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Mutates the shared Calendar in place rather than replacing it, so anyone holding it
			// from getStartDate sees the change; toggleDateSelectionView fills startDate in before
			// the custom view is shown.
			startDate.set(year, monthOfYear, dayOfMonth);
			setTextView(R.id.startDate, startDate);

			// When the first date is changed, if the end occurs earlier then we set
			// the end date the same as the start.
			if (endDate.before(startDate)) {
				endDate.set(year, monthOfYear, dayOfMonth);
				setTextView(R.id.endDate, endDate);
			}
		}
	};
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {

		/**
		 * @param view The view associated with this listener.
		 * @param year The year that was set.
		 * @param monthOfYear The month that was set (0-11) for compatibility with {@link Calendar}.
		 * @param dayOfMonth The day of the month that was set.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Like the start listener, this mutates endDate in place and pulls the other bound
			// along when the pair would be out of order.
			endDate.set(year, monthOfYear, dayOfMonth);
			setTextView(R.id.endDate, endDate);

			// When the second date is changed, if the start occurs later then we set
			// the start date the same as the end.
			if (startDate.after(endDate)) {
				startDate.set(year, monthOfYear, dayOfMonth);
				setTextView(R.id.startDate, startDate);
			}
		}
	};
	/**
	 * Child 1 of the range switcher is the custom view, so a click while it shows returns to
	 * presets; any other state enters custom mode. Both switchers advance together, which keeps
	 * header and body in step.
	 */
	private final View.OnClickListener toggleDateSelectionView = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ViewSwitcher dateRangeViewSwitcher = (ViewSwitcher) searchView.findViewById(R.id.date_range_view);
			final ViewSwitcher dateRangeHeaderViewSwitcher = (ViewSwitcher) searchView.findViewById(R.id.dateRangeHeader);
			if (dateRangeViewSwitcher.getDisplayedChild() == 1) {
				userDefinedDateRange = false;

				// If the user switches back to preset mode, then we update the date range.
				dateRangeSetListener.onCheckedChanged(timeRadioGroup, timeRadioGroup.getCheckedRadioButtonId());
			} else {
				userDefinedDateRange = true;

				// User wants to define their own date range.  Make sure we have a start date.
				if (startDate == null) {
					startDate = CalendarUtils.today();
				}

				// endDate always has a value from onCreate, so only startDate needs a default
				// here.
				setTextView(R.id.startDate, startDate);
				setTextView(R.id.endDate, endDate);
			}

			dateRangeViewSwitcher.showNext();
			dateRangeHeaderViewSwitcher.showNext();
		}
	};
	/**
	 * The activity owns the date picker dialogs under these ids; getStartDateSetListener and
	 * getEndDateSetListener expose the listeners for them.
	 */
	private final View.OnClickListener selectStartDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.showDialog(ResMDConstants.DIALOG_ID_START_DATE_PICKER);
		}
	};

	private final View.OnClickListener selectEndDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.showDialog(ResMDConstants.DIALOG_ID_END_DATE_PICKER);
		}
	};

	/**
	 * Formats with the device's long date format for its current locale.
	 */
	private void setTextView(int id, Calendar date) {
		final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(activity);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setText(dateFormat.format(date.getTime()));
	}

	public DatePickerDialog.OnDateSetListener getStartDateSetListener() {
		return startDateSetListener;
	}

	public DatePickerDialog.OnDateSetListener getEndDateSetListener() {
		return endDateSetListener;
	}

	/**
	 * Returns the live Calendar, not a copy, so changing it changes the form's date.
	 */
	public Calendar getStartDate() {
		return startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.search_fields_panel, container, false);

		searchView = v;
		// connect must come before the restore, because the restore writes into widgets that
		// connect looks up.
		if (!isConnected) {
			connect();
		}

		// Only in dialog mode is there a dialog window to configure.
		if (getShowsDialog()) {
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// If we have any saved instance state, and the time matches criteria, we restore values.
		if (savedInstanceState != null) {
			Bundle state = savedInstanceState;
			// getLong returns 0 when the key is absent, so a bundle without a stamp fails the
			// cutoff test and nothing is restored.
			long savedTime = state.getLong(STATE_SAVED_TIME);
			if (System.currentTimeMillis() - savedTime < CUTOFF_TIME_MILLIS) {
				patientNameText.setText(state.getString(STATE_PATIENT_NAME));
				patientIdText.setText(state.getString(STATE_PATIENT_ID));
				studyDescriptionText.setText(state.getString(STATE_STUDY_DESCRIPTION));
				accessionNumberText.setText(state.getString(STATE_ACCESSION_NUMBER));
				// Restored modality ids refer to buttons that loadModalityGroupDefaults rebuilt
				// during connect, with ids numbered from 1.
				modalityRadioGroup.check(state.getInt(STATE_MODALITY));
				timeRadioGroup.check(state.getInt(STATE_TIME_SPAN));
			}
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		this.startDate = null;
		this.endDate = CalendarUtils.today();
		// Needs activity, which onAttach sets before onCreate in the fragment lifecycle.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// If shake is turned on, begin listening for shake.
		if (preferences.getBoolean("preference_shake_to_reset", false)) {
			shake.connect();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Disconnects even when the preference kept it from connecting in onStart.
		shake.disconnect();
		super.onStop();
	}

	/**
	 * Every child must be a SegmentedRadioButton for the cast to succeed.
	 */
	private void setRadioGroupTextScaleFactor(RadioGroup radioGroup, float textScaleFactor) {
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			SegmentedRadioButton radioButton = (SegmentedRadioButton) radioGroup.getChildAt(i);
			radioButton.setTextScaleFactor(textScaleFactor);
		}

	}

	/**
	 * Clears the text fields, then applies the connected server's default modality and date span.
	 * If there is no server or no defaults, the modality and time selections stay as they were.
	 */
	public void resetToDefaultSearchCriteria() {
		if (!isConnected) {
			connect();
		}

		patientNameText.setText("");
		patientIdText.setText("");
		accessionNumberText.setText("");
		studyDescriptionText.setText("");

		Server connectedServer = ResMDApplication.getCurrentServerConnection().getServer();
		if (connectedServer != null) {
			SearchCriteriaDefaults searchCriteriaDefaults = connectedServer.getSearchCriteriaDefaults();
			if (searchCriteriaDefaults != null) {
				String modality = searchCriteriaDefaults.getModalitiesInStudy();
				selectModality(modality);
				// Matches the default DateSpan against the tags set in connect; findViewWithTag
				// compares tags with equals.
				timeRadioGroup.check(timeRadioGroup.findViewWithTag(searchCriteriaDefaults.getMobileDefaultDateSpan()).getId());
			}
		}
	}

	/**
	 * Makes connect run once per inflated view; onDismiss clears it.
	 */
	boolean isConnected = false;

	/**
	 * Looks up each widget and hides fields whose feature is off. It builds the modality buttons,
	 * tags the preset buttons, and wires the click listeners and fade animations. It then shows
	 * the current dates and repository summary and creates the shake detector.
	 */
	public void connect() {
		AppConfiguration config = AppConfiguration.getInstance(activity.getApplicationContext());
		patientNameText = (EditText) searchView.findViewById(R.id.edit_text_patient_name);
		patientNameText.setOnEditorActionListener(this);
		patientIdText = (EditText) searchView.findViewById(R.id.edit_text_patient_id);
		patientIdText.setOnEditorActionListener(this);

		studyDescriptionText = (EditText) searchView.findViewById(R.id.edit_text_study_description);
		// Hidden fields keep their references, so later reads still work;
		// calculateSearchParameters skips them by testing the same feature.
		if (config.hasFeature(AppConfiguration.Feature.STUDY_DESCRIPTION_SEARCHABLE)) {
			studyDescriptionText.setOnEditorActionListener(this);
		} else {
			searchView.findViewById(R.id.edit_text_study_description).setVisibility(View.GONE);
		}
		accessionNumberText = (EditText) searchView.findViewById(R.id.edit_text_accession_number);
		if (config.hasFeature(AppConfiguration.Feature.ACCESSION_NUMBER_SEARCHABLE)) {
			accessionNumberText.setOnEditorActionListener(this);
		} else {
			searchView.findViewById(R.id.edit_text_accession_number).setVisibility(View.GONE);
		}
		modalityRadioGroup = (RadioGroup) searchView.findViewById(R.id.modality_radio_group);
		setRadioGroupTextScaleFactor(modalityRadioGroup, TEXT_SCALE_FACTOR);

		// Load custom widgets for the modalities.
		loadModalityGroupDefaults();

		timeRadioGroup = (RadioGroup) searchView.findViewById(R.id.time_radio_group);
		// dateRangeSetListener, calculateSearchParameters and resetToDefaultSearchCriteria all
		// read these tags back.
		timeRadioGroup.findViewById(R.id.time_any).setTag(DateSpan.ANY_DATE);
		timeRadioGroup.findViewById(R.id.time_1d).setTag(DateSpan.PAST_DAY);
		timeRadioGroup.findViewById(R.id.time_3d).setTag(DateSpan.PAST_THREE_DAYS);
		timeRadioGroup.findViewById(R.id.time_1w).setTag(DateSpan.PAST_WEEK);
		timeRadioGroup.findViewById(R.id.time_1m).setTag(DateSpan.PAST_MONTH);
		timeRadioGroup.findViewById(R.id.time_6m).setTag(DateSpan.PAST_SIX_MONTHS);
		timeRadioGroup.setOnCheckedChangeListener(dateRangeSetListener);
		setRadioGroupTextScaleFactor(timeRadioGroup, TEXT_SCALE_FACTOR);

		if (config.hasFeature(AppConfiguration.Feature.SEARCH_DATE_RANGE)) {
			// Setup date range controls.
			searchView.findViewById(R.id.date_search_config_button).setOnClickListener(toggleDateSelectionView);
			searchView.findViewById(R.id.startDate).setOnClickListener(selectStartDateClickListener);
			searchView.findViewById(R.id.endDate).setOnClickListener(selectEndDateClickListener);
		} else {
			searchView.findViewById(R.id.date_search_config_button).setVisibility(View.GONE);
		}

		final ViewSwitcher dateRangeViewSwitcher = (ViewSwitcher) searchView.findViewById(R.id.date_range_view);
		final ViewSwitcher dateRangeHeaderViewSwitcher = (ViewSwitcher) searchView.findViewById(R.id.dateRangeHeader);
		// The switcher is sized to its visible child only, not to the larger of the two.
		dateRangeViewSwitcher.setMeasureAllChildren(false);
		// The same pair of 500 ms fades is given to both switchers, so header and body cross-fade
		// together.
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(500);
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(500);

		dateRangeViewSwitcher.setInAnimation(in);
		dateRangeViewSwitcher.setOutAnimation(out);
		dateRangeHeaderViewSwitcher.setInAnimation(in);
		dateRangeHeaderViewSwitcher.setOutAnimation(out);

		// startDate may still be null here, so only endDate is written unconditionally.
		if (startDate != null) {
			setTextView(R.id.startDate, startDate);
		}
		setTextView(R.id.endDate, endDate);

		// Setup repository list controls.
		Server connectedServer = ResMDApplication.getCurrentServerConnection().getServer();
		View repositoryListView = searchView.findViewById(R.id.repository_list_layout);
		repositorySummaryTextView = (TextView) repositoryListView.findViewById(R.id.repository_summary);
		updateRepositorySummary();
		// The repository row is shown only when the feature is on and the server supports multiple
		// repositories; getRepositoryList applies the same test.
		if (config.hasFeature(AppConfiguration.Feature.SEARCH_REPOSITORY_SELECTION)  &&  VersionCompatibility.doesServerSupportMultiPacs(connectedServer)) {
			final Button button = (Button) searchView.findViewById(R.id.repository_list_config_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, RepositoryListConfigurationActivity.class);
					// onActivityResult matches request code 3 to refresh the summary.
					startActivityForResult(intent, 3);
				}
			});
		} else {
			repositoryListView.setVisibility(View.GONE);
		}

		searchButton = (Button) searchView.findViewById(R.id.search_dialog_button);

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hide soft keyboard
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// The field's window token identifies the window whose keyboard is hidden.
				if (SearchInputFragment.this.patientNameText != null) {
					imm.hideSoftInputFromWindow(SearchInputFragment.this.patientNameText.getWindowToken(), 0);
				}
				// The map carries only flags, not form values; the criteria come from
				// calculateSearchParameters.
				Map<String, Boolean> params = new HashMap<String, Boolean>();
				params.put("isRecentStudiesQuery", false);
				params.put("checkUnbounded", true);
				if (searchCallback != null) {
					searchCallback.execute(params);
				}
			}
		});

		// Modality Config button
		Button button = (Button) searchView.findViewById(R.id.modality_config_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ModalityConfigurationActivity.class);
				// onActivityResult matches request code 1 to rebuild the modality buttons.
				startActivityForResult(intent, 1);

			}
		});

		// Created here, but onStart connects it only when the shake-to-reset preference is on.
		shake = new ShakeGesture(activity, new ShakeGestureListener() {
			@Override
			public void shakeGesture() {
				// When we detect shake, reset the search criteria.
				resetToDefaultSearchCriteria();
			}
		});

		isConnected = true;
	}

	private String toLocalizedString(RepositoryList repositoryList) {
		int includedRepositoryCount = repositoryList.countEnabled();
		int totalRepositoryCount = repositoryList.list().size();
		// With 5 repositories, 0 enabled gives the empty text, 5 enabled gives the all text, and 2
		// enabled fills the partial format with 2 and 5.
		return (includedRepositoryCount == 0)
				? getString(R.string.repository_list_empty)
				: (includedRepositoryCount == totalRepositoryCount)
					? getString(R.string.repository_list_all)
					: String.format(getString(R.string.repository_list_partial), includedRepositoryCount, totalRepositoryCount);
	}

	/**
	 * Shows the summary of the repository list stored for the current server; connect calls it,
	 * and so does the return from the repository configuration screen.
	 */
	public void updateRepositorySummary() {
		Server server = ResMDApplication.getCurrentServerConnection().getServer();
		ServerPreferences serverPreferences = ServerPreferencesFactory.get(activity.getApplication(), server);
		RepositoryList repositoryList = serverPreferences.getRepositoryList();
		repositorySummaryTextView.setText(toLocalizedString(repositoryList));
	}

	/**
	 * Clears the check, then checks the first button whose ModalityConfig name equals the given
	 * string. The untagged ANY button is checked when nothing matches, including when the string
	 * is null.
	 */
	private void selectModality(String modality) {
		// Decide if we should highlight the modality or not.
		boolean found = false;
		modalityRadioGroup.clearCheck();
		for (int i = 0; i < modalityRadioGroup.getChildCount(); i++) {
			SegmentedRadioButton radioButton = (SegmentedRadioButton) modalityRadioGroup.getChildAt(i);
			if (radioButton.getTag() != null && ((ModalityConfig) radioButton.getTag()).getName().equals(modality)) {
				modalityRadioGroup.check(radioButton.getId());
				found = true;
				break;
			}
		}

		if (!found) {
			modalityRadioGroup.check(R.id.modality_any);
		}
	}

	/**
	 * Returns "ALL" for the ANY button, or when no modality button is found. With nothing checked
	 * the id is -1, getChildAt returns null and "ALL" results. The checked id doubles as a child
	 * index because loadModalityGroupDefaults gives the button at child index n the id n.
	 */
	private String getSelectedModality() {
		String modality = "ALL";
		int modalityButtonId = modalityRadioGroup.getCheckedRadioButtonId();
		if (modalityButtonId != R.id.modality_any) {
			View button = modalityRadioGroup.getChildAt(modalityButtonId);
			if (button != null && button.getTag() != null && button.getTag() instanceof ModalityConfig) {
				modality = ((ModalityConfig) button.getTag()).getName();
			}
		};
		return modality;
	}

	/**
	 * Saves the current modality by name, rebuilds the buttons, then re-checks by name, so the
	 * choice survives the new ids; a modality that is now disabled falls back to ANY.
	 */
	public void updateModalities() {
		// Get the last modality preference from the search criteria panel...
		String modality = getSelectedModality();
		loadModalityGroupDefaults();
		selectModality(modality);
	}

	private void loadModalityGroupDefaults() {
		// Load the stored modality configuration from the phone and add widgets for it.
		Modalities config = ModalityConfigurationHelper.loadModalityConfiguration(activity);
		// Keeps child 0, the ANY button, and removes the rest; when only ANY exists the count is 0
		// and nothing is removed.
		modalityRadioGroup.removeViews(1, modalityRadioGroup.getChildCount() - 1);

		// Calculate width of buttons.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		int numberOfModalities = 0;
		for (ModalityConfig modality : config.getList()) {
			if (modality.isEnabled()) {
				numberOfModalities += 1;
			}
		}

		// +1 is to take into account the ANY button.
		int buttonNumber = numberOfModalities + 1;
		Log.d(TAG, "ModalityRadioGroupWidth=" + modalityRadioGroup.getWidth());
		// Splits 275 dp evenly: for example, 4 enabled modalities give 5 buttons of 275 / 5 = 55
		// dp each, converted to pixels.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275.0f / buttonNumber, getResources().getDisplayMetrics());

		// Size the ANY button like the modality buttons.
		modalityRadioGroup.getChildAt(0).getLayoutParams().width = width;
		modalityRadioGroup.getChildAt(0).getLayoutParams().height = height;

		// Ids start at 1 and rise in child order, which matches the child-index lookup in
		// getSelectedModality.
		int id = 1;
		for (ModalityConfig modality : config.getList()) {
			if (modality.isEnabled()) {
				SegmentedRadioButton radioButton = new SegmentedRadioButton(activity.getApplication());
				radioButton.setText(modality.getName().toString());
				radioButton.setTag(modality);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
				radioButton.setLayoutParams(params);
				radioButton.setId(id++);
				radioButton.setTextScaleFactor(TEXT_SCALE_FACTOR);
				modalityRadioGroup.addView(radioButton);
			}
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
		// If it is an action they care about.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// The search action was requested, so run the search.
			Map<String, Boolean> params = new HashMap<String, Boolean>();
			params.put("isRecentStudiesQuery", false);
			params.put("checkUnbounded", true);
			if (searchCallback != null) {
				searchCallback.execute(params);
			}

			return true;
		}
		return false;
	}

	/**
	 * Reads the form at call time: trimmed text from the enabled fields, the modality name, and
	 * either explicit dates or the checked preset's DateSpan. connect must have run first.
	 */
	public SearchParameters calculateSearchParameters() {
		AppConfiguration config = AppConfiguration.getInstance(activity.getApplication());
		SearchParameters searchParameters = new SearchParameters();
		searchParameters.setPatientName(patientNameText.getText().toString().trim());
		searchParameters.setPatientId(patientIdText.getText().toString().trim());
		if (config.hasFeature(AppConfiguration.Feature.STUDY_DESCRIPTION_SEARCHABLE)) {
			searchParameters.setStudyDescription(studyDescriptionText.getText().toString().trim());
		}
		if (config.hasFeature(AppConfiguration.Feature.ACCESSION_NUMBER_SEARCHABLE)) {
			searchParameters.setAccessionNumber(accessionNumberText.getText().toString().trim());
		}
		searchParameters.setModality(getSelectedModality());
		searchParameters.setUserDefinedDateRange(userDefinedDateRange);
		if (userDefinedDateRange) {
			searchParameters.setStartDate(startDate);
			searchParameters.setEndDate(endDate);
		} else {
			int timeRadioButtonId = timeRadioGroup.getCheckedRadioButtonId();
			View button = timeRadioGroup.findViewById(timeRadioButtonId);
			searchParameters.setDateSpan((DateSpan) button.getTag());
		}
		// Gets null here when repository selection is unavailable.
		searchParameters.setRepositoryList(getRepositoryList(config));
		return searchParameters;
	}

	/**
	 * Returns null unless repository selection is enabled and the current server supports multiple
	 * repositories, so callers must accept null.
	 */
	public RepositoryList getRepositoryList(AppConfiguration config) {
		RepositoryList repositoryList = null;
		if (config.hasFeature(AppConfiguration.Feature.SEARCH_REPOSITORY_SELECTION)
				&& VersionCompatibility.doesServerSupportMultiPacs(ResMDApplication.getCurrentServerConnection().getServer())) {
			Server server = ResMDApplication.getCurrentServerConnection().getServer();
			ServerPreferences serverPreferences = ServerPreferencesFactory.get(activity.getApplication(), server);
			repositoryList = serverPreferences.getRepositoryList();
		}
		return repositoryList;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.d(TAG, "OnSaveInstanceState.");
		state.putLong(STATE_SAVED_TIME, System.currentTimeMillis());
		state.putString(STATE_PATIENT_NAME, patientNameText.getText().toString());
		state.putString(STATE_PATIENT_ID, patientIdText.getText().toString());
		state.putString(STATE_STUDY_DESCRIPTION, studyDescriptionText.getText().toString());
		state.putString(STATE_ACCESSION_NUMBER, accessionNumberText.getText().toString());
		state.putInt(STATE_MODALITY, modalityRadioGroup.getCheckedRadioButtonId());
		state.putInt(STATE_TIME_SPAN, timeRadioGroup.getCheckedRadioButtonId());
		super.onSaveInstanceState(state);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the modality or repository list configuration activity; reload in case it has changed.
		if (requestCode == 1) {
			updateModalities();
		} else if (requestCode == 3) {
			updateRepositorySummary();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Activity toActivity) {
		Log.d(TAG, "onAttach: " + toActivity);
		this.activity = toActivity;
		super.onAttach(toActivity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isConnected = false;
		super.onDismiss(dialog);
	}

	/**
	 * Does nothing until connect has found the button.
	 */
	public void setSearchButtonEnabled(boolean enabled) {
		if (searchButton != null) {
			searchButton.setEnabled(enabled);
		}
	}
}
