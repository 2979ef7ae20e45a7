/*
 * Robolectric tests of StockChartsActivity, which takes the chart and news base URLs from the
 * app's shared preferences and the symbol list and current symbol from intent extras. A step
 * before each test points both URLs at the stub server. Each test builds the activity and runs the
 * main looper until the background download has landed. The tests check the shown chart against
 * the stub's PNG, the prev/next buttons, saving a symbol to stocks.db, and the news list with its
 * link into WebViewActivity.
 */
package com.cyvovia.pennystocks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import news.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockChartsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file name must be the same preference file the activity reads. Otherwise the stub URLs
     * set here go unseen.
     */
    private final android.content.SharedPreferences preferences =
            context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    @Before
    public void pointAtStubServer() throws Exception {
        // commit writes synchronously, so the URLs are stored before any activity in the test
        // starts.
        preferences.edit().putString("stockmarket.pennystocks.chart_url", StubServerSupport.baseUrl() + "/chart.ashx")
                .putString("stockmarket.pennystocks.news_url", StubServerSupport.baseUrl() + "/news").commit();
    }

    /**
     * When current is null the extra is left out entirely, so the activity's own choice of first
     * symbol is what gets tested.
     */
    private ActivityController<StockChartsActivity> start(String symbols, String current) {
        Intent intent = new Intent(context, StockChartsActivity.class).putExtra("stockmarket.pennystocks.symbols", symbols);
        if (current != null)
            intent.putExtra("stockmarket.pennystocks.current_symbol", current);
        return Robolectric.buildActivity(StockChartsActivity.class, intent).setup();
    }

    /**
     * The image is compared pixel by pixel with a fresh decode of the same stub URL. This holds
     * because the stub draws the same PNG for a symbol every time.
     */
    private static void assertShowsChartOf(StockChartsActivity activity, String symbol) throws Exception {
        ImageView image = activity.findViewById(R.id.image);
        StubServerSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        try (InputStream served = new URL(StubServerSupport.baseUrl() + "/chart.ashx?t=" + symbol).openStream()) {
            assertTrue(symbol, ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(served)));
        }
    }

    /**
     * isShown also requires every ancestor to be visible. The result is "prev next", "prev",
     * "next" or "".
     */
    private static String pagingButtons(StockChartsActivity activity) {
        return ((activity.findViewById(R.id.btnPrevCharts).isShown() ? "prev " : "")
                + (activity.findViewById(R.id.btnNextCharts).isShown() ? "next" : "")).trim();
    }

    @Test
    public void showsTheChartOfTheCurrentOrFirstSymbolAndNoneForAnUnknownOne() throws Exception {
        StockChartsActivity unknown = start("ZZZZ", null).get();
        // Checking ZZZZ only after two other charts have loaded gives its request time to finish
        // first. The stub answers an unknown symbol with 404 and an empty body.
        assertShowsChartOf(start("ABCD,IJKL,MNOP", "MNOP").get(), "MNOP"); // downloaded after ZZZZ's chart
        assertShowsChartOf(start("ABCD,IJKL,MNOP", null).get(), "ABCD");
        assertFalse(((ImageView) unknown.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void downloadsTheChartWithoutHoldingUpTheScreen() throws Exception {
        // The socket accepts connections into its backlog but never reads or answers, so a chart
        // request to it hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            preferences.edit().putString("stockmarket.pennystocks.chart_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            // The socket closes after ten seconds. If start waited on the download, it would
            // return only after the close, and the assertion below would fail.
            new Thread(() -> { try { Thread.sleep(10_000); silent.close(); } catch (Exception e) { } }).start();
            start("ABCD", null);
            assertFalse("the screen waited for the chart", silent.isClosed());
        }
    }

    @Test
    public void pagesThroughTheSymbols() throws Exception {
        // Stepping through three symbols from the first shows: ABCD with next only, IJKL with
        // both, MNOP with prev only, then back to IJKL. A single symbol shows neither button.
        StockChartsActivity activity = start("ABCD,IJKL,MNOP", null).get();
        assertEquals("next", pagingButtons(activity));
        activity.findViewById(R.id.btnNextCharts).performClick();
        assertShowsChartOf(activity, "IJKL");
        assertEquals("prev next", pagingButtons(activity));
        activity.findViewById(R.id.btnNextCharts).performClick();
        assertShowsChartOf(activity, "MNOP");
        assertEquals("prev", pagingButtons(activity));
        activity.findViewById(R.id.btnPrevCharts).performClick();
        assertShowsChartOf(activity, "IJKL");
        assertEquals("", pagingButtons(start("ABCD", null).get()));
    }

    @Test
    public void savesTheCurrentSymbolAfterPauseAndResume() {
        // The pause and resume run before the click, so saving is checked on an activity that has
        // gone through onPause and onResume.
        start("ABCD,IJKL", "IJKL").pause().resume().get().findViewById(R.id.btnSave).performClick();
        assertEquals("IJKL is saved to my stock list", ShadowToast.getTextOfLatestToast());
        // Opens the same stocks.db file StockDao creates, read-write (flags 0), to check the row
        // directly.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("stocks.db").getPath(), null, 0);
                Cursor cursor = db.rawQuery("SELECT symbol FROM stocks", null)) {
            assertTrue(cursor.moveToFirst());
            // "IJKL 1" asserts both that the first row's symbol is IJKL and that there is exactly
            // one row.
            assertEquals("IJKL 1", cursor.getString(0) + " " + cursor.getCount());
        }
    }

    @Test
    public void listsTheNewsOfEachSymbolWhenEnabledAndOpensALinkInTheWebView() throws Exception {
        // Without the show_news preference, no news loading dialog may appear.
        start("ABCD,IJKL", null);
        assertNull("no news loading", ShadowDialog.getLatestDialog());

        preferences.edit().putBoolean("stockmarket.pennystocks.show_news", true).commit();
        StockChartsActivity activity = start("ABCD,IJKL", null).get();
        ListView list = activity.findViewById(R.id.rssfeed_listview);
        StubServerSupport.waitUntil(() -> list.getAdapter() != null);
        // The stub's news data gives ABCD two items, and the second one is asserted.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ABCD signs a supply deal", ((NewsItem) list.getAdapter().getItem(1)).getTitle());
        activity.findViewById(R.id.btnNextCharts).performClick();
        // Clicking next switches to IJKL and reloads its news, so the test waits for its single
        // item.
        StubServerSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("IJKL names a new chief executive", ((NewsItem) list.getAdapter().getItem(0)).getTitle());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get().findViewById(R.id.webview);
        // The item's link must reach WebViewActivity through the intent and be what its WebView
        // loads.
        assertEquals("http://news.example/ijkl/new-ceo", shadowOf(page).getLastLoadedUrl());
    }
}
