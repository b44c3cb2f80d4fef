/*
 * Scans the bundled short.csv row by row for any search word and sends each matching row to the
 * page's construct function as soon as it is found. When the scan ends it calls search_loaded. The
 * reader is opened in onPreExecute and closed by onPostExecute or, after a cancel, by onCancelled.
 */
package com.elmelia.icd10;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import au.com.bytecode.opencsv.CSVReader;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchTask extends AsyncTask<String, String, Integer>{
	private Context context;
	private CSVReader reader;
	private WebView web_view;

	public SearchTask(Context context, WebView web_view) {
		this.context = context;
		this.web_view = web_view;
	}

	@Override
	protected void onPreExecute() {
		try {
			InputStream input_stream = context.getAssets().open("data/short.csv");
			reader = new CSVReader(new InputStreamReader(input_stream));
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	@Override
	protected Integer doInBackground(String... params) {
		String[] prepositions = new String[] {"of", "in", "to", "for", "with", "on", "at", "from", "by", "as", "into", "like"};
		String[] search = params[0].trim().split(" ");
		List<String> list = new ArrayList<String>(Arrays.asList(search));

		// Removal is by exact, case-sensitive match, so "Of" stays in the list.
		list.removeAll(Arrays.asList(prepositions));
		search = list.toArray(new String[0]);

		StringBuilder scan_text = new StringBuilder();
		int num_results = 0;

		//Building a regex scanning string based off input text
		for (int i = 0; i < search.length; i++) {
			// For "fracture of the femur", "of" is removed and the remaining words build the regex
			// quoted fracture|the|femur. If every word is dropped, the regex is empty and the loop
			// reads no rows.
			if (search[i].length() > 2) { //Don't search for short words
				if (scan_text.length() > 0)
					scan_text.append("|");
				scan_text.append(Pattern.quote(search[i]));
			}
		}

		String[] nextLine;
		String scan_regex = scan_text.toString();
		try{
			while ((nextLine = reader.readNext()) != null && !isCancelled() && scan_regex.length() != 0) {
				// A row matches when any of its first three columns contains a search word,
				// ignoring case.
				if (Pattern.compile(scan_regex, Pattern.CASE_INSENSITIVE).matcher(nextLine[0]).find() ||
						Pattern.compile(scan_regex, Pattern.CASE_INSENSITIVE).matcher(nextLine[1]).find() ||
						Pattern.compile(scan_regex, Pattern.CASE_INSENSITIVE).matcher(nextLine[2]).find()) {
					num_results++;
					// The 250th match stops the scan without being published, so at most 249 rows
					// reach the page while 250 is returned.
					if (num_results < 250) {
						publishProgress(nextLine[0], nextLine[1], nextLine[2]); //Output to web view with JS
					}
					else
						break;
				}
			}
		} catch (PatternSyntaxException | IOException e) {
			e.printStackTrace();
		}
		return num_results;
	}

	@Override
	protected void onProgressUpdate(String... values) { //Calls JS after each result is found async
		String code = values[0];
		String desc = values[1];
		String icd9 = values[2];
		// Builds an object literal with id, desc and icd9 taken from the row's three columns.
		web_view.loadUrl("javascript:construct({\"id\":\"" + code + "\", \"desc\":" + JSONObject.quote(desc) + ", \"icd9\":\"" + icd9 + "\"});");
	}

	@Override
	protected void onPostExecute(Integer num_results) {
		try {
			web_view.loadUrl("javascript:search_loaded();");
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCancelled() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
