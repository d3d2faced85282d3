/*
 * Drives a two-step diagnosis screen: the user first ticks age ids 1 to 6 in one list, then ticks
 * symptoms in a second list, and each change reruns buscar_malalties, which scores diseases per
 * ticked age group and fills an expandable result list. Symptoms, symptom groups, diseases,
 * disease–symptom relations and countries arrive through separate AppController requests answered
 * on one shared EdiagnosticoListener, and final_dades makes rlTot visible only once all five
 * collections are non-empty. The ticked ids live in ids_tots_simptomes, which both list adapters
 * read and write and which SaveState stores as a comma string in AppController so init can restore
 * it. The chosen country can scale each disease's score by a factor parsed from its JSON values.
 */
package com.fenbelix.ediagnostico;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.db.DB_simptoma;
import com.fenbelix.ediagnostico.db.MalaltiaValor;
import com.fenbelix.ediagnostico.db.SimptomaValor;
import com.fenbelix.ediagnostico.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the diagnosis screen and acts as the country spinner's listener itself, so picking a
 * country reruns the search.
 */
public class EdiagnosticoFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Nothing is written to outState; the selection is kept through SaveState in the AppController
     * value store instead, which init and onCreateView read back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SaveState();
    }

    /**
     * Each list is written as ids joined by commas, e.g. [1, 12, 40] becomes "1,12,40"; a null
     * list is written as an empty string, which init treats as no selection. Of the three lists,
     * init restores only ids_tots_simptomes. Called from onSaveInstanceState, onDetach and before
     * a disease is opened from the results.
     */
    public void SaveState() {
        Log.i("ediag", "SaveState");
        AppController app = AppController.getInstance();
        if (ids_simptomes_actuals != null) {
            app.setValor("ids_simptomes_actuals", TextUtils.join(",", ids_simptomes_actuals));
        } else {
            app.setValor("ids_simptomes_actuals", "");
        }
        if (ids_tots_simptomes != null) {
            app.setValor("ids_tots_simptomes", TextUtils.join(",", ids_tots_simptomes));
        } else {
            app.setValor("ids_tots_simptomes", "");
        }
        if (ids_simptomes_importants != null) {
            app.setValor("ids_simptomes_importants", TextUtils.join(",", ids_simptomes_importants));
        } else {
            app.setValor("ids_simptomes_importants", "");
        }
        app.setValor("mostrarSimptomesTruges",mostrarSimptomesTruges);
        app.setValor("ageSelection",ageSelection);
    }

    /**
     * Saving here as well keeps the selection when the fragment is detached without a state save.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        SaveState();
    }

    /**
     * One listener instance is passed to every AppController request, so each reply lands in this
     * fragment's fields.
     */
    private EdiagnosticoListener ediagnosticoListener;
    /**
     * Ids kept out of the important set in buscar_malalties: they never decide whether a disease
     * matches, and they are added to a score separately with their own weight. EdatsAdapter keeps
     * their checkboxes enabled and hides their disease count.
     */
    private List<Integer> simptomes_especials = Arrays.asList(7, 8, 63, 64, 65, 89, 100);
    /**
     * Ids removed from the match set for every age group except 1; getResteSimptomes hides the
     * same ids from the symptom list unless mostrarSimptomesTruges is true.
     */
    private List<Integer> simptomes_truges = Arrays.asList(88, 11, 14, 83, 26, 70, 68, 61, 86);

    private Context context;
    private LinearLayout flEdats;
    private FrameLayout flSimptomes;
    private Button btContinuar, btEnrere, btTancar, btVeure, btnCreaInforme;
    /**
     * Filled by getSimptomesEdat: index 0 is the header of group 1 and indexes 1 to 6 hold the
     * symptoms stored under keys 1 to 6, so buscar_malalties finds age group j at index j.
     */
    private ArrayList<DB_simptoma> simptomesEdats = new ArrayList<>();
    /**
     * Disease id to disease record; it turns scored ids into titles and breaks ties when sorting.
     * Empty until onAllMalaltiesLoad, which final_dades waits for.
     */
    private Map<Integer, DB_malaltia> mapMalalties = new ArrayMap<>();

    private Spinner spinnerPais;
    private ListView lvEdats, lvSimptomes;
    private ExpandableListView lvResultat;
    private ResultatsListAdapter resultatsAdapter;
    private TextView tvResultatBot;
    private EdatsAdapter edatsAdapter, simptomesAdapter;
    /**
     * ageSelection is true while the age list is shown; mostrarSimptomesTruges chooses whether the
     * simptomes_truges ids appear in the symptom list; seleccionar, from the arguments, adds the
     * save menu.
     */
    private Boolean ageSelection = true, mostrarSimptomesTruges=true, seleccionar = false;
    private ArrayList<Pais> arrPaisos;
    /**
     * Index of the chosen spinner entry in arrPaisos; it stays 0 until the user picks one, and
     * buscar_malalties reads the country through it.
     */
    private int posPais = 0;
    private ArrayList<DB_simptoma> resteSimptomes;
    /**
     * Disease–symptom relations keyed as "diseaseId-ageGroup"; each value holds a symptom id list
     * s and a parallel value list v that buscar_malalties scores against.
     */
    private Map<String,SimptomaValor> relacions= new ArrayMap<>();
    /**
     * Symptom id to the ids of diseases that matched in the last search; EdatsAdapter shows the
     * list sizes as counts and uses them to enable ordinary symptom checkboxes.
     */
    private Map<Integer, ArrayList<Integer>> simptomaMalaltiesPosibles;
    /**
     * ids_tots_simptomes holds every ticked id, ages 1 to 6 and symptoms alike;
     * ids_simptomes_actuals and ids_simptomes_importants are derived from it on each search, and
     * idsMalaltiesPosibles collects matched disease ids without repeats.
     */
    private ArrayList<Integer> ids_tots_simptomes, ids_simptomes_actuals,
            idsMalaltiesPosibles = new ArrayList<>(), ids_simptomes_importants;
    private Map<Integer, DB_simptoma> totsSimptomes=new ArrayMap<>();
    private Map<Integer, DB_simptoma> grupsSimptomes=new ArrayMap<>();
    /**
     * Kept because inside the anonymous listener this refers to the listener, not the fragment,
     * and the spinner needs the fragment as its OnItemSelectedListener.
     */
    private EdiagnosticoFragment self;
    private RelativeLayout bottomSheet, rlPais, rlTot;
    /**
     * Set to true by final_dades once every collection has arrived.
     */
    private boolean dadesCarregades = false;

    public EdiagnosticoFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once here and used later by the adapters and toasts.
        context = getContext();
        self=this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("ediag", "onCreateView");
        // Defaults to true when nothing is stored, so a first visit starts at the age step; a
        // stored false makes final_dades go straight to the results.
        ageSelection = AppController.getInstance().getValorBoolDefTrue("ageSelection");
        // Until Continuar recomputes it, this shows the simptomes_truges ids whenever the screen
        // reopens on the results step.
        mostrarSimptomesTruges=!ageSelection;
        if (getArguments()!=null){
            // True when the caller wants ids returned; onCreateOptionsMenu then adds the save
            // item.
            seleccionar = getArguments().getBoolean("seleccionar");
        }
        View view = inflater.inflate(R.layout.activity_ediagnostico, container, false);

        // Inflate the layout for this fragment
        init(view);
        return view;
    }


    /**
     * Builds the age list from the header of group 1 followed by the symptoms under keys 1 to 6;
     * it needs both maps loaded, which is why it runs in onGrupsSimptomesLoaded.
     */
    private ArrayList<DB_simptoma> getSimptomesEdat(){
        ArrayList<DB_simptoma> llista=new ArrayList<>();

        llista.add(grupsSimptomes.get(1));
        llista.add(totsSimptomes.get(1));
        llista.add(totsSimptomes.get(2));
        llista.add(totsSimptomes.get(3));
        llista.add(totsSimptomes.get(4));
        llista.add(totsSimptomes.get(5));
        llista.add(totsSimptomes.get(6));
        return llista;

    }

    /**
     * Builds the symptom list shown after the age step: symptoms sorted by group and then by name,
     * skipping ids below 7 (the ages), with a group header inserted before the first symptom of
     * each new group. When truges is false, the ids in llistaTruges are left out. For example,
     * symptoms in groups 2, 2, 3 produce header 2, two symptoms, header 3, one symptom.
     */
    private ArrayList<DB_simptoma> getResteSimptomes(boolean truges){
        ArrayList<DB_simptoma> llista=new ArrayList<>();
        ArrayList<DB_simptoma> llistaTotals=new ArrayList<>(totsSimptomes.values());
        // Group order comes first so the header test below sees each group as one unbroken run.
        Collections.sort(llistaTotals, new Comparator<DB_simptoma>() {
            @Override
            public int compare(final DB_simptoma object1, final DB_simptoma object2) {
                if (object1.getId_grup()<object2.getId_grup())
                    return -1;
                else if (object1.getId_grup()>object2.getId_grup())
                    return 1;
                else{
                    return object1.getSimptoma().compareTo(object2.getSimptoma());
                }
            }
        });
        // Holds the same ids as simptomes_truges.
        ArrayList<Integer> llistaTruges=new ArrayList<>();
        llistaTruges.add(88);
        llistaTruges.add(11);
        llistaTruges.add(14);
        llistaTruges.add(83);
        llistaTruges.add(26);
        llistaTruges.add(70);
        llistaTruges.add(68);
        llistaTruges.add(61);
        llistaTruges.add(86);

        int grupActual=0;
        for (int i = 0; i < llistaTotals.size(); i++) {
            DB_simptoma simptoma=llistaTotals.get(i);
            if (simptoma.getId_simptoma()>=7){
                if (truges || !llistaTruges.contains(simptoma.getId_simptoma())) {
                    if (grupActual!=simptoma.getId_grup()){
                        grupActual=simptoma.getId_grup();

                        llista.add(grupsSimptomes.get(simptoma.getId_grup()));
                    }
                    llista.add(simptoma);
                }
            }
        }
        return llista;
    }

    /**
     * Starts the data requests, binds the views and wires the buttons. ids_simptomes_actuals is
     * reset here, while ids_tots_simptomes is restored from the stored string further down.
     */
    private void init(View view) {
        ids_simptomes_actuals = new ArrayList<>();

        // Replies can come in any order, so most data callbacks store their result and call
        // final_dades, which does nothing until all five collections are present.
        ediagnosticoListener = new EdiagnosticoListener() {
            @Override
            public void onSimptomesMalaltiaEdat(Map<String, SimptomaValor> r) {
                relacions=r;
                Log.i("ediag","onSimptomesMalaltiaEdat ok" + relacions.size());
                final_dades();

            }
            @Override
            public void onSimptomesLoaded(Map<Integer, DB_simptoma> resultat) {
                // Groups are requested only after symptoms arrive, so getSimptomesEdat can read
                // both maps when groups land.
                totsSimptomes=resultat;

               Log.i("ediag", "onSimptomesLoaded ok" + totsSimptomes.size());
               AppController app = AppController.getInstance();
               app.getGrupsSimptomes(ediagnosticoListener,app.get_idioma());

            }

            @Override
            public void onGrupsSimptomesLoaded(Map<Integer, DB_simptoma> resultat) {
                grupsSimptomes=resultat;

               Log.i("ediag", "onGrupsSimptomesLoaded ok" + grupsSimptomes.size());
               // Both adapters are created here; the symptom list starts from
               // mostrarSimptomesTruges and is rebuilt by Continuar.
               simptomesEdats=getSimptomesEdat();
               edatsAdapter = new EdatsAdapter(context, simptomesEdats);
               lvEdats.setAdapter(edatsAdapter);

               resteSimptomes=getResteSimptomes(mostrarSimptomesTruges);
               simptomesAdapter = new EdatsAdapter(context, resteSimptomes);
               lvSimptomes.setAdapter(simptomesAdapter);
               final_dades();

            }
            @Override
            public void onAllMalaltiesLoad(Map<Integer,  DB_malaltia> resultat) {
                mapMalalties=resultat;
                final_dades();
            }
            @Override
            public void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> resultat) {
            }
            @Override
            public void onError() {
            }

            @Override
            public void onPaisosLoad(ArrayList<Pais> paisos) {
               AppController app = AppController.getInstance();
               arrPaisos = paisos;
               // The extra entry with ref "_" stands for other zones; buscar_malalties applies no
               // country factors when it is chosen. Being appended, it is the last spinner item.
               arrPaisos.add(new Pais("_", app.getStringIdioma("otras_zonas"), ""));

                ArrayAdapter<Pais> adapterPais = new ArrayAdapter<Pais>(context, android.R.layout.simple_spinner_item, arrPaisos);

               // Specify the layout to use when the list of choices appears
                adapterPais.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               // Apply the adapter to the spinner
                spinnerPais.setAdapter(adapterPais);
                spinnerPais.setOnItemSelectedListener(self);

                final_dades();
            }
        };


        // Four requests go out at once; the group request follows from onSimptomesLoaded.
        AppController app = AppController.getInstance();
        app.getSimptomesMalaltiaEdat(ediagnosticoListener);
        app.getSimptomes(ediagnosticoListener, app.get_idioma());
        app.getAllMalalties(ediagnosticoListener);
        app.getPaisos(ediagnosticoListener);


        Utils utils = new Utils();
        utils.configuraFragment(this, view, app.getStringIdioma("diagnosticar"), app.getStringIdioma("ediagnostico"), false);
        rlTot = (RelativeLayout) view.findViewById(R.id.rlTot);
        lvEdats = (ListView) view.findViewById(R.id.lvEdats);
        lvSimptomes = (ListView) view.findViewById(R.id.lvSimptomes);

        lvResultat = (ExpandableListView) view.findViewById(R.id.lvResultat);
        // An empty adapter keeps the list valid until the first search replaces it.
        resultatsAdapter = new ResultatsListAdapter(context, new HashMap<>());
        lvResultat.setAdapter(resultatsAdapter);
        lvResultat.setGroupIndicator(null);

        rlPais = (RelativeLayout) view.findViewById(R.id.rlPais);
        tvResultatBot = (TextView) view.findViewById(R.id.tvResultatBot);
        btContinuar = (Button) view.findViewById(R.id.btContinuar);
        btEnrere = (Button) view.findViewById(R.id.btEnrere);
        btTancar = (Button) view.findViewById(R.id.btTancar);
        btVeure = (Button) view.findViewById(R.id.btVeure);
        flEdats = (LinearLayout) view.findViewById(R.id.flEdats);
        flSimptomes = (FrameLayout) view.findViewById(R.id.flSimptomes);
        spinnerPais = (Spinner) view.findViewById(R.id.spinPais);

        btnCreaInforme = (Button) view.findViewById(R.id.btnCreaInforme);

        bottomSheet = (RelativeLayout) view.findViewById(R.id.bottom_sheet1);
        btVeure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obrir();
            }
        });
        btTancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tancar();
            }
        });
        // Starts with the bottom sheet collapsed.
        tancar();

        TextView tvNotaEdiag = (TextView) view.findViewById(R.id.tvNotaEdiag);
        tvNotaEdiag.setText(app.getStringIdioma("notaEdiag"));
        btTancar.setText(app.getStringIdioma("cerrar"));
        btVeure.setText(app.getStringIdioma("ver"));
        btEnrere.setText(app.getStringIdioma("limpiar"));
        tvResultatBot.setText(app.getStringIdioma("frase_seleccionar_edat"));

        // Restores the ticked ids from the comma string saved by SaveState; "12,40" becomes [12,
        // 40], and an empty string leaves the list empty.
        ids_tots_simptomes= new ArrayList<>();
        if (!app.getValor("ids_tots_simptomes").contentEquals("")){
            String idsSimptomes[]=app.getValor("ids_tots_simptomes").split(",");
            for (int i=0;i<idsSimptomes.length;i++){
                ids_tots_simptomes.add(Integer.valueOf(idsSimptomes[i]));
            }
        }
        simptomaMalaltiesPosibles = new HashMap<>();

        btContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A list holding any id at all lets the user continue.
                if (ids_tots_simptomes.size() == 0) { // Si no hi ha cap edat seleccionada
                    Toast.makeText(context, app.getStringIdioma("frase_seleccionar_edat"), Toast.LENGTH_SHORT).show();
                } else { // Si hi ha edats seleccionades

                    ageSelection = false;
                    // Si es marca un ID, els símptomes de la llista d’altres cal mostrar-los en el quadre de símptomes.
                    // A cada resultat, els símptomes de la llista Altres es tracten com la resta de símptomes de la patologia.
                    mostrarSimptomesTruges = ids_tots_simptomes.contains(1);
                    // The list is rebuilt because whether age id 1 is ticked decides if the
                    // simptomes_truges ids appear, in step with buscar_malalties keeping those ids
                    // in the match set only for group 1.
                    ArrayList<DB_simptoma> llistaSimptomes = getResteSimptomes(mostrarSimptomesTruges);
                    simptomesAdapter = new EdatsAdapter(context, llistaSimptomes);
                    lvSimptomes.setAdapter(simptomesAdapter);
                    showResultViews();
                    buscar_malalties(); // Cerca de malalties
                }
            }
        });
        // Prepara el botó per generar l’informe
        btnCreaInforme.setText(app.getStringIdioma("crea_informe"));
        btnCreaInforme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declarar l’Intent
                Intent intent = new Intent(getContext(), ReportActivity.class);
                // Passa per l’Intent les dades d’id de símptoma i els resultats possibles de malaltia
                Log.i("ediag", TextUtils.join(",", ids_tots_simptomes));
                intent.putExtra("ids_tots_simptomes", TextUtils.join(",", ids_tots_simptomes));
                // idsMalaltiesPosibles is empty until a search fills it.
                intent.putExtra("ids_malalties_posibles", TextUtils.join(",", idsMalaltiesPosibles));
                // Generar l’informe
                startActivity(intent);
            }
        });

        btContinuar.setText(app.getStringIdioma("continuar"));
        // Clears every selection and returns to the age step; lvEdats.invalidateViews redraws its
        // rows so the checkboxes appear unticked.
        btEnrere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btContinuar.setVisibility(View.VISIBLE);
                btEnrere.setVisibility(View.GONE);
                btTancar.setVisibility(View.GONE);
                btVeure.setVisibility(View.GONE);
                ageSelection = true;
                flEdats.setVisibility(View.VISIBLE);
                flSimptomes.setVisibility(View.GONE);
                rlPais.setVisibility(View.GONE);

                // New list objects, so the adapters, which read these fields on each getView, see
                // an empty selection.
                ids_simptomes_actuals = new ArrayList<>();
                ids_tots_simptomes = new ArrayList<>();
                ids_simptomes_importants = new ArrayList<>();
                simptomaMalaltiesPosibles = new HashMap<>();
                lvEdats.invalidateViews();
                lvResultat.setVisibility(View.GONE);
                tvResultatBot.setText(app.getStringIdioma("frase_seleccionar_edat"));
                Utils utils = new Utils();
                // An xlarge screen uses a larger top padding.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    tvResultatBot.setPadding((int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(100), (int) utils.convertDpToPixel(16));
                } else {
                    tvResultatBot.setPadding((int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(4), (int) utils.convertDpToPixel(100), (int) utils.convertDpToPixel(16));
                }
                if (bottomSheet != null) {
                    tancar();
                }
            }
        });
        btEnrere.setText(app.getStringIdioma("limpiar"));
    };

    /**
     * Guard called by the data callbacks: it returns while any of the five collections is empty,
     * so the screen appears only once all have loaded. When the stored state left the age step, it
     * reopens the results and searches straight away.
     */
    private void final_dades() {
        if (mapMalalties.size()==0){
            return;
        };

        if (grupsSimptomes.size()==0){
            return;
        };
        if (relacions.size()==0){
            return;
        };
        if (totsSimptomes.size()==0){
            return;
        };
        if (arrPaisos == null || arrPaisos.size()==0){
            return;
        };
        dadesCarregades=true;
        rlTot.setVisibility(View.VISIBLE);
        if (!ageSelection) {
            showResultViews();
            buscar_malalties(); // Cerca de malalties
        }
    }

    /**
     * Expands the bottom sheet to full height and swaps the view button for the close button.
     */
    private void obrir() {
        // Fer un set a match_parent a l’alçada del bottomsheet
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomSheet.setLayoutParams(layoutParams);
        btVeure.setVisibility(View.GONE);
        btTancar.setVisibility(View.VISIBLE);
    }
    /**
     * Collapses the bottom sheet to 55dp; the null checks let it run on layouts without a sheet.
     */
    private void tancar() {
        if (bottomSheet!=null){
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts 55dp to pixels, rounded to nearest: at density 2.0, 55 * 2.0 + 0.5 = 110.5,
            // cast to 110 px; at density 1.5, 82.5 + 0.5 gives 83.
            int tamanyPessDef=(int) (55 * scale + 0.5f);
            layoutParams.height = tamanyPessDef;
            bottomSheet.setLayoutParams(layoutParams);

        }
        if (btTancar!=null){
            btTancar.setVisibility(View.GONE);
        }
    }

    /**
     * The save item appears only when the fragment was opened for selection.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (seleccionar){
            inflater.inflate(R.menu.menu_grabar, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns the ticked ids and the matched disease ids to the activity that asked for them,
        // as comma strings under the same keys the report uses, then closes that activity.
        if (id == R.id.menuSave) {
            // Declarar l’Intent
            Intent intent = new Intent();
            // Passar les dades per intent a l’activitat que ha demanat la selecció
            intent.putExtra("ids_tots_simptomes", TextUtils.join(",", ids_tots_simptomes));
            intent.putExtra("ids_malalties_posibles", TextUtils.join(",", idsMalaltiesPosibles));
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Switches the layout to the symptom step: hides the age list and Continuar, shows the symptom
     * list, the country row and Limpiar, and sets the symptom prompt.
     */
    private void showResultViews() {
        AppController app = AppController.getInstance();
        btContinuar.setVisibility(View.GONE);
        btEnrere.setVisibility(View.VISIBLE);
        flEdats.setVisibility(View.GONE);
        flSimptomes.setVisibility(View.VISIBLE);
        rlPais.setVisibility(View.VISIBLE);
        tvResultatBot.setText(app.getStringIdioma("frase_seleccionar_simpt"));
        Utils utils = new Utils();
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            tvResultatBot.setPadding((int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(100), (int) utils.convertDpToPixel(16));
        } else {
            // On non-xlarge screens the right padding here is 180dp, against 100dp in the age
            // step.
            tvResultatBot.setPadding((int) utils.convertDpToPixel(16), (int) utils.convertDpToPixel(4), (int) utils.convertDpToPixel(180), (int) utils.convertDpToPixel(16));
        }
    }

    /**
     * Recomputes the matches and rebuilds the result list. While the age list is visible it only
     * resets the prompt, so ticking ages does not search. Otherwise each relation of a ticked age
     * group is matched and scored, results are grouped per age, and the symptom-to-disease counts
     * used by the symptom list are refreshed.
     */
    private void buscar_malalties() {
        AppController app = AppController.getInstance();
        if (flEdats.getVisibility() == View.VISIBLE) {
            tvResultatBot.setText(app.getStringIdioma("frase_seleccionar_edat"));
        } else {
            // All derived lists start empty on every run, so they reflect only the current ticks.
            idsMalaltiesPosibles = new ArrayList<>();

            ids_simptomes_actuals = new ArrayList<>();
            ids_simptomes_importants=new ArrayList<>();
            //marquem aquells que són símptomes
            for (int i = 0; i < ids_tots_simptomes.size(); i++) {
                int idSimptoma = ids_tots_simptomes.get(i);
                // Ids below 7 are ages and stay out of both symptom lists; special ids go into
                // ids_simptomes_actuals but not into the important set. Duplicates are skipped.
                if (idSimptoma >= 7) {
                    if (!ids_simptomes_actuals.contains(idSimptoma)) {
                        ids_simptomes_actuals.add(idSimptoma);
                    }
                    //separem els simptomes amb menys importancia
                    if (!simptomes_especials.contains(idSimptoma) && !ids_simptomes_importants.contains(idSimptoma))
                        ids_simptomes_importants.add(idSimptoma);
                }
            }
            // Recuperació dels factors multiplicadors en base al país seleccionat
            Pais pais = arrPaisos.get(posPais);
            Map<Integer, Float> multMalalties = new HashMap<>();
            //si l’opció triada no és 'altres zones', construir mapa multiplicadors malalties per pais
            if (!pais.getRef().contentEquals("_")) {
                // The country's values are a JSON object from disease id to factor, e.g. {"12":
                // 1.5}; an entry that fails to parse is skipped, and if the whole string fails no
                // factor applies.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(pais.getValors());
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            if (!key.contentEquals("")) {
                                multMalalties.put(Integer.valueOf(key), (float) obj.getDouble(key));
                            }
                        } catch (JSONException e) {

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Calcular probabilitat de cada malaltia dels grups d’edat seleccionats
            int numSimptomes;
            simptomaMalaltiesPosibles = new HashMap<>();

            // One list per age group, at index grup - 1.
            ArrayList<ArrayList<MalaltiaValor>> llistesMalalties=new ArrayList<>();
            for (Integer i=0; i<7;i++){
                llistesMalalties.add(new ArrayList<MalaltiaValor>());
            }
            Log.i("333", "ids_tots_simptomes:" + ids_tots_simptomes.toString());
            Log.i("333", "ids_simptomes_actuals:" + ids_simptomes_actuals.toString());
            Log.i("333", "ids_simptomes_importants:" + ids_simptomes_importants.toString());

            for (Map.Entry<String, SimptomaValor> entry :  relacions.entrySet()) {
                String s=entry.getKey();
                SimptomaValor sv=entry.getValue();

                // Keys read "diseaseId-ageGroup", so "35-2" means disease 35 in age group 2.
                String parts[]=s.split("-");
                Integer id_m=Integer.parseInt(parts[0]);
                Integer grup=Integer.parseInt(parts[1]);
                Log.i("333", "malaltia:" + id_m.toString());
                if (ids_tots_simptomes.contains(grup)) {
                    //només considero les malalties dels grups d’edat seleccionats
                    Log.i("333", "malaltia:en grup edat");
                    // The match set is copied per relation so removing the simptomes_truges ids
                    // for groups other than 1 leaves the shared list intact.
                    ArrayList<Integer> importants = (ArrayList<Integer>) ids_simptomes_importants.clone();
                    if (grup != 1) {
                        importants.removeAll(simptomes_truges);
                    }
                    // A disease matches only if its symptom list contains every important ticked
                    // symptom; with none ticked, the empty set matches every disease of the group.
                    if (sv.s.containsAll(importants)) {
                        Log.i("333", "malaltia:tots simptomest");
                        //El conjunt de malalties possibles és la llista de totes aquelles malalties
                        //(sense repeticions) que coincideixen amb tots els símptomes marcats pel pacient.
                        if (!idsMalaltiesPosibles.contains(id_m)) {
                            idsMalaltiesPosibles.add(id_m);
                        }
                        //Guardem el mapeig de símptoma a malaltia només quan sóc sobre un grup amb coincidencia exacte...
                        List<Integer> llista = sv.s;
                        // valorColumna sums the v entries at the positions of ticked important
                        // symptoms; the loop also records every non-special symptom of a matching
                        // disease in simptomaMalaltiesPosibles, giving the counts shown beside
                        // each checkbox.
                        Integer valorColumna = 0;
                        for (int i = 0; i < llista.size(); i++) {
                            Integer idSimptoma = llista.get(i);
                            if (simptomes_especials.indexOf(idSimptoma) == -1) {
                                if (!simptomaMalaltiesPosibles.containsKey(idSimptoma)) {
                                    // Si el símptoma encara no el tenia afegit en el mapa de símptomes/malalties, l’afegeixo.
                                    simptomaMalaltiesPosibles.put(idSimptoma, new ArrayList<Integer>());
                                }
                                if (!simptomaMalaltiesPosibles.get(idSimptoma).contains(id_m)) {
                                    // Guardo la malaltia en la seva llista respectiva.
                                    simptomaMalaltiesPosibles.get(idSimptoma).add(id_m);
                                }

                                //sumo el valor dels símptomes importants marcats
                                if (ids_simptomes_importants.contains(idSimptoma)) {
                                    valorColumna += sv.v.get(i);
                                }
                            }
                        }
                        // Each ticked important symptom adds 3 to the denominator, even one
                        // removed from the match set for this group.
                        numSimptomes = ids_simptomes_importants.size() * 3;
                        //inclou els símptomes especials al calcul
                        for (Integer j = 0; j < simptomes_especials.size(); j++) {
                            Integer idSimptoma = simptomes_especials.get(j);
                            if (ids_simptomes_actuals.contains(idSimptoma)) {
                                Integer posicio = llista.indexOf(idSimptoma);
                                if (posicio > -1) {
                                    valorColumna += sv.v.get(posicio);
                                    // A ticked special symptom that the disease lists adds its
                                    // value and adds 3 to the denominator, except 89 and 100,
                                    // which add 1.
                                    numSimptomes += idSimptoma != 89 && idSimptoma != 100 ? 3 : 1;
                                }
                            }
                        }
                        // Worked example: two important symptoms with values 3 and 2 plus special
                        // 89 with value 1 give 6 / (2*3 + 1) = 0.857. With nothing ticked this is
                        // 0/0, a float NaN; the display step below then shows a prompt or count
                        // message instead of those scores.
                        Float prob = valorColumna / (float) numSimptomes;
                        if (multMalalties.containsKey(id_m)) {
                            // The factor is divided by 3, so a factor of 3 leaves the score
                            // unchanged and 1.5 halves it: 0.857 becomes 0.429.
                            prob *= multMalalties.get(id_m) / 3;
                        }
                        llistesMalalties.get(grup-1).add(new MalaltiaValor(id_m, prob));
                    }
                } else {
                    Log.i("333", "grup edat:" + grup + " malaltia " + id_m + " no contingut");
                }
            }

            lvResultat.setVisibility(View.GONE);
            btTancar.setVisibility(View.GONE);
            btVeure.setVisibility(View.GONE);
            lvResultat.setVisibility(View.VISIBLE);
            // btVeure expands the sheet, so it is shown only when the layout has one.
            if (bottomSheet != null) {
                btVeure.setVisibility(View.VISIBLE);
            }

            // The number shown is the count of distinct matched diseases across all ticked ages.
            String informacio_resultat = app.getStringIdioma("hay_n_enfermedades").replace("{NUM_ENFERMEDADES}", idsMalaltiesPosibles.size() + "");
            tvResultatBot.setText(informacio_resultat);

            // A single match expands the sheet at once.
            if (idsMalaltiesPosibles.size() == 1 && bottomSheet != null) {
                obrir();
            }

            HashMap<String, ArrayList<Resultat>> llistaResultats = new HashMap<>();
            //per cada grup d’edat activa...
            for (int j = 1; j < 7; j++) {
                if (ids_tots_simptomes.contains(j)) {
                    // Uses ids_simptomes_actuals, which includes special ids, minus
                    // simptomes_truges outside group 1; it decides whether to prompt for symptoms.
                    ArrayList<Integer> importants=(ArrayList<Integer>) ids_simptomes_actuals.clone();
                    if (j!=1) {
                        importants.removeAll(simptomes_truges); //traguem els símptomes de la llista
                    }

                    // Index j holds the age symptom for group j, as laid out by getSimptomesEdat.
                    DB_simptoma grupSimptoma = simptomesEdats.get(j);
                    ArrayList<Resultat> maLlistaResultats = new ArrayList<>();

                    ArrayList<MalaltiaValor> llista_malalties = llistesMalalties.get(j-1);
                    // Branches are tried in order: more than 20 matches shows only a count
                    // message, then no usable ticked symptom shows the prompt, then no match shows
                    // a no-diseases line, else the sorted matches are listed. E.g. 25 matches with
                    // symptoms ticked still yields the count message.
                    if (llista_malalties.size() > 20) {
                        maLlistaResultats.add(new Resultat(-1, app.getStringIdioma("hay_n_enfermedades_sel_mas").replace("{NUM_ENFERMEDADES}", llista_malalties.size() + ""), j, 0.0, true, true));
                    } else if (importants.size() == 0) {
                        maLlistaResultats.add(new Resultat(-1, app.getStringIdioma("frase_seleccionar_simpt"), j, 0.0, true, true));
                    } else if (llista_malalties.size() == 0 && importants.size() > 0) {
                        maLlistaResultats.add(new Resultat(-1, app.getStringIdioma("frase_no_malalties"), j, 0.0, true, true));
                    } else if (llista_malalties.size() > 0) {
                        //ordenar de mayor a menor
                        Collections.sort(llista_malalties, new CustomComparator());
                        for (int i = 0; i < llista_malalties.size(); i++) {
                            MalaltiaValor malaltiaValor = llista_malalties.get(i);
                            DB_malaltia malaltia = mapMalalties.get(malaltiaValor.getId_malaltia());
                            // The lookup expects every scored id to be present in mapMalalties.
                            Resultat itemResultat = new Resultat(malaltia.getId_malaltia(), malaltia.getTitol(), malaltia.getId_grup(), malaltiaValor.getValor().floatValue(), false);

                            maLlistaResultats.add(itemResultat);
                        }
                    }else {
                        maLlistaResultats.add(new Resultat(-1, app.getStringIdioma("frase_no_malalties"), j, 0.0, true, true));
                    }
                    // Groups are keyed by the age symptom's id followed by its name, so each
                    // ticked age gets its own group.
                    llistaResultats.put(grupSimptoma.getId_simptoma()+grupSimptoma.getSimptoma(), maLlistaResultats);

                }
            }

            resultatsAdapter = new ResultatsListAdapter(context, llistaResultats);
            lvResultat.setAdapter(resultatsAdapter);
            // Every group is expanded so all results show without tapping.
            for (int i = 0; i < resultatsAdapter.getGroupCount(); i++) {
                lvResultat.expandGroup(i);
            }
            lvResultat.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Resultat itemResultat = (Resultat) resultatsAdapter.getChild(groupPosition, childPosition);
                    // Info and header rows are ignored; a disease row saves the selection first,
                    // so reopening the screen restores it, then asks NavActivity to show that
                    // disease.
                    if (!itemResultat.isEsInfo() && !itemResultat.isEsGrup()) {
                        SaveState();
                        ((NavActivity) getActivity()).mostrarMalaltia(itemResultat.getId_malaltia());
                    }
                    // Returning false leaves the click unconsumed, so the list's default handling
                    // still runs.
                    return false;
                }
            });
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
        // A new country reruns the search with its factors, and the buttons are then set to the
        // close state.
        posPais = pos;
        buscar_malalties();
        btVeure.setVisibility(View.GONE);
        btTancar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Classe EdatsAdapter
     * <p>
     * Personalització de l’adaptador que s’utilitza per a llistar l’edat dels pacients i també
     * els símptomes que es poden marcar en el ListView.
     * <p/>
     */
    public class EdatsAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DB_simptoma> item;

        public EdatsAdapter() {
        }

        public EdatsAdapter(Context c, ArrayList<DB_simptoma> i) {
            context = c;
            item = i;
        }

        public int getCount() {
            return item.size();
        }

        public Object getItem(int i) {
            return item.get(i);
        }

        /**
         * Row ids are symptom ids, not positions.
         */
        public long getItemId(int i) {
            return item.get(i).getId_simptoma();
        }

        /**
         * Inflates a fresh row on every call, ignoring the recycled view. Header rows get the
         * section layout; symptom rows get a checkbox whose ticked state, enabled state and count
         * come from ids_tots_simptomes and simptomaMalaltiesPosibles.
         */
        public View getView(int i, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DB_simptoma simptoma = item.get(i);
            Log.i("ediag","position="+i+ "de "+item.size());
            if (!simptoma.getEsGrup()){

                simptoma.setActiu(true);
                final Integer numSimptoma = simptoma.getId_simptoma();

                view = inflater.inflate(R.layout.layout_simptoma_item, parent, false);
                AppCompatCheckBox cbSimptoma = (AppCompatCheckBox) view.findViewById(R.id.checkBox);
                TextView lblValor = (TextView) view.findViewById(R.id.lblValor);

                // Number of matched diseases that list this symptom in the last search; 0 when
                // none or before any search.
                int numValor = 0;
                if (simptomaMalaltiesPosibles.containsKey(numSimptoma)) {
                    numValor = simptomaMalaltiesPosibles.get(numSimptoma).size();
                }
                lblValor.setText(String.valueOf(numValor));
                // El nombre de malalties només es mostra si hi ha un sol grup d’edat marcat
                int numGrupsEdatMarcats=0;
                // Counts ticked age ids 1 to 6, since the count label needs exactly one.
                for (int j=1;j<7;j++){
                    if (ids_tots_simptomes.contains(j)){
                        numGrupsEdatMarcats++;
                    }
                }
                Log.i("ediag","numSimptoma="+numSimptoma);
                // The count appears only for ordinary symptoms with at least one disease, and only
                // when exactly one of the age ids 1 to 6 is selected.
                lblValor.setVisibility(numSimptoma >= 7 && !simptomes_especials.contains(numSimptoma) && numValor > 0 && numGrupsEdatMarcats==1 ? View.VISIBLE : View.GONE);
                cbSimptoma.setText(simptoma.getSimptoma());
                // The state is set before the listener below is attached, so restoring it on a
                // fresh row adds or removes no ids.
                cbSimptoma.setChecked(ids_tots_simptomes.contains(numSimptoma));

                // Both states use the same stored primary colour, so ticking changes the mark but
                // not its tint.
                int colorPrimaryActiu=Color.parseColor(AppController.getInstance().getValor("primaryColor"));
                int colorPrimaryDesactivat=colorPrimaryActiu;
                int[][] states = new int[][] {
                            new int[] { -android.R.attr.state_checked }, // unchecked
                            new int[] {  android.R.attr.state_checked }  // checked
                };

                int[] colors = new int[] {
                          colorPrimaryActiu,
                          colorPrimaryDesactivat
                };
                cbSimptoma.setButtonTintList(new ColorStateList(states, colors));



                // Ages and special ids stay tappable; any other symptom is enabled only while at
                // least one matched disease lists it.
                cbSimptoma.setEnabled(numSimptoma < 7 || simptomes_especials.contains(numSimptoma) || numValor > 0);

                cbSimptoma.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Ticking adds the id, then unticks its exclusive partner: 89 with 100, 63
                        // with 64, 7 with 8. remove gets an index from indexOf, so the int
                        // overload drops that position.
                        if (b) {
                            ids_tots_simptomes.add(simptoma.getId_simptoma());
                            if (simptoma.getId_simptoma() == 89) {
                                if (ids_tots_simptomes.contains(100)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(100)); // 89 i 100 no es poden seleccionar a la vegada.
                                }
                            } else if (simptoma.getId_simptoma() == 100) {
                                if (ids_tots_simptomes.contains(89)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(89)); // 89 i 100 no es poden seleccionar a la vegada.
                                }
                          } else if (simptoma.getId_simptoma() == 63) {
                                if (ids_tots_simptomes.contains(64)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(64)); // 63 i 64 no es poden seleccionar a la vegada.
                                }
                          } else if (simptoma.getId_simptoma() == 64) {
                                if (ids_tots_simptomes.contains(63)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(63)); // 63 i 64 no es poden seleccionar a la vegada.
                                }
                          } else if (simptoma.getId_simptoma() == 7) {
                                if (ids_tots_simptomes.contains(8)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(8)); // 7 i 8 no es poden seleccionar a la vegada.
                                }
                          } else if (simptoma.getId_simptoma() == 8) {
                                if (ids_tots_simptomes.contains(7)) {
                                    ids_tots_simptomes.remove(ids_tots_simptomes.indexOf(7)); // 7 i 8 no es poden seleccionar a la vegada.
                                }
                           }
                       } else {
                            // numSimptoma is an Integer, so remove(Object) deletes the value
                            // itself rather than treating it as an index.
                            if (ids_tots_simptomes.contains(numSimptoma))
                              ids_tots_simptomes.remove(numSimptoma);
                        }
                        // Each change reruns the search and redraws the rows so counts, enabled
                        // states and an unticked partner box update.
                        buscar_malalties();
                        lvSimptomes.invalidateViews();

                    }
                });

            }else {
                // si es grup...
                view = inflater.inflate(R.layout.layout_lloc_grup, parent, false);
                TextView tvLlocTitol = (TextView) view.findViewById(R.id.tvSectionTitle);
                tvLlocTitol.setText(simptoma.getSimptoma());
            }
            return view;
        }
    }

    /**
     * Same ordering as CustomComparator.
     */
    public class CustomComparator2 implements Comparator<MalaltiaValor> {
        @Override
        public int compare(MalaltiaValor malaltiaValor1, MalaltiaValor malaltiaValor2) {
            int percent2=Math.round(malaltiaValor2.getValor()*100);
            int percent1=Math.round(malaltiaValor1.getValor()*100);
            if ((percent2 == percent1)){
                DB_malaltia maladia1 = mapMalalties.get(malaltiaValor1.getId_malaltia());
                DB_malaltia maladia2 = mapMalalties.get(malaltiaValor2.getId_malaltia());
                int diferencia=maladia1.getTitol().compareTo(maladia2.getTitol());
                return diferencia;
            }else
                return malaltiaValor2.getValor().compareTo(malaltiaValor1.getValor());
        }

    }

    /**
     * Orders scores from highest to lowest, but scores that round to the same percentage are
     * ordered by disease title instead. E.g. 0.854 and 0.846 both round to 85, so the title
     * decides; 0.86 and 0.84 are ordered by value.
     */
    public class CustomComparator implements Comparator<MalaltiaValor> {
        @Override
        public int compare(MalaltiaValor malaltiaValor1, MalaltiaValor malaltiaValor2) {
            int percent2=Math.round(malaltiaValor2.getValor()*100);
            int percent1=Math.round(malaltiaValor1.getValor()*100);
            if ((percent2 == percent1)){
                DB_malaltia maladia1 = mapMalalties.get(malaltiaValor1.getId_malaltia());
                DB_malaltia maladia2 = mapMalalties.get(malaltiaValor2.getId_malaltia());
                int diferencia=maladia1.getTitol().compareTo(maladia2.getTitol());
                return diferencia;
            }else
                return malaltiaValor2.getValor().compareTo(malaltiaValor1.getValor());

        }

    }


}
