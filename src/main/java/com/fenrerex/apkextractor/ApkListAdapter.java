/*
 * Turns a list of launcher ResolveInfo entries into list rows showing each entry's icon and label,
 * and narrows the rows by a case-insensitive label search. The constructor puts the same list in
 * allApps and apps. getCount, getItem and getView read apps, while the filter searches allApps and
 * publishResults replaces apps with the matches. Each query therefore starts from the full list,
 * and an empty query, which every label contains, brings all rows back.
 */
package com.fenrerex.apkextractor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of installed apps, each with its icon and label, filtered by label.
 */
public class ApkListAdapter extends BaseAdapter implements Filterable {

    /**
     * Supplies the inflater and the PackageManager that load each icon and label.
     */
    private final Context context;
    // allApps is what the filter searches, apps what the list shows.
    private final List<ResolveInfo> allApps;
    /**
     * Replaced by a new list on each filter result; the adapter never adds to or removes from
     * either list.
     */
    private List<ResolveInfo> apps;

    public ApkListAdapter(List<ResolveInfo> apps, Context context) {
        this.context = context;
        this.allApps = apps;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so the same app gets a different id once filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the ListView is reused, so only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.apk_list_item, parent, false);
        }
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(resolveInfo.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.label)).setText(resolveInfo.loadLabel(packageManager));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lower-casing both the query and each label makes the match case-insensitive:
                // "GAM" matches "gamma".
                String query = constraint.toString().toLowerCase();
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> matches = new ArrayList<ResolveInfo>();
                // Searching allApps rather than apps lets a later query bring back rows that an
                // earlier one dropped.
                for (ResolveInfo resolveInfo : allApps) {
                    if (resolveInfo.loadLabel(packageManager).toString().toLowerCase().contains(query)) {
                        matches.add(resolveInfo);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering; notifyDataSetChanged makes the
                // list redraw from the new rows.
                apps = (List<ResolveInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
