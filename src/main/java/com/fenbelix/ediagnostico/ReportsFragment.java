package com.fenbelix.ediagnostico;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.fenbelix.ediagnostico.db.DB_Report;
import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Reports of users/{uid}/reports, all of them or, with the "id_farm" argument, only that farm's.
 * Tapping a report opens its PDF. NavActivity calls updateReports when ReportActivity returns.
 */
public class ReportsFragment extends Fragment implements FarmsListener {

    private ListView lvReports;
    private String id_farm = "";
    private ArrayList<DB_Report> reports = new ArrayList<>();
    private Map<String, String> nomsGranges = new ArrayMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reports, container, false);
        AppController app = AppController.getInstance();
        new Utils().configuraFragment(this, v, app.getStringIdioma("reports"), app.getStringIdioma("ediagnostico"), false);
        // An empty id lists the reports of every farm.
        if (getArguments() != null) {
            id_farm = getArguments().getString("id_farm", "");
        }
        lvReports = (ListView) v.findViewById(R.id.lvReports);
        lvReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DB_Report report = reports.get(position);
                AppController.getInstance().downloadPdf(getActivity(), report.id_report, report.id_report + ".pdf");
            }
        });
        updateReports();
        return v;
    }

    /**
     * Farm names are loaded first, because each row shows the name of its report's farm.
     */
    public void updateReports() {
        AppController.getInstance().getFarmsArray(this);
    }

    @Override
    public void onAllFarmsLoad(ArrayList<DB_farm> farms) {
        nomsGranges = new ArrayMap<>();
        for (DB_farm f : farms) nomsGranges.put(f.id_farm, f.granja);
        final AppController app = AppController.getInstance();
        app.dbf.collection("users").document(app.mAuth.getUid())
                .collection("reports")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            ArrayList<DB_Report> llista = new ArrayList<>();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                DB_Report report = document.toObject(DB_Report.class);
                                // As with farms, the id is the document id, not a stored field.
                                report.id_report = document.getId();
                                if (id_farm.contentEquals("") || id_farm.contentEquals(report.id_farm)) {
                                    // A farm deleted since has no name here, and its row shows none.
                                    report.farm = nomsGranges.get(report.id_farm);
                                    llista.add(report);
                                }
                            }
                            // Newest first.
                            Collections.sort(llista, new Comparator<DB_Report>() {
                                @Override
                                public int compare(DB_Report r1, DB_Report r2) {
                                    return r2.date.compareTo(r1.date);
                                }
                            });
                            reports = llista;
                            Log.i("ediag", "reports " + reports.size());
                            lvReports.setAdapter(new ReportsAdapter(getContext(), reports));
                        } else {
                            Log.w("ediag", "Error getting documents.", task.getException());
                            onError(task.getException().getMessage());
                        }
                    }
                });
    }

    @Override
    public void onError(String error) {
        // As in FarmsFragment, every error shows the "no_conexio" message.
        Toast.makeText(getActivity(), AppController.getInstance().getStringIdioma("no_conexio"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuAdd) {
            // NavActivity.onActivityResult reloads the list when ReportActivity returns.
            startActivityForResult(new Intent(getContext(), ReportActivity.class), 5);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row per report: date, farm name and diagnosis.
     */
    public class ReportsAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DB_Report> item;
        private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        public ReportsAdapter(Context c, ArrayList<DB_Report> i) {
            context = c;
            item = i;
        }

        public int getCount() {
            return item.size();
        }

        public Object getItem(int i) {
            return item.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_report_item, parent, false);
            }
            DB_Report report = item.get(i);
            ((TextView) view.findViewById(R.id.tvDate)).setText(format.format(report.date));
            ((TextView) view.findViewById(R.id.tvFarm)).setText(report.farm);
            ((TextView) view.findViewById(R.id.tvDiagnose)).setText(report.diagnose);
            return view;
        }
    }
}
