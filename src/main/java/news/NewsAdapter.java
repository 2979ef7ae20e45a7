/*
 * Binds a list of NewsItem to rows inflated from news_row, writing each item's title and
 * publication date into its two text views.
 */
package news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvovia.pennystocks.R;

import java.util.List;

/** Shows each news item's title and publication date in a row of R.layout.news_row. */
public class NewsAdapter extends ArrayAdapter<NewsItem> {

	public NewsAdapter(Context context, List<NewsItem> items) {
		super(context, R.layout.news_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list hands back a row it no longer shows, and reusing it avoids inflating a new one
		// on each scroll. Inflation passes attachToRoot false because the ListView attaches the
		// row itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.news_row, parent, false);
		NewsItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.date)).setText(item.getPubDate());
		return row;
	}
}
