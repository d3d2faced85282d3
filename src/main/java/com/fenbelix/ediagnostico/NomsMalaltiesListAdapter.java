package com.fenbelix.ediagnostico;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenbelix.ediagnostico.db.DB_malaltia;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The atlas's disease filter: the rows of GrupMalaltiesListAdapter, with each disease coloured
 * active or inactive by AtlasFragment.malaltiaActiva and the chosen one highlighted, as
 * AtlasFragment's LlocsAdapter does for places.
 */
public class NomsMalaltiesListAdapter extends GrupMalaltiesListAdapter {

    private AtlasFragment atlas;
    // AtlasFragment sets this before notifyDataSetChanged when the choice changes; 0 is none.
    public Integer idMalaltiaActual;

    public NomsMalaltiesListAdapter(AtlasFragment atlas, ArrayList<String> grups, TreeMap<String, List<DB_malaltia>> fills, Integer idMalaltiaActual) {
        super(atlas.getContext(), grups, fills);
        this.atlas = atlas;
        this.idMalaltiaActual = idMalaltiaActual;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        DB_malaltia malaltia = (DB_malaltia) getChild(groupPosition, childPosition);
        TextView tvItemTitle = view.findViewById(R.id.tvItemTitle);

        if (atlas.malaltiaActiva(malaltia.getId_malaltia())) {
            tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.opcioActiva));
        } else {
            tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.opcioInActiva));
        }

        // The chosen disease is highlighted with the configured primary colour and white text,
        // overriding the active/inactive colour.
        if (malaltia.getId_malaltia() == idMalaltiaActual && idMalaltiaActual > 0) {
            view.setBackgroundColor(Color.parseColor(AppController.getInstance().getValor("primaryColor")));
            tvItemTitle.setTextColor(Color.parseColor("#ffffff"));
        } else {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return view;
    }
}
