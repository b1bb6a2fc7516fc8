package com.jalnetia.resmd;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.urllaunch.LaunchURLDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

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
		syncCookies(connection);

		WebView webView = (WebView) findViewById(R.id.webview_report);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Language", getResources().getConfiguration().locale.toString().toLowerCase().replace("_", "-"));
		webView.loadUrl(url, headers);
	}

	private void syncCookies(ServerConnection connection) {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		List<Cookie> cookies = connection.getCookieStore().getCookies();
		for (Cookie c : cookies) {
			cookieManager.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
		}
		CookieSyncManager.getInstance().sync();
	}
}
