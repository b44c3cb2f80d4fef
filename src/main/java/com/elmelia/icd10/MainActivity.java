/*
 * Hosts a full-screen WebView that shows the bundled index.html page and exposes a bridge object
 * named Android to its JavaScript. The page calls the bridge to start or cancel a text search, to
 * fetch the data for one code, and to open the options menu. Each search or fetch runs in a
 * SearchTask or QueryTask, which sends its results back into the same WebView as JavaScript calls.
 * Only one search is kept at a time, in search_task, and each new search cancels and replaces it.
 */
package com.elmelia.icd10;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActionBarActivity {
	/**
	 * Holds the latest search. It is replaced on every search call because an AsyncTask can be
	 * executed only once.
	 */
	private SearchTask search_task;
	public WebView web_view;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar action_bar = getSupportActionBar();

		// With the action bar hidden, the page reaches the options menu through the bridge's
		// openmenu method.
		action_bar.hide();

		web_view = new WebView(this);
		setContentView(web_view);
		// This task is created but never executed, so search_task is non-null when the first
		// search or cancel_search cancels it.
		search_task = new SearchTask(MainActivity.this, web_view);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.addJavascriptInterface(new WebInterface(this), "Android");
		web_view.setWebViewClient(new WebViewClient() {
			// Links containing either listed host string open in an external app through
			// ACTION_VIEW. push.js is fetched with no-cache headers so a fresh copy loads. Every
			// other URL is loaded in this WebView, so every branch returns true.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("vendor.example") || url.contains("fontawesome.io")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				else if (url.contains("pushserver.example/push.js")) {
					Map<String, String> no_cache_headers = new HashMap<String, String>(2);
		            no_cache_headers.put("Pragma", "no-cache");
		            no_cache_headers.put("Cache-Control", "no-cache");
		            view.loadUrl(url, no_cache_headers);
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		web_view.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Sends page console output to standard output, prefixed with its line number.
				System.out.println("Line " + cm.lineNumber() + ": " + cm.message());
				return true;
			}
		});
		web_view.loadUrl("file:///android_asset/html/index.html");
	}

	public void openMenu() {
		if (web_view != null) {
			openOptionsMenu();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present. */
		MenuInflater inflator = getMenuInflater();
		if (inflator != null) {
			inflator.inflate(R.menu.main, menu);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.about:
			this.runOnUiThread(new Runnable() {
				public void run() {
					web_view.loadUrl("file:///android_asset/html/about.html");
				}
			});
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	/* Navigating back */
	public void onBackPressed() {
		// Steps back through the page history first, so back closes the activity only from the
		// first page.
		if (web_view != null && web_view.canGoBack())
			web_view.goBack();
		else
			finish();
	}

	/* Class lets JS interact with Android directly */
	public class WebInterface {
		private Context context;

		WebInterface(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void search(String search_text) { //Tasks run-once
			search_task.cancel(true);
			search_task = new SearchTask(context, web_view);
			search_task.execute(search_text);
		}

		@JavascriptInterface
		public void openmenu() {
			MainActivity.this.openMenu();
		}

		@JavascriptInterface
		public void query(String code, String func) {
			QueryTask q = new QueryTask(context, web_view);
			q.execute(code, func);
		}

		@JavascriptInterface
		public void cancel_search() {
			if (search_task != null)
				search_task.cancel(true);

		}
	}
}
