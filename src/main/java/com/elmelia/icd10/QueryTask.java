/*
 * Loads the JSON asset for one code in the background and passes that code's entry to a named
 * JavaScript function in the WebView.
 */
package com.elmelia.icd10;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask extends AsyncTask<String, Void, String>{
	private static final Pattern FUNCTION_NAME =
			Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
	private Context context;
	private Scanner scanner;
	private WebView web_view;
	private String code, func;

	public QueryTask(Context context, WebView web_view) {
		this.context = context;
		this.web_view = web_view;
	}

	@Override
	protected String doInBackground(String... params) {
		this.code = params[0];
		this.func = params[1];
		// Splits the code into single characters, so code A01 reads html/dist/A/0/1.json. The code
		// needs at least three characters.
		String[] parts = code.split("(?!^)");
		String url = "html/dist/" + parts[0] + "/" + parts[1] + "/" + parts[2] + ".json";
		try {
			scanner = new Scanner(context.getAssets().open(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The \A delimiter makes the whole stream one token, so the full file is returned.
		return scanner.useDelimiter("\\A").next();
	}

	@Override
	protected void onPostExecute(String return_data) { //Return the json data
		scanner.close();
		JSONObject js;

		try {
			js = new JSONObject(return_data);
			JSONObject return_value = js.getJSONObject(code);
			// The callback runs only when func is a dotted identifier such as app.show. The entry
			// is passed as a quoted string and parsed by the page.
			if (func == null || !FUNCTION_NAME.matcher(func).matches())
				return;
			web_view.loadUrl("javascript:" + func + "(JSON.parse(" + JSONObject.quote(return_value.toString()) + "));");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
