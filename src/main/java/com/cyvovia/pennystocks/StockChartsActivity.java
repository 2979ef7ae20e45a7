/*
 * Pages through charts for a comma-separated list of symbols from the intent, one symbol at a
 * time, with optional news and a save-to-list action. onCreate splits the symbols and picks the
 * start index from the current_symbol extra. Each navigation changes index and currentSymbol
 * together, then calls updateView. updateView reloads the chart, sets prev/next visibility and,
 * when the show_news preference is on, starts a NewsFetchTask. Chart and news URLs come from
 * shared preferences, with built-in defaults, followed by the symbol. The StockDao is closed in
 * onPause and reopened in onResume.
 */
package com.cyvovia.pennystocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.stocks.StockDao;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import news.NewsItem;
import news.NewsAdapter;
import news.RssFeedParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockChartsActivity extends Activity {

	private ImageView chartImage;
	private String symbols;
	private String currentSymbol;
	/**
	 * Position of currentSymbol in symbolList; the buttons keep it within 0..count-1.
	 */
	private int index;
	private int count;
	private List symbolList;
	SharedPreferences prefs;

	private Button nextButton;
	private Button prevButton;
	private Button saveButton;
	
	private boolean showNews;
	private ListView newsListView;
	/**
	 * Read by the news row click handler, so it must always be the list the adapter shows.
	 */
	private List newsItems;
	private NewsAdapter newsAdapter;
	
	private StockDao stockListStore;
	
	private void loadNews(){
		NewsFetchTask fetchTask = new NewsFetchTask();
		fetchTask.execute();

	}
	
	/**
	 * Shows a progress dialog, fetches the feed on a worker thread, then swaps the list and
	 * adapter on the UI thread.
	 */
	private class NewsFetchTask extends AsyncTask  <String, Void, String> {

		String result="";
		private ProgressDialog progressDialog;
		// Handed to newsItems on the UI thread, so a row click indexes the list that is shown.
		private List fetchedItems = new ArrayList();
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(StockChartsActivity.this);
			progressDialog.setMessage("Loading News...");
			progressDialog.show();
		}

		/**
		 * Fills fetchedItems from the background thread. A failure leaves it empty, so no earlier
		 * symbol's news stays shown.
		 */
		protected String fetchNews(String... args) {
			// With currentSymbol "ABC", this is the stored or default feed URL followed by
			// "?symbol=ABC". currentSymbol is read when the task runs.
			String newsRssFeed = prefs.getString("stockmarket.pennystocks.news_url", "https://articlefeeds.nasdaq.com/nasdaq/symbols") + "?symbol=" + currentSymbol;
			try
			{
				RssFeedParser rssFeedParser = new RssFeedParser();
				
				fetchedItems = rssFeedParser.parse(newsRssFeed);
				
			}
			catch (Exception e)
			{
				
			}
			return result;
		}

		protected void onNewsLoaded(String args)
		{
			newsItems = fetchedItems;
			newsAdapter = new NewsAdapter(StockChartsActivity.this, newsItems);
			newsListView.setAdapter(newsAdapter);

			try {
				// dismiss throws IllegalArgumentException if the dialog's window is no longer
				// attached, such as after the activity has gone; that case is ignored.
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchNews(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onNewsLoaded(result);
		}

	}
	
	private void loadChart()
	{
		// Clears the previous chart at once, so the old symbol's image is not shown while the new
		// one downloads.
		chartImage.setImageResource(android.R.color.transparent);
		
		if (index <= count - 1)
		{
			// For example, if loading starts at index 2 and the user taps next to 3 first, the
			// late bitmap for 2 fails the check and is dropped.
			final int chartIndex = index;
			// Downloads on a background thread, and shows the chart only if the user is still on it.
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... chartUrl) {
					try {
						URL url = new URL(chartUrl[0]);
						URLConnection connection = url.openConnection();
						try (InputStream in = connection.getInputStream()) {
							// decodeStream yields null for data it cannot decode, and
							// onPostExecute skips a null.
							return BitmapFactory.decodeStream(in);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap chart) {
					if (chart != null && chartIndex == index)
						chartImage.setImageBitmap(chart);
				}
			}.execute(prefs.getString("stockmarket.pennystocks.chart_url", "https://finviz.com/chart.ashx") + "?t=" + symbolList.get(index));
		}
	}
	
	public void updateView()
	{
		loadChart();
		// With a single symbol, count is 1 and index 0, so both prev and next are hidden.
		if (index == 0)
			prevButton.setVisibility(View.GONE);
		else
			prevButton.setVisibility(View.VISIBLE);
		if (index == count - 1)
			nextButton.setVisibility(View.GONE);
		else
			nextButton.setVisibility(View.VISIBLE);
		
		
        if (showNews)
        {
        	loadNews();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stockcharts);

		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		stockListStore = new StockDao(this);
		stockListStore.open();
		
		symbols = getIntent().getStringExtra("stockmarket.pennystocks.symbols");
		currentSymbol = getIntent().getStringExtra("stockmarket.pennystocks.current_symbol");
		if (currentSymbol == null)
			currentSymbol = "";
		// split drops trailing empty strings, so "ABC,DEF," gives [ABC, DEF] and count 2.
		String [] arraySplit = symbols.split(",");
		symbolList = Arrays.asList(arraySplit);
		count = symbolList.size() ;
		
		if (currentSymbol == "")
			index = 0;
		else
			index = symbolList.indexOf(currentSymbol);
		// Normalizes currentSymbol to the list entry; an absent extra makes it the first symbol.
		currentSymbol = (String) symbolList.get(index);
		// Must be set before updateView below, because loadChart and fetchNews read the URLs from
		// it.
		prefs =getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		showNews = prefs.getBoolean("stockmarket.pennystocks.show_news", false);
		chartImage = findViewById(R.id.image);

		newsListView = findViewById(R.id.rssfeed_listview);
		newsListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				Intent intent = new Intent(view.getContext(), WebViewActivity.class);
				// position indexes newsItems directly, which matches the rows because onNewsLoaded
				// sets the list and the adapter together.
				intent.putExtra("stockmarket.stockscreener.web_url", ((NewsItem) newsItems.get(position)).getLink());
				startActivity(intent);
			}
		});

		newsListView.setFocusable(false);
		
		saveButton = findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty symbol is never saved.
				if (currentSymbol != null && !currentSymbol.isEmpty()) {
					stockListStore.insertStock(currentSymbol);
					Toast.makeText(StockChartsActivity.this,
							currentSymbol + " is saved to my stock list",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		nextButton = findViewById(R.id.btnNextCharts);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != count - 1)
				{
					index++;
					currentSymbol = (String) symbolList.get(index);
					updateView();
				}
			}
		});
		
		prevButton = findViewById(R.id.btnPrevCharts);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 0)
				{
					index--;
					currentSymbol = (String) symbolList.get(index);
					updateView();
				}
			}
		});
		
		// Runs last because it needs the buttons, prefs and list view assigned above.
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The DAO is closed while paused and reopened in onResume, so saving only uses it while
		// the activity is in front.
		stockListStore.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		stockListStore.open();
	}

}
