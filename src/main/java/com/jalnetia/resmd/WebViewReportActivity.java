package com.jalnetia.resmd;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.urllaunch.LaunchURLDecoder;

/**
 * Shows a structured report's page from the server in a web view, with the session's cookies.
 * The title and the (possibly server-relative) URL come from the intent.
 */
public class WebViewReportActivity extends ExpiringSessionActivity {
	/** Key for the report URL string in the Intent extra */
	public static final String REPORT_URL = "WebViewReportUrl";
	/** Key for the report title string in the Intent extra */
	public static final String REPORT_TITLE = "WebViewReportTitle";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_report);

		final String title = getIntent().getStringExtra(REPORT_TITLE);
		if (title != null)
			setTitle(title);

		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		String url = LaunchURLDecoder.validateReportUrlStr(getIntent().getStringExtra(REPORT_URL), connection.getServer());
		HelpActivity.syncCookies(this);

		WebView webView = (WebView) findViewById(R.id.webview_report);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(url, HelpActivity.getLocalHeaders(this));
	}
}
