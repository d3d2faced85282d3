/*
 * Shows diseases grouped under headings in an expandable list and filters them by a search word,
 * optionally also over their text. AppController's asynchronous getAllMalaltiesGrup callback
 * delivers the full grouped map into fills. buscar_paraula then copies or filters it into
 * fillsBusqueda, rebuilds grups from its keys and installs a fresh adapter. The search word, the
 * text-search flag, which groups are open and the scroll position are kept in the AppController
 * singleton rather than in the Bundle: SaveState writes them and every build of the view reads
 * them back, so returning from a disease page shows the same list. A progress dialog shown while
 * the view is built is closed by the first search or by a load error.
 */
package com.fenbelix.ediagnostico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MalaltiaListFragment extends Fragment {


    /**
     * Group keys in display order, always rebuilt from the current map's key set, so a group
     * position from the list maps to a key here.
     */
    ArrayList<String> grups;
    /**
     * The complete grouped data as delivered by the loader; searches read it but never change it.
     */
    TreeMap<String, List<DB_malaltia>> fills = new TreeMap<>();
    /**
     * What the adapter displays: either a copy of fills or, during a search, only the groups with
     * at least one match, each holding just its matching diseases.
     */
    TreeMap<String, List<DB_malaltia>> fillsBusqueda = new TreeMap<>();
    private SearchView searchView = null;
    private LinearLayout lin_busqueda = null;
    private CheckBox checkText = null;

    /**
     * Open or closed flag per group position, six slots; the list's expand and collapse listeners
     * keep it current, and it decides which groups reopen when no search word is set.
     */
    public boolean[] grupsOberts = new boolean[6];



    private String paraulaBuscar = "";
    private Boolean buscarEnText = false;

    private TextView tvNumResultats = null;

    private ProgressDialog dialog = null;

    private Context context;
    private ImageView ivLogo;

    private Bundle savedInstance = null;

    private MalaltiesListener malaltiesListener;
    ExpandableListView lv;

    /**
     * Scroll position to restore, captured by SaveState: the first visible item and the pixel
     * offset of its top.
     */
    private int lvIndex = 0;
    private int lvTop = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("ediagnostico", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        SaveState();
    }

    /**
     * Writes the list state into the AppController singleton so it outlives this fragment's view;
     * called when state is saved and just before a disease page is opened.
     */
    public void SaveState() {
        Log.i("ediagnostico", "SaveState");
        AppController a =  AppController.getInstance();

        a.setValor("paraulaBuscar", this.paraulaBuscar);
        a.setValor("buscarEnText", this.buscarEnText);

        // Encodes the six flags between dashes; with groups 0 and 3 open this gives
        // "-1-0-0-1-0-0-", the format the loader callback parses back.
        String grupsObertsStr = "-";
        for (int x=0; x < 6; x++) grupsObertsStr+=(grupsOberts[x]?"1":"0") + "-";
        a.setValor("grupsOberts", grupsObertsStr);

        if (lv != null) {
            int ix = lv.getFirstVisiblePosition();
            View v = lv.getChildAt(0);
            // Offset of the first visible row's top edge, zero when the list has no rows.
            int top = (v == null) ? 0 : (v.getTop());
            a.setValor("lvTop", top);
            a.setValor("lvIndex", ix);
        }
    }

    /**
     * Resets both the stored values and the flags in memory; the empty grupsOberts string makes
     * the loader callback skip restoring groups.
     */
    public void clearState(){
        AppController a =  AppController.getInstance();
        a.setValor("paraulaBuscar","");
        a.setValor("buscarEnText",false);
        a.setValor("grupsOberts","");
        a.setValor("lvTop",0);
        a.setValor("lvIndex",0);

        for(int x=0; x<6; x++) grupsOberts[x]=false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read back on recreation; onCreateView reads them again each time the view is built.
        if (savedInstanceState != null) {
            AppController a =  AppController.getInstance();
            this.lvIndex = a.getValorInt("lvIndex");
            this.lvTop = a.getValorInt("lvTop");
            this.paraulaBuscar = a.getValor("paraulaBuscar");
            this.buscarEnText = a.getValorBool("buscarEnText");
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppController a =  AppController.getInstance();
        dialog = ProgressDialog.show(getContext(), a.getStringIdioma("espera"), a.getStringIdioma("cargando"), true);


        View rootView = inflater.inflate(R.layout.activity_malaltia_list, container, false);

        this.savedInstance = savedInstanceState;

        context = getActivity();
        // A restart argument discards the remembered search and scroll once; setting it back to
        // false lets later rebuilds of the view keep their state.
        if (getArguments()!=null) if (getArguments().getBoolean("restart")) {
            clearState();
            getArguments().putBoolean("restart",false);
        }

        Utils u = new Utils();
        u.configuraFragment(this, rootView,a.getStringIdioma("enfermedades"),a.getStringIdioma("ediagnostico"),false);

        lin_busqueda = (LinearLayout) rootView.findViewById(R.id.lin_busqueda);
        tvNumResultats = (TextView) rootView.findViewById(R.id.tvNumResultats);



        lv = (ExpandableListView) rootView.findViewById(R.id.expListView);

        checkText = (CheckBox) lin_busqueda.findViewById(R.id.checkBox1);
        // The checked state and every other state get the same primary colour, so the tint does
        // not change when the box is ticked.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {}  // any other state
        };

        int[] colors = new int[] {
                Color.parseColor(a.getValor("primaryColor")),
                Color.parseColor(a.getValor("primaryColor"))
        };

        checkText.setButtonTintList(new ColorStateList(states, colors));


        // Loaded before init_listview and the data request, so the first search uses the
        // remembered word, flag and scroll.
        this.paraulaBuscar = a.getValor("paraulaBuscar");
        this.buscarEnText = a.getValorBool("buscarEnText");
        this.lvIndex = a.getValorInt("lvIndex");
        this.lvTop = a.getValorInt("lvTop");
        checkText.setChecked(this.buscarEnText);



        init_listview();


         // Of the three callbacks, only the grouped one and onError act here.
         a.getAllMalaltiesGrup( new MalaltiesListener() {

                    @Override
                    public void onAllMalaltiesLoad(Map<Integer, DB_malaltia> listMalalties) {
                    }


                    @Override
                    public void onError() {
                        if (dialog != null) {
                            if (dialog.isShowing()) dialog.dismiss();
                        }

                    }
                    @Override
                    public void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> listMalalties) {

                        fills = listMalalties;
                        Log.i("333", fills.toString());


                        // Keys in the TreeMap's sorted order; these are the group positions the
                        // open flags refer to.
                        grups=new ArrayList<>(fills.keySet());

                        //RESTAURAR GRUPS oberts!!!

                        AppController a =  AppController.getInstance();
                        String grupsObertsStr = a.getValor("grupsOberts");

                        // Parses the SaveState format: for "-1-0-0-1-0-0-" the substring drops the
                        // outer dashes, leaving "1-0-0-1-0-0", and split yields six parts, one per
                        // flag. An empty string skips this step.
                        if (grupsObertsStr.length()>0) {
                            Log.i("ediag", "grupsObertsStr=" + grupsObertsStr);
                            String[] parts = grupsObertsStr.substring(1,grupsObertsStr.length()-1).split("-");
                            for (int x=0; x < 6; x++) {

                                grupsOberts[x] = parts[x].contentEquals("1");
                                Log.i("ediag", "grupsOberts " + x + " = " + grupsOberts[x]);

                            }

                        }


                        //busco per si de cas
                        buscar_paraula(MalaltiaListFragment.this.paraulaBuscar);
                    }
                },null);





        // Ticking or unticking reruns the current search; buscar_paraula reads the box itself to
        // decide whether to search the text as well.
        checkText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        buscar_paraula(paraulaBuscar);

            }

        });

        checkText.setText(a.getStringIdioma("buscar_contingut"));


        SearchView searchView = (SearchView)  rootView.findViewById(R.id.searchView);
       if(searchView!=null) {
           searchView.setQueryHint( a.getStringIdioma("buscar"));
           searchView.setQuery(this.paraulaBuscar, false);
           // With a remembered query the search box opens expanded, showing that query.
           if (!this.paraulaBuscar.contentEquals("")) {
               searchView.setVisibility(View.INVISIBLE);
               searchView.setVisibility(View.VISIBLE);
               searchView.setIconified(false);
           }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    MalaltiaListFragment.this.paraulaBuscar=query;
                    if (searchView != null) {
                        searchView.setVisibility(View.INVISIBLE);
                        searchView.setVisibility(View.VISIBLE);
                    }
                    // Submit only stores the word and, when it is empty, closes all groups;
                    // onQueryTextChange is what refreshes the list.
                    if (paraulaBuscar.contentEquals("")) {
                        for (int i = 0; i < 6; i++) grupsOberts[i] = false;
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke filters again. Clearing the query also forgets which groups
                    // were open. Returning false keeps the SearchView's default handling.
                    MalaltiaListFragment.this.paraulaBuscar=newText;
                     if (paraulaBuscar.contentEquals("")) {
                         for (int i = 0; i < 6; i++) grupsOberts[i] = false;
                     }
                    buscar_paraula(paraulaBuscar);
                    return false;
                }
            });
        }else {
           Log.i("333","search is null");
       }


        return rootView;
    }


    private void init_listview() {

        lv.setGroupIndicator(null);
        // These listeners also fire for the expandGroup and collapseGroup calls made in
        // buscar_paraula, so the flags follow those calls as well as taps.
        lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                grupsOberts[groupPosition]=true;
            }
        });

        lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                grupsOberts[groupPosition]=false;
            }
        });



        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View vv,
                                        int groupPosition, int childPosition, long id) {

                // The lookup goes through grups and fillsBusqueda, the filtered data the adapter
                // was built from, so the positions match what is on screen.
                DB_malaltia m = fillsBusqueda.get(grups.get(groupPosition)).get(childPosition);

                // State is stored first, so coming back restores the search, open groups and
                // scroll.
                SaveState();
                ((NavActivity) getActivity()).mostrarMalaltia(m.getId_malaltia());

                return false;


            }
        });


    }



    /**
     * Rebuilds the visible list for the given word. An empty word shows every group; otherwise
     * each group keeps only the diseases whose buscar accepts the lower-cased word, and groups
     * left empty are dropped.
     */
    private void buscar_paraula(String paraula) {
        Log.i("ediag","buscar_paraula");
        // Before the view exists, the filtered map is simply a copy of everything and nothing on
        // screen is touched.
        if (lin_busqueda==null) {
            fillsBusqueda = new TreeMap<String, List<DB_malaltia>>(fills);
            Log.i("ediag", "buscar_paraula null");
            return;
        }

        CheckBox cb = (CheckBox) lin_busqueda.findViewById(R.id.checkBox1);
        buscarEnText = cb.isChecked();
        AppController a = AppController.getInstance();

        fillsBusqueda.clear();

        if (paraula.contentEquals("")) {
            // A new TreeMap copied from fills, so a later clear of fillsBusqueda leaves fills
            // intact.
            fillsBusqueda = new TreeMap<String, List<DB_malaltia>>(fills);
        } else {
            for (Map.Entry m : fills.entrySet()) {
                List<DB_malaltia> llistaFiltrada = new ArrayList<DB_malaltia>();
                List<DB_malaltia> llistaMalalties = (List<DB_malaltia>) m.getValue();
                for (int x = 0; x < llistaMalalties.size(); x++) {
                    DB_malaltia ma = llistaMalalties.get(x);
                    if (ma.buscar(paraula.toLowerCase(), buscarEnText))
                        llistaFiltrada.add(ma);
                }
                if (llistaFiltrada.size() > 0) fillsBusqueda.put(m.getKey().toString(), llistaFiltrada);
            }
        }

        grups = new ArrayList<String>(fillsBusqueda.keySet());

            // Total matches across the shown groups; groups of 3 and 2 give "5  " followed by the
            // localized word.
            int n = 0;
        for (int x=0; x<grups.size(); x++) {
            n = n + fillsBusqueda.get(grups.get(x)).size();
        }


        tvNumResultats.setText("" + n + "  " + a.getStringIdioma("resultats"));

        // A new adapter each time resets group expansion, so every group is expanded or collapsed
        // again below.
        GrupMalaltiesListAdapter adp = new GrupMalaltiesListAdapter(context, grups, fillsBusqueda);
        lv.setAdapter(adp);

        for (int i=0; i<grups.size(); i++) {
            // Any non-empty word expands every shown group; with no word, only groups flagged open
            // are expanded.
            if (paraula.length() > 0 || grupsOberts[i]) lv.expandGroup(i);
            else lv.collapseGroup(i);
        }

        // Restores the remembered scroll: item lvIndex placed lvTop pixels from the top.
        lv.setSelectionFromTop(lvIndex, lvTop);


        // The row holding the text-search box and the result count shows only while a word is
        // entered.
        lin_busqueda.setVisibility(this.paraulaBuscar.length() > 0 ? View.VISIBLE : View.GONE);


        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
        }

    }



}
