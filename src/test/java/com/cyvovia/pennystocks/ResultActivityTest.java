/*
 * Robolectric tests of ResultActivity. Each run passes the screener URL and the price and volume
 * thresholds as intent extras, then drives the main looper until the list adapter is set. The
 * tests check the listed rows and their percent colour, and the visibility of the ad and the
 * charts button. They also check the error alert and its two buttons, and the intents that open
 * StockChartsActivity from a row or from the button.
 */
package com.cyvovia.pennystocks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /** Starts the activity and waits until its list or its alert shows. */
    static ResultActivity start(String url, int price, int volume) throws Exception {
        // These extra keys must match the ones ResultActivity reads, or it runs without the URL
        // and thresholds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("stockmarket.pennystocks.stock_url", url)
                .putExtra("stockmarket.pennystocks.stock", price)
                .putExtra("stockmarket.pennystocks.volume", volume);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        StubServerSupport.waitUntil(() -> activity.getListAdapter() != null);
        return activity;
    }

    static ResultActivity startOnStub(int price, int volume) throws Exception {
        // The stub server parses price and volume from the query, so the activity has to append
        // both to this URL.
        return start(StubServerSupport.baseUrl() + "/screener?list=penny", price, volume);
    }

    @Test
    public void listsTheStocksThatPassTheFilters() throws Exception {
        // With price 1 and volume 0, the stub keeps every stock whose close is at least 1, and
        // four rows come back.
        ResultActivity activity = startOnStub(1, 0);
        ListView list = activity.getListView();
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.symbol, R.id.date, R.id.open, R.id.low, R.id.high, R.id.close, R.id.volume})
                rows += ((TextView) row.findViewById(id)).getText() + " ";
            TextView percent = row.findViewById(R.id.percent);
            // The colour is printed as ARGB hex. The expected rows show ff1ca905 for a gain,
            // ffffffff for no change and ffeb000c for a loss. Each expected percent equals (close
            // − open) / open, for example ABCD (1.30 − 1.20) / 1.20 = 8.33%.
            rows += percent.getText() + " " + Integer.toHexString(percent.getCurrentTextColor()) + "\n";
        }
        assertEquals("ABCD 2026-12-15 1.20 1.15 1.38 1.30 250000 8.33% ff1ca905\n"
                + "IJKL 2026-12-15 2.40 2.31 2.55 2.40 50000 0.00% ffffffff\n"
                + "MNOP 2026-12-15 3.00 2.95 3.20 3.10 900000 3.33% ff1ca905\n"
                + "QRST 2026-12-15 4.80 4.60 4.90 4.75 15000 -1.04% ffeb000c\n", rows);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSeeCharts).getVisibility());
    }

    @Test
    public void hidesTheAdWithThreeRowsOrFewerAndListsNothingWhenNoStockPasses() throws Exception {
        // A price of 10 filters out every row, so the stub answers {"success":0}. The test expects
        // an empty list with no alert.
        ResultActivity activity = startOnStub(10, 0);
        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSeeCharts).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void alertsWhenTheScreenerIsUnreachableOrAnswersNoJson() throws Exception {
        // Nothing can be reached at port 0, so the screener request fails and the activity shows
        // its "Time Out Error!" alert.
        ResultActivity activity = start("http://127.0.0.1:0/screener?list=penny", 1, 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time Out Error!", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition just idles the main looper once, so the work posted by the
        // click runs before the started intent is read.
        StubServerSupport.waitUntil(() -> true);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://screener.example/penny-stocks", website.getAction() + " " + website.getData());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StubServerSupport.waitUntil(activity::isFinishing);

        // Clearing the recorded dialog makes the next assertion see only the alert from the second
        // start.
        ShadowAlertDialog.reset();
        // Given a t parameter, the stub answers with a PNG chart, so this URL returns a body that
        // is not JSON and must also raise the alert.
        start(StubServerSupport.baseUrl() + "/chart.ashx?t=ABCD", 1, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Reads the next started intent once. A test that needs a second started activity must look
     * past this one.
     */
    private static void assertStartsCharts(ResultActivity activity, String symbols, String current) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StockChartsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(symbols, intent.getStringExtra("stockmarket.pennystocks.symbols"));
        assertEquals(current, intent.getStringExtra("stockmarket.pennystocks.current_symbol"));
    }

    @Test
    public void rowClickOpensChartsAtThatSymbol() throws Exception {
        ResultActivity activity = startOnStub(1, 0);
        // Position 2 of the four listed rows is MNOP. The expected symbols end with a comma here,
        // unlike the button's list below, which also passes no current symbol.
        shadowOf(activity.getListView()).performItemClick(2);
        assertStartsCharts(activity, "ABCD,IJKL,MNOP,QRST,", "MNOP");
    }

    @Test
    public void chartsButtonOpensChartsWithTheListedSymbols() throws Exception {
        ResultActivity activity = startOnStub(1, 0);
        activity.findViewById(R.id.btnSeeCharts).performClick();
        assertStartsCharts(activity, "ABCD,IJKL,MNOP,QRST", null);
    }
}
