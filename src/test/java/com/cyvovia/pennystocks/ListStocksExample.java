/*
 * Starts ResultActivity on the stub server, with thresholds from the system properties price and
 * volume (defaults 1 and 0). It then prints every listed row's fields in a fixed order, followed
 * by the row count.
 */
package com.cyvovia.pennystocks;

import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs ResultActivity under Robolectric against the stub server and prints the
 * rows it lists. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ListStocksExample {

    @Test
    public void listStocks() throws Exception {
        ListAdapter rows = ResultActivityTest.startOnStub(Integer.getInteger("price", 1), Integer.getInteger("volume", 0))
                .getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The cast relies on the adapter's items being maps keyed by these field names. A key
            // that is absent from a row prints as "null".
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            for (String key : new String[] {"symbol", "date", "open", "low", "high", "close", "volume", "percent"})
                System.out.print(row.get(key) + " ");
            System.out.println();
        }
        System.out.println(rows.getCount() + " stocks listed");
    }
}
