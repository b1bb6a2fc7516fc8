package com.jalnetia.resmd;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnetia.resmd.base.R;

/**
 * {@link Activity} view of a text-based report. The report title and text are
 * loaded using the {@link Intent} of the activity.
 *
 */
public class TextReportActivity extends ExpiringSessionActivity
{
	/** Key for the report content string in the {@link Intent} extra */
	public static final String REPORT_CONTENT = "TextReportContent";
	/** Key for the report title string in the {@link Intent} extra */
	public static final String REPORT_TITLE = "TextReportTitle";
	
	/**
	 * A missing title or content extra leaves the default from the activity or the layout in
	 * place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.text_report);
		
		final String title = getIntent().getStringExtra(REPORT_TITLE);
		if (title != null)
			setTitle(title);
		
		final String content = getIntent().getStringExtra(REPORT_CONTENT);
		if (content != null)
		{
			TextView reportContent = (TextView) findViewById(R.id.text_report_content);
			reportContent.setText(content);
		}
	}
}
