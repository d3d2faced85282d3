package com.fenbelix.ediagnostico;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.fenbelix.ediagnostico.db.DB_malaltia;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Diseases in an expandable list: one group per key of grups, titled with the group name of its
 * first disease, and one child per disease of that key, showing its title.
 */
public class GrupMalaltiesListAdapter extends BaseExpandableListAdapter {

    protected Context context;
    private ArrayList<String> grups;
    private TreeMap<String, List<DB_malaltia>> fills;

    public GrupMalaltiesListAdapter(Context context, ArrayList<String> grups, TreeMap<String, List<DB_malaltia>> fills) {
        this.context = context;
        this.grups = grups;
        this.fills = fills;
    }

    @Override
    public int getGroupCount() {
        return grups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return fills.get(grups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fills.get(grups.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fills.get(grups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((DB_malaltia) getChild(groupPosition, childPosition)).getId_malaltia();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_grup_edat, parent, false);
        }
        // The lists hide the default arrow; this indicator shows the open state instead.
        ImageView iv = convertView.findViewById(R.id.ivGroupIndicator);
        iv.setSelected(isExpanded);
        TextView tv = convertView.findViewById(R.id.tvSectionTitle);
        tv.setText(fills.get(grups.get(groupPosition)).get(0).getGrup());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_lloc_item, parent, false);
        }
        DB_malaltia malaltia = (DB_malaltia) getChild(groupPosition, childPosition);
        TextView tvItemTitle = convertView.findViewById(R.id.tvItemTitle);
        // Titles may hold HTML, as elsewhere in the app.
        tvItemTitle.setText(HtmlCompat.fromHtml(malaltia.getTitol(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
