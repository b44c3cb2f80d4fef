/*
 * Robolectric tests that start the app's launcher activity the way a device would, then check its
 * WebView setup, back handling, link routing, console output, the options menu and the JavaScript
 * bridge's search, details and cancel calls. launch runs before each test and keeps three things
 * in fields: the activity, the shadow of its WebView and the bridge object registered under
 * "Android". Each bridge test calls the bridge, then uses loaded to drain the serial executor and
 * the main looper. It then compares the list of urls the activity loaded, in order.
 */
package com.elmelia.icd10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.webkit.ConsoleMessage;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The last script of a finished search. Tests count it to tell whether a search ran to the end
	 * or was cancelled.
	 */
	private static final String SEARCH_LOADED = "javascript:search_loaded();";
	private MainActivity activity;
	private ShadowWebView web_view;
	private MainActivity.WebInterface bridge;

	/* Starts the launcher activity that the manifest names, as a device would */
	@Before
	public void launch() throws Exception {
		// The intent is resolved through the package manager, so the test fails if the manifest
		// names no launcher activity in this package.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.elmelia.icd10");
		ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(launcher.packageName, launcher.name);
		// The cast throws ClassCastException if the launcher is some class other than
		// MainActivity.
		activity = (MainActivity) Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();
		web_view = shadowOf(activity.web_view);
		// This is null when no interface is registered under "Android", which start asserts
		// against.
		bridge = (MainActivity.WebInterface) web_view.getJavascriptInterface("Android");
	}

	/* Waits for the tasks started, then runs what they post: the urls loaded, in order */
	private List<String> loaded() throws Exception {
		// The empty task is queued behind all earlier work on the serial executor, which runs
		// tasks one at a time in order. Once it completes, every task queued before it has
		// finished.
		FutureTask<Void> after_tasks = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after_tasks);
		// The timeout makes a stuck task fail the test with a TimeoutException after 30 seconds
		// instead of hanging.
		after_tasks.get(30, TimeUnit.SECONDS);
		// Resets the last loaded url. A script that matches the one loaded before this call, such
		// as SEARCH_LOADED after an earlier search, is then still recorded.
		activity.web_view.loadUrl("about:blank");
		List<String> urls = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = "about:blank";
		// Posted tasks run one at a time, and a url is recorded only when it differs from the last
		// one. Two tasks in a row that load the same url count once.
		while (!looper.isIdle()) {
			looper.runOneTask();
			if (!last.equals(web_view.getLastLoadedUrl()))
				urls.add(last = web_view.getLastLoadedUrl());
		}
		return urls;
	}

	@Test
	public void start() {
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue(activity.web_view.getSettings().getJavaScriptEnabled());
		assertNotNull(bridge);
		assertEquals("file:///android_asset/html/index.html", web_view.getLastLoadedUrl());
	}

	@Test
	public void back() {
		// goBack is used while there is history. Without it, the back press finishes the activity.
		web_view.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web_view.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web_view.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void links() {
		WebViewClient client = web_view.getWebViewClient();
		// External http and https links are handed to an ACTION_VIEW intent, one intent per url.
		for (String url : new String[] {"https://vendor.example/", "http://fontawesome.io/icons/"}) {
			assertTrue(client.shouldOverrideUrlLoading(activity.web_view, url));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		// The push script loads inside the WebView with no-cache headers, and asset pages load in
		// place. The check at the end shows neither starts an activity.
		assertTrue(client.shouldOverrideUrlLoading(activity.web_view, "https://pushserver.example/push.js"));
		assertEquals("https://pushserver.example/push.js", web_view.getLastLoadedUrl());
		assertEquals("no-cache", web_view.getLastAdditionalHttpHeaders().get("Pragma"));
		assertEquals("no-cache", web_view.getLastAdditionalHttpHeaders().get("Cache-Control"));
		assertTrue(client.shouldOverrideUrlLoading(activity.web_view, "file:///android_asset/html/about.html"));
		assertEquals("file:///android_asset/html/about.html", web_view.getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void console() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the output, and the finally block restores it so a
		// failure leaves no later test writing into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			assertTrue(web_view.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "index.html", 7, ConsoleMessage.MessageLevel.LOG)));
		} finally {
			System.setOut(out);
		}
		assertEquals("Line 7: ready", printed.toString().trim());
	}

	/* Prepositions and words of two letters or fewer are left out */
	@Test
	public void search() throws Exception {
		bridge.search("Cholera typhoid");
		List<String> urls = loaded();
		// The first of the ten urls builds A000 and the last reports that the search has loaded.
		assertEquals(10, urls.size());
		assertEquals("javascript:construct({\"id\":\"A000\", \"desc\":\"Cholera due to Vibrio cholerae 01, biovar cholerae\", \"icd9\":\"001.0\"});", urls.get(0));
		assertEquals(SEARCH_LOADED, urls.get(9));
		// "with" is a preposition and "A0" has two letters, so no term is left and only the loaded
		// call comes back.
		bridge.search("with A0");
		assertEquals(Collections.singletonList(SEARCH_LOADED), loaded());
	}

	/* The page parses the details from the string literal that it is given */
	@Test
	public void details() throws Exception {
		for (String code : new String[] {"A001", "A481"}) {
			bridge.query(code, "show_details");
			String script = loaded().get(0), prefix = "javascript:show_details(JSON.parse(";
			assertTrue(script, script.startsWith(prefix));
			// The prefix and the trailing "));" are cut off, which leaves a JSON string literal.
			// JSONTokener decodes it into JSON text, and that text is parsed for the code.
			String literal = (String) new JSONTokener(script.substring(prefix.length(), script.length() - 3)).nextValue();
			// Dots are removed before comparing, so a dotted form of the code still matches.
			assertEquals(code, new JSONObject(literal).getString("code").replace(".", ""));
		}
		// A callback that is not a plain function name loads nothing.
		bridge.query("A001", "alert(1);show_details");
		assertEquals(Collections.emptyList(), loaded());
	}

	@Test
	public void cancel() throws Exception {
		bridge.search("cholera");
		// Cancelling right after starting keeps SEARCH_LOADED from reaching the page.
		bridge.cancel_search();
		assertFalse(loaded().contains(SEARCH_LOADED));
		bridge.search("cholera");
		// The second search supersedes the first: SEARCH_LOADED appears once, and the result just
		// before it contains A014.
		bridge.search("typhoid");
		List<String> urls = loaded();
		assertEquals(1, Collections.frequency(urls, SEARCH_LOADED));
		assertTrue(urls.get(urls.size() - 2).contains("A014"));
	}

	/* Robolectric shows no panel for openOptionsMenu: the menu is inflated here */
	@Test
	public void menu() {
		bridge.openmenu();
		Menu menu = new PopupMenu(activity, activity.web_view).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
		// The menu's only item opens the about page in the WebView.
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals("file:///android_asset/html/about.html", web_view.getLastLoadedUrl());
	}
}
