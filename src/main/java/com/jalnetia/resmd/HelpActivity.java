/*
 * Shows help content in a ViewFlipper, switching the visible child by view id as menu items are
 * chosen. The gesture instructions image is decoded on start and on configuration change, and
 * recycled on stop. The user guide and about page load in a single WebView: a
 * RegulatoryHelpWorkflow callback supplies the URL, the connection's cookies are first copied into
 * the WebView cookie store, and the request carries an Accept-Language header. Menu items are
 * hidden according to app features and the connected server's version. The workflow created in
 * onCreate is shared by the light test pager and the menu handlers, and is cancelled on back.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.lighttest.LightTestPagerAdapter;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.regulatory.RegulatoryHelpWorkflow;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Activity for showing Help to the user. The help section provides gesture
 * instructions, the user guide, intended use information, the about page and,
 * if the server supports it, ambient light tests.
 * 
 */
public class HelpActivity extends ExpiringSessionActivity {
	public static final String EXTRA_IS_IN_COLLABORATION="IsInCollaboration";

	private static final String TAG = "HelpActivity";
	private ViewFlipper viewFlipper;

	private BitmapFactory.Options bitmapOptions;
	private Bitmap infoBitmap;

	private RegulatoryHelpWorkflow workflow;
	
	/**
	 * findViewById searches the whole subtree, so the id must be a direct child of the animator
	 * for indexOfChild to find it.
	 */
	private void setDisplayedChildById(ViewAnimator animator, int id) {
		View v = animator.findViewById(id);
		int i = animator.indexOfChild(v);
		animator.setDisplayedChild(i);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_activity);

		viewFlipper = (ViewFlipper) findViewById(R.id.help_view_flipper);
		// Purgeable decoding with a reused 16 * 1024 = 16384 byte temp buffer; these options serve
		// every decode in onStart and onConfigurationChanged.
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inTempStorage = new byte[16 * 1024];		
		
		workflow = new RegulatoryHelpWorkflow(this);
		
        //Show light tests if server supports it
        final Server connectedServer = ResMDApplication.getCurrentServerConnection().getServer();
		// The pager gets an adapter only when the server supports light tests; onCreateOptionsMenu
		// hides the matching menu item under the same check.
		if (VersionCompatibility.
				doesServerSupportAmbientLightTest(connectedServer)) {
			ViewPager lighttestPager = (ViewPager) findViewById(R.id.help_lighttest_pager);
			LightTestPagerAdapter adapter = new LightTestPagerAdapter(
					this, lighttestPager, workflow);
			lighttestPager.setAdapter(adapter);
			lighttestPager.setCurrentItem(0);
			
			adapter.setCloseHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}});
		}
		
		// Must run after the workflow is built above, because showAboutPage asks it for the about
		// URL.
		AppConfiguration config = AppConfiguration.getInstance(this.getApplicationContext());
		if (config.hasFeature(AppConfiguration.Feature.HELP_SHOWS_ABOUT_BY_DEFAULT)) {
			this.showAboutPage();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help_menu, menu);
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		
		Server connectedServer = ResMDApplication.getCurrentServerConnection().getServer();
		// Intended use is hidden either when the feature is off or when the server supports HTML
		// regulatory content.
		if (!config.hasFeature(AppConfiguration.Feature.INTENDED_USE_INFO) ||
				VersionCompatibility.doesServerSupportHTMLRegulatory(connectedServer)) {
			MenuItem item = menu.findItem(R.id.item_ifu);
			item.setVisible(false);
		}
		if (!config.hasFeature(AppConfiguration.Feature.ABOUT_INFO)) {
			MenuItem item = menu.findItem(R.id.item_about);
			item.setVisible(false);
		}
		if (!VersionCompatibility.doesServerSupportAmbientLightTest(
				connectedServer)) {
			MenuItem item = menu.findItem(R.id.item_lighttest);
			item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * createInstance comes first because CookieSyncManager.getInstance at the end requires an
	 * existing instance. Each cookie is copied only as name=value under its domain, so attributes
	 * such as path and expiry are not passed to the WebView.
	 */
	static void syncCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		ServerConnection scon = ResMDApplication.getCurrentServerConnection();
		List<Cookie> cookies = scon.getCookieStore().getCookies();
		for (Cookie c: cookies) {
			cookieManager.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
		}
		
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Handles a press on any of the help menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.item_instructions) {
			setDisplayedChildById(viewFlipper, R.id.help_instructions_image);
		} else if (itemId == R.id.item_userguide) {
			showHTMLDocs();
		} else if (itemId == R.id.item_ifu) {
			setDisplayedChildById(viewFlipper, R.id.help_ifu_layout);
			
			// The text view is filled only when the workflow calls back with the intended use
			// text.
			workflow.getIFU(new RegulatoryHelpWorkflow.IFUTextListener() {
				@Override
				public void showIfu(String ifu) {
					TextView t = (TextView) findViewById(R.id.textView2);
					t.setText(ifu);
				}
			});
		} else if (itemId == R.id.item_about) {
			showAboutPage();
		} else if (itemId == R.id.item_lighttest) {
			setDisplayedChildById(viewFlipper, R.id.help_lighttest_pager);
        	syncCookies(this);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		ImageView info = (ImageView) findViewById(R.id.help_instructions_image);
		// A fresh bitmap is decoded on each start and recycled in onStop, so the image occupies
		// memory only between those two calls.
		infoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.gesture_info_hdpi, bitmapOptions);
		info.setImageBitmap(infoBitmap);
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageView info = (ImageView) findViewById(R.id.help_instructions_image);
		// The image is detached before recycling so the view never draws a recycled bitmap.
		info.setImageBitmap(null);
		if (infoBitmap != null) {
			infoBitmap.recycle();
			infoBitmap = null;
		}
	}
	
    /**
     * Cancels the help workflow before going back.
     */
    @Override
    public void onBackPressed() {
    	workflow.cancel();
    	super.onBackPressed();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ImageView info = (ImageView) findViewById(R.id.help_instructions_image);
		// The old bitmap is recycled before decoding again, so only one copy is held at a time.
		if (infoBitmap != null) {
			infoBitmap.recycle();
			infoBitmap = null;
		}
		infoBitmap = BitmapFactory.decodeResource(this.getResources(), 
				R.drawable.gesture_info_hdpi, bitmapOptions);
		info.setImageBitmap(infoBitmap);
	}

	@Override
	protected void onPause() {
		// The shrink exit animation is set on every pause, including when another activity merely
		// covers this one.
		overridePendingTransition(0, R.anim.shrink_from_top);
		super.onPause();
	}

	private void showHTMLDocs() {
    	Map<String,String> headers = getLocalHeaders(this);
    	final WebView webView = getWebView();
    	WebSettings settings = webView.getSettings();
		// JavaScript is enabled only here. showAboutPage never turns it off, so it stays on for
		// the shared WebView once the user guide has been shown.
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);

        //Web view will need auth cookies
		syncCookies(this);

		// The page loads when the workflow calls the listener, using the headers captured before
		// the call.
		workflow.displayUserGuide(getUrlListener(headers, webView));
	}

	private void showAboutPage() {
    	Map<String,String> headers = getLocalHeaders(this);
    	final WebView webView = getWebView();
    	WebSettings settings = webView.getSettings();
		settings.setSupportZoom(false);

        //Web view will need auth cookies
		syncCookies(this);

		workflow.getAboutUrl(getUrlListener(headers, webView));
	}

	private RegulatoryHelpWorkflow.UrlListener getUrlListener(final Map<String, String> headers,
			final WebView webView) {
		return new RegulatoryHelpWorkflow.UrlListener() {
			@Override
			public void showUrl(String url) {
		    	webView.loadUrl(url, headers);
			}
		};
	}

	/**
	 * Makes the about layout, which is itself the WebView, the displayed child. A plain
	 * WebViewClient keeps link navigation inside the WebView.
	 */
	private WebView getWebView() {
		setDisplayedChildById(viewFlipper, R.id.help_about_layout);
		final WebView webView = (WebView) findViewById(R.id.help_about_layout);
		webView.setWebViewClient(new WebViewClient());
		return webView;
	}

	static Map<String, String> getLocalHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
    	//Fetch compatible language from configuration
    	Locale currentLocale = context.getResources().getConfiguration().locale;
    	// Locale en_US becomes "en-us", and a locale with only the language fr becomes "fr".
    	String acceptLanguageHeader = currentLocale.toString().
    			toLowerCase().replace("_", "-");
    	headers.put("Accept-Language", acceptLanguageHeader);
		return headers;
	}
}
