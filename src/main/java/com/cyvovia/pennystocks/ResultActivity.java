/*
 * Shows a list of stocks fetched as JSON, filtered by the minimum price and volume passed in the
 * launching intent. onCreate builds the request URL from intent extras, starts StockFetchTask and
 * wires the charts button. The task parses each stock into a map in stockList on a worker thread
 * and builds a comma-separated symbols string. Back on the UI thread it binds the list through a
 * SimpleAdapter that colors the percent column. Tapping a row or the charts button opens
 * StockChartsActivity with those symbols. A null response sets a time-out flag that raises an
 * error dialog offering a website instead.
 */
package com.cyvovia.pennystocks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.stocks.JsonHttpClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends ListActivity {

	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with the URL built for
	 * that launch.
	 */
	private static String stockUrl;
	private int minPrice = 1;
	private int minVolume = 0;
	
	JsonHttpClient jsonFetcher = new JsonHttpClient();

	// stocks JSONArray
	JSONArray stocksArray = null;

	// ListView
	ListView listView;
	/**
	 * Filled by the fetch task and handed to the adapter; each map holds one stock keyed by
	 * symbol, date, exchange, open, high, low, close, volume and percent.
	 */
	ArrayList<HashMap<String, String>> stockList;
	/**
	 * Grows one "SYMBOL," per parsed stock, e.g. "ABC,DEF,", so it normally ends in a comma.
	 */
	String symbols;
	private ProgressDialog progressDialog;
	AdView adView;
	Button chartsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);

		symbols = "";
		minPrice = getIntent().getIntExtra("stockmarket.pennystocks.stock", 1);
		minVolume = getIntent().getIntExtra("stockmarket.pennystocks.volume", 0);
		stockUrl = getIntent().getStringExtra("stockmarket.pennystocks.stock_url");
		// For example, minPrice 2 and minVolume 5000 give the extra URL followed by
		// "&price=2&volume=5000".
		stockUrl = stockUrl + "&price=" + String.valueOf(minPrice) + "&volume=" + String.valueOf(minVolume);

		stockList = new ArrayList<>();

		// The task's onPostExecute is posted to the main thread, so it runs only after onCreate
		// returns and listView, adView and chartsButton are already assigned.
		StockFetchTask fetchTask = new StockFetchTask();
		fetchTask.execute();
		
		// Get ListView object from xml
		listView = getListView();

		//start advert
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		chartsButton = findViewById(R.id.btnSeeCharts);
		chartsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResultActivity.this, StockChartsActivity.class);
				// Drops the trailing comma before hand-off, e.g. "ABC,DEF," becomes "ABC,DEF";
				// later clicks find no comma and leave it as is.
				if (symbols != ""){
					if (symbols.charAt(symbols.length()-1) == ',')
						symbols = symbols.substring(0,symbols.length()-1);
				}
				intent.putExtra("stockmarket.pennystocks.symbols", symbols);
				startActivity(intent);
			}
		});
		// Stays hidden until showResults finds at least one stock.
		chartsButton.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override 
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// The row item is a HashMap, so toString gives text such as "{date=..., symbol=ABC,
		// open=1.2}".
		String item = listView.getItemAtPosition(position).toString();
		if (item.indexOf("symbol=") != -1){
			// 7 is the length of "symbol=", so startIndex points at the first character of the
			// symbol; the cut at the next comma yields "ABC" in the example above.
			int startIndex = item.indexOf("symbol=") + 7;
			String symbol = item.substring(startIndex);
			symbol = symbol.substring(0,symbol.indexOf(","));
			Intent intent = new Intent(ResultActivity.this, StockChartsActivity.class);
			// Passes the full list, possibly still comma-terminated; String.split in
			// StockChartsActivity drops the trailing empty entry.
			intent.putExtra("stockmarket.pennystocks.symbols", symbols);
			intent.putExtra("stockmarket.pennystocks.current_symbol", symbol);
			startActivity(intent);
		}
	}

	/**
	 * Background Async Task to Load all stock by making HTTP Request
	 * */
	class StockFetchTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Set on the worker thread in fetchStocks and read in showResults, which AsyncTask runs
		 * after doInBackground completes.
		 */
		private boolean timedOut = false;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		/**
		 * Runs on the worker thread and always returns null. Its results are side effects on
		 * stockList, symbols and timedOut.
		 */
		protected String fetchStocks(String... args) {
			// Building Parameters
			ArrayList params = new ArrayList<>();

			// Getting JSON from URL
			JSONObject json;
			// A null result is taken as a connection failure, which sets timedOut.
			json = jsonFetcher.fetchJson(stockUrl, "GET", params);

			try {

				if (json == null) {
					timedOut = true;
					return null;
				}
				// Checking for SUCCESS TAG
				int success = json.getInt("success");

				// Any other success value leaves stockList empty, so the list stays blank and the
				// charts button stays hidden, with no dialog.
				if (success == 1) {
					// stocks found
					// Getting Array of stocks
					stocksArray = json.getJSONArray("stocks");

					// looping through All stocks
					for (int i = 0; i < stocksArray.length(); i++) {
						// A stock missing any of these keys throws JSONException, which ends the
						// loop. Stocks added before it stay in the list.
						JSONObject c = stocksArray.getJSONObject(i);

						// Storing each json item in variable
						String symbol = c.getString("symbol");
						String date = c.getString("date");
						String exchange = c.getString("exchange");
						String open = c.getString("open");
						String high = c.getString("high");
						String low = c.getString("low");
						String close = c.getString("close");
						String volume = c.getString("volume");
						String percent = c.getString("percent");

						// creating new HashMap
						HashMap<String, String> map = new HashMap<>();
						// adding each child node to HashMap key => value
						map.put("symbol", symbol);
						map.put("date", date);
						map.put("exchange", exchange);
						map.put("open", open);
						map.put("high", high);
						map.put("low", low);
						map.put("close", close);
						map.put("volume", volume);
						// The "%" suffix is shown in the row and stripped again in getView before
						// parsing.
						map.put("percent",percent+"%");

						// adding HashList to ArrayList
						stockList.add(map);
						symbols = symbols + symbol + ",";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void showResults(String args)
		{
			if (progressDialog != null) {
				progressDialog.dismiss();      	 
				progressDialog = null;
			}

			// showResults is called from onPostExecute, which is already on the UI thread, so the
			// block runs at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Error Connection time out Alert
					if (timedOut)
						new AlertDialog.Builder(ResultActivity.this)
								.setTitle("Time Out Error!")
								.setMessage(Html.fromHtml("There seems to be a connection problem, please try again later or try to use it on WIFI! <br />" +
										"=> You can also use our <b>Penny Stocks Website</b> to search."))
								.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setPositiveButton("Go to Website", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://screener.example/penny-stocks"));
											startActivity(goToMarket);
										} catch (Exception e) {
											Toast.makeText(getApplicationContext(), "An error has occurred, sorry for the inconveniences.", Toast.LENGTH_LONG).show();
										}
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel closes the results screen entirely. The neutral
										// button only dismisses the dialog.
										finish();
									}
								})
								.show();

					// Updating parsed JSON data into ListView
					ListAdapter adapter = new SimpleAdapter(ResultActivity.this, stockList,
							R.layout.list_items,
							new String[] { "symbol", "date", "open", "low", "high", "close", "volume","percent" },
							new int[] { R.id.symbol, R.id.date, R.id.open, R.id.low, R.id.high, R.id.close, R.id.volume,R.id.percent }) {

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// Get the Item from ListView
							View view = super.getView(position, convertView, parent);

							// Initialize a TextView for ListView each Item
							TextView tv = view.findViewById(R.id.percent); 

							// Set the text color of TextView (ListView Item)
							String percent=tv.getText().toString().replace("%","");
							// The sign picks the color: "-3.2%" parses to -3.2 and turns red, "0%"
							// turns white, and "1.5%" keeps the green default.
							Double per=Double.parseDouble(percent);
							String color="#1ca905";
							if(per<0)
							{
								color="#eb000c";
							}
							else if(per==0)
							{
								color="#ffffff";
							}
							tv.setTextColor(Color.parseColor(color));

							return view; 
						} 
					};
					
					// setting list adapter
					setListAdapter(adapter);
					// After a time-out the adapter is still set, with an empty list, so the button
					// stays hidden.
					chartsButton.setVisibility(stockList.isEmpty() ? View.GONE : View.VISIBLE);
					// The banner is hidden when there are three rows or fewer.
					if (stockList.size() <= 3)
						adView.setVisibility(View.GONE);
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchStocks(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

	}
}
