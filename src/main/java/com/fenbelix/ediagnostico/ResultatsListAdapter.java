/*
 * Feeds an ExpandableListView from a map of group key to a list of Resultat. Group order comes
 * from sorting the keys: getGroup, getChild and getChildrenCount each copy the key set into a
 * TreeSet and index into it, so a position means the same key in all three as long as the map is
 * not changed between calls. setData swaps in a new map and tells the list to redraw. Each child
 * row is either a title-only info row or a result row shaded by its valor, and each group header
 * shows its key minus the first character.
 */
package com.fenbelix.ediagnostico;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ResultatsListAdapter extends BaseExpandableListAdapter {

    /**
     * Keys name the groups and sort into display order; each value holds that group's rows in
     * display order. Every lookup below reads it without a null check.
     */
    private HashMap<String, ArrayList<Resultat>> llistaGrupResultat = null;
    private Context context;

    public ResultatsListAdapter(Context context,HashMap<String, ArrayList<Resultat>> resultats) {

        this.context=context;
        this.llistaGrupResultat=resultats;
    }

    public void setData(HashMap<String, ArrayList<Resultat>> llis){

        llistaGrupResultat=llis;
        // Makes the list call the getters again, which re-sort the new map's keys.
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Rebuilt on every call so the order follows the current map; e.g. keys {"2b","1a"} give
        // ["1a","2b"], so groupPosition 0 is "1a".
        SortedSet<String> keys = new TreeSet<String>(llistaGrupResultat.keySet());
        String grup_edat = (String) keys.toArray()[groupPosition];

        return llistaGrupResultat.get(grup_edat).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Resultat child = (Resultat) getChild(groupPosition, childPosition);

        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vi=null;
        // A new row is inflated on every call and convertView is never reused; isEsInfo picks
        // which of the two layouts is used.
        boolean essection=child.isEsInfo();

        if (essection){
            vi = infalInflater.inflate(R.layout.layout_info, null);
        }
        else {
            vi = infalInflater.inflate(R.layout.layout_resultat, null);
        }
        if (essection) {
            TextView tv = (TextView) vi.findViewById(R.id.tvSectionTitle);
            if (tv!=null) {
                tv.setText(child.getTitol());
            }
        }
        else {
            // Background shades from white to dark blue as the score rises
            double val = child.getValor();
            // valor in 0..1 becomes a whole percentage; e.g. 0.5 gives 50, so
            // r=floor(255-118.2)=136, g=floor(255-77.8)=177, b=floor(255-31.8)=223. 0 gives white
            // (255,255,255) and 0.99 gives (21,101,192).
            double percentage = Math.round(100 * val / 1);
            int r = (int) Math.floor((255 - 234 * percentage / 99));
            int g = (int) Math.floor((255 - 154 * percentage / 99));
            int b = (int) Math.floor((255 - 63 * percentage / 99));
            vi.setBackgroundColor(Color.rgb(r, g, b));

            ImageView im = (ImageView) vi.findViewById(R.id.ivGrup);
            if (im != null) {
                // Looks up a drawable by name, "grup_" plus the row's group id; e.g. id_grup 3
                // looks for grup_3.
                int resID = this.context.getResources().getIdentifier("grup_" + child.getId_grup(), "drawable", this.context.getPackageName());
                Drawable dr = ResourcesCompat.getDrawable(this.context.getResources(), resID, null);
                im.setImageDrawable(dr);

            }

            TextView tvNom = (TextView) vi.findViewById(R.id.tvNomMalaltia);
            if (tvNom != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvNom.setText(Html.fromHtml("<b>" + child.getTitol() + "</b>", Html.FROM_HTML_MODE_COMPACT));
                } else {

                    tvNom.setText(Html.fromHtml("<b>" + child.getTitol() + "</b>"));
                }
                // Text and icon switch from near-black to white at 0.4, where the background has
                // reached (160,192,229).
                if (val < 0.4) {
                    tvNom.setTextColor(Color.rgb(20, 20, 20));
                    if (im != null) im.setColorFilter(Color.argb(255, 20, 20, 20));

                } else {
                    tvNom.setTextColor(Color.WHITE);
                    if (im != null) im.setColorFilter(Color.argb(255, 255, 255, 255));
                }
            } else
                Log.i("p333", "tvNom NULL listPosition=" + groupPosition + " expandedListPosition=" + childPosition);
        }
        return vi;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Uses the same sorted order as getChild, so the count matches the rows getChild can
        // return.
        SortedSet<String> keys = new TreeSet<String>(llistaGrupResultat.keySet());
        String grup_edat = (String) keys.toArray()[groupPosition];

        return llistaGrupResultat.get(grup_edat).size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        SortedSet<String> keys = new TreeSet<String>(llistaGrupResultat.keySet());
        return keys.toArray()[groupPosition];
    }

    @Override
    public int getGroupCount() {
        // Only the size is used, so the unsorted copy gives the same count as the sorted key sets.
        List<String> llistakeys=new ArrayList <String>(llistaGrupResultat.keySet());
        return llistakeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = (String)getGroup(groupPosition);
        // Group headers use a single layout, so a recycled view can be refilled as it is.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_grup_edat, null);
        }

        ImageView iv=convertView.findViewById(R.id.ivGroupIndicator);
        // Passes the expanded flag to the indicator as its selected state.
        iv.setSelected(isExpanded);
        TextView tv = (TextView) convertView.findViewById(R.id.tvSectionTitle);
        // Group keys carry a one-character sort prefix
        tv.setText(title.substring(1));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }
}
