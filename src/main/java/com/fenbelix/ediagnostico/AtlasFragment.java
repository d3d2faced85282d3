/*
 * Shows an atlas of patologies as a swipeable pager of large pictures and a strip of thumbnails,
 * which can be filtered by one malaltia and one lloc. init starts three loads; each load callback
 * stores its data and calls final_dades, which builds the lists and adapters only once all three
 * have arrived. onAllPatologiesLoad derives six id maps that link patologies, malalties and llocs,
 * and the filter checks, actualitzarPatologies and every pager page read them. Picking an entry in
 * either list toggles idMalaltiaActual or idLlocActual and calls actualitzarPatologies, which
 * hands one shuffled list to both the thumbnail and pager adapters. The current ids and slide
 * position survive recreation through the instance state.
 */
package com.fenbelix.ediagnostico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenbelix.ediagnostico.db.DB_Patologies;
import com.fenbelix.ediagnostico.db.DB_lloc;
import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.photoview.PhotoView;
import com.fenbelix.ediagnostico.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fragment is its own listener for the lloc, patologia and malaltia loads, so every result
 * arrives in the callbacks below.
 */
public class AtlasFragment extends Fragment implements DadesAtlasListener, MalaltiesListener{

    private RecyclerView horizontal_recycler_view;
    private ViewPager ivFliperPatologia;
    private LlocsAdapter llocsAdapter;
    private FotoMalaltiesAdapter fotosAdapter;

    private NomsMalaltiesListAdapter adapterMalalties;
    private HorizontalAdapter horizontalAdapter;

    private ExpandableListView lvMalalties;
    private ListView		lvLlocs;

    private Button botoMalaltia, botoLlocs;

    private FrameLayout		flMalalties,flLlocs;		// contenidor opcions de malaltia

    private Context context;

    /**
     * grups holds the keys of fills in the TreeMap's sorted order, so group position N in the
     * expandable list is grups.get(N).
     */
    private ArrayList<String> 					grups;
    /**
     * Maps each group key (id_grup followed by the group name) to the malalties in it that have at
     * least one patologia.
     */
    private TreeMap<String, List<DB_malaltia>> 	fills;

    private MalaltiesListener listenerMalalties;
    private DadesAtlasListener listener;

    /**
     * Whether the info sheet under each pager picture is open; it is one value for all pages, and
     * toggling it on one page applies it to the pages currently attached.
     */
    private Boolean showInfo=true;

    private ArrayList<DB_lloc> 							llocsList;
    private Map<Integer,DB_lloc> 						totsLlocsList;
    private Map<Integer,DB_malaltia> 					totesMalaltiesList;
    private ArrayList<DB_Patologies>					totesPatologiesList;

    private ProgressDialog dialog=null;

    /**
     * Index of the current patologia in the filtered list; the pager and the thumbnail strip use
     * the same index because both adapters receive the same list.
     */
    private int 		posSlideFotos=0;

    /**
     * Each map takes an id to a list of ids; the name reads "X per Y", so mapPatologiesLloc takes
     * a lloc id to its patologia ids. The lists in mapMalaltiesLloc and mapLlocsMalaltia can
     * repeat ids, because every patologia appends its whole array.
     */
    private Map<Integer,List<Integer>>  mapPatologiesMalaltia=new ArrayMap<>(),
                                        mapMalaltiesPatologia=new ArrayMap<>(),
                                        mapPatologiesLloc=new ArrayMap<>(),
                                        mapMalaltiesLloc=new ArrayMap<>(),
                                        mapLlocsMalaltia=new ArrayMap<>(),
                                        mapLlocsPatologia=new ArrayMap<>();
    /**
     * 0 means no selection; the filters and the button texts only apply when an id is above 0.
     */
    private Integer idMalaltiaActual=0,idLlocActual=0, idPatologiaActual=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments are read only on a fresh start; on recreation onCreateView restores the
        // saved id instead.
        if (savedInstanceState == null) {
            if(getArguments() != null) {
                idMalaltiaActual = getArguments().getInt("id_malaltia", 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppController appController=AppController.getInstance();
        // The dialog stays up until init_final, onError or onDestroyView dismisses it.
        dialog=ProgressDialog.show(getContext(),appController.getStringIdioma("espera"),appController.getStringIdioma("cargando"),true);

        // The saved values replace the id taken from the arguments, so a recreated screen keeps
        // the user's filters and current slide.
        if(savedInstanceState!=null){
            this.idMalaltiaActual=savedInstanceState.getInt("idMalaltiaActual");
            this.idLlocActual=savedInstanceState.getInt("idLlocActual");
            this.idPatologiaActual=savedInstanceState.getInt("idPatologiaActual");
            this.posSlideFotos=savedInstanceState.getInt("posSlideFotos");
        }

        View view=inflater.inflate(R.layout.activity_atlas, container, false);

        init(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("idMalaltiaActual",this.idMalaltiaActual);
        outState.putInt("idLlocActual",this.idLlocActual);
        outState.putInt("idPatologiaActual",this.idPatologiaActual);
        outState.putInt("posSlideFotos",this.posSlideFotos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog goes with the view; a view built again shows a new one.
        if(this.dialog!=null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }
    }

    /**
     * Stores the lloc map, keyed by id_lloc, and lets final_dades check whether the other two
     * loads have also arrived.
     */
    @Override
    public void onLlocsCarregats(Map<Integer, DB_lloc> llocs) {
        this.totsLlocsList=llocs;
        final_dades();
    }

    @Override
    public void onAllPatologiesLoad(ArrayList<DB_Patologies> patologies) {
        this.totesPatologiesList=patologies;
        DB_Patologies patologia;

        // New maps instead of cleared ones, so a repeated load starts empty and nothing is left
        // over from an earlier list.
        this.mapLlocsPatologia=new ArrayMap<>();
        this.mapMalaltiesPatologia=new ArrayMap<>();
        this.mapPatologiesLloc=new ArrayMap<>();
        this.mapMalaltiesLloc=new ArrayMap<>();
        this.mapLlocsMalaltia=new ArrayMap<>();
        this.mapPatologiesMalaltia=new ArrayMap<>();

        for(int i=0;i<this.totesPatologiesList.size();i++){
            patologia=this.totesPatologiesList.get(i);

            // Both arrays feed all six maps. The two maps keyed by id_patologia are overwritten by
            // a repeated patologia id, while the other four append again.
            Integer ids_llocs[]=patologia.getIds_llocs();
            Integer ids_malalties[]=patologia.getIds_malalties();

            //Relació de patologia amb llocs i malalties
            this.mapLlocsPatologia.put(patologia.getId_patologia(),new ArrayList<>(Arrays.asList(ids_llocs)));
            this.mapMalaltiesPatologia.put(patologia.getId_patologia(),new ArrayList<>(Arrays.asList(ids_malalties)));

            //Relació de lloc amb patologies
            List<Integer> patologiesList;
            for(Integer id_lloc:ids_llocs){
                // A fresh list is made on each pass but is only stored when this lloc has no entry
                // yet; otherwise the patologia is added to the existing list.
                patologiesList=new ArrayList<>();
                if(!this.mapPatologiesLloc.containsKey(id_lloc)){
                    patologiesList.add(patologia.getId_patologia());
                    this.mapPatologiesLloc.put(id_lloc,patologiesList);
                }else{
                    this.mapPatologiesLloc.get(id_lloc).add(patologia.getId_patologia());
                }

                //Relació de lloc amb malalties
                if(!this.mapMalaltiesLloc.containsKey(id_lloc)){
                    // Copied into an ArrayList because the list from Arrays.asList has a fixed
                    // size, and the addAll in the else branch would throw on it. Example:
                    // patologies 1 and 2 both at lloc 3, with malalties [7] and [7,8], leave lloc
                    // 3 with [7,7,8].
                    this.mapMalaltiesLloc.put(id_lloc,new ArrayList<Integer>(Arrays.asList(ids_malalties)));
                }else{
                    List<Integer> i_malalties=this.mapMalaltiesLloc.get(id_lloc);
                    i_malalties.addAll(Arrays.asList(ids_malalties));
                }
            }

            //Relació de malaltia amb llocs i patologies
            for(Integer id_malaltia:ids_malalties){
                // Same pattern as for llocs: each malaltia gathers the ids of the patologies that
                // list it.
                patologiesList=new ArrayList<>();
                if(!this.mapPatologiesMalaltia.containsKey(id_malaltia)){
                    patologiesList.add(patologia.getId_patologia());
                    this.mapPatologiesMalaltia.put(id_malaltia,patologiesList);
                }else{
                    List<Integer> i_patologies=this.mapPatologiesMalaltia.get(id_malaltia);
                    i_patologies.add(patologia.getId_patologia());
                }

                if(!this.mapLlocsMalaltia.containsKey(id_malaltia)){
                    // Copied for the same reason as the lloc branch, so later patologies can
                    // append their lloc ids to this list.
                    this.mapLlocsMalaltia.put(id_malaltia,new ArrayList<Integer>(Arrays.asList(ids_llocs)));
                }else{
                    List<Integer> i_llocs=this.mapLlocsMalaltia.get(id_malaltia);
                    i_llocs.addAll(Arrays.asList(ids_llocs));
                }
            }
        }

        final_dades();
    }

    @Override
    public void onError() {
        if(this.dialog!=null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }
    }

    @Override
    public void onAllMalaltiesLoad(Map<Integer, DB_malaltia> malalties) {
            this.totesMalaltiesList=malalties;

            final_dades();
        }

    @Override
    public void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> malalties) {
    }

    /**
     * Runs after each of the three loads and continues only when all three fields are set, so
     * init_final runs once, whichever load comes last.
     */
    private void final_dades(){
        Log.i("ediag","final_dades");
        if(this.totesPatologiesList==null){
            Log.i("ediag","no totesPatologiesList");
            return;
        }
        if(this.totesMalaltiesList==null){
            Log.i("ediag","no totesMalaltiesList");
            return;
        }
        if(this.totsLlocsList==null){
            Log.i("ediag","no totsLlocsList");
            return;
        }
        // A load that arrives after the user has left the screen builds nothing.
        if(!isAdded()){
            return;
        }

        init_final();
    }

    /**
     * Looks up the views, starts the three loads and wires the list and button listeners. The
     * loads are started after the fields are reset so that a callback cannot find stale data.
     */
    private void init(View view){
        this.context=this.getContext();

        this.listener=this;
        this.listenerMalalties=this;

        AppController appController=AppController.getInstance();

        Utils utils=new Utils();
        // The last argument tells configuraFragment whether a malaltia id was passed in.
        utils.configuraFragment(this,view,appController.getStringIdioma("atlas"),appController.getStringIdioma("ediagnostico"),this.idMalaltiaActual>0);

        this.lvLlocs=view.findViewById(R.id.lvLlocs);
        this.lvMalalties=view.findViewById(R.id.lvMalalties);
        this.flLlocs=view.findViewById(R.id.flLlocs);
        this.flMalalties=view.findViewById(R.id.flMalalties);


        this.horizontal_recycler_view = view.findViewById(R.id.horizontal_recycler_view);
        this.ivFliperPatologia =view.findViewById(R.id.ivFliperPatologia);

        // A view rebuilt from the back stack loads again, so the screen is built once, by the last
        // of these three loads.
        this.totsLlocsList=null;
        this.totesPatologiesList=null;
        this.totesMalaltiesList=null;
        // All three loads report back to this fragment; listener and listenerMalalties both point
        // to this.
        appController.getAllLlocs(this.listener);
        appController.getAllPatologies(this.listener);
        appController.getAllMalalties(this.listenerMalalties);

        this.lvMalalties.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Finds the malaltia by group key and child index, the same structures the adapter
                // was built from, so positions line up.
                DB_malaltia malaltia = fills.get(grups.get(groupPosition)).get(childPosition);

                // A malaltia not linked to the selected lloc is shown as inactive, and clicking it
                // does nothing.
                if(!malaltiaActiva(malaltia.getId_malaltia())){
                    return false;
                }

                AppController appController=AppController.getInstance();

                // Clicking the selected malaltia again clears the filter and restores the default
                // button text; a new selection gets its title on the button in
                // actualitzarPatologies.
                if(idMalaltiaActual==malaltia.getId_malaltia()){
                    idMalaltiaActual=0;
                    botoMalaltia.setText(appController.getStringIdioma("enfermedad"));
                }else{
                    idMalaltiaActual=malaltia.getId_malaltia();
                }

                // The filtered list changes, so the slide goes back to the start.
                posSlideFotos=0;
                // The adapter keeps its own copy of the selected id for drawing, so it must be set
                // before the redraw.
                adapterMalalties.idMalaltiaActual=idMalaltiaActual;
                adapterMalalties.notifyDataSetChanged();
                // The lloc list is redrawn too, because llocActiu depends on the selected
                // malaltia.
                llocsAdapter.notifyDataSetChanged();

                actualitzarPatologies(true);
                return false;
            }
        });

        this.botoLlocs=view.findViewById(R.id.botoLlocs);
        this.botoLlocs.setText(appController.getStringIdioma("ubicacion"));
        this.botoLlocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two option panels are exclusive: opening one closes the other, and a second
                // click on the same button closes it.
                Boolean visible=(flLlocs.getVisibility()==View.GONE);
                if(visible){
                    flLlocs.setVisibility(View.VISIBLE);
                    flMalalties.setVisibility(View.GONE);
                }else{
                    flLlocs.setVisibility(View.GONE);
                }
            }
        });

        this.lvLlocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // llocsList is the flat list that the adapter shows, so the row position indexes
                // it directly.
                DB_lloc lloc = llocsList.get(position);

                // Llocs not linked to the selected malaltia are inactive and ignore the click.
                if(!llocActiu(lloc.getId_lloc())){
                    return;
                }

                AppController appController=AppController.getInstance();

                // Same toggle as for malalties; here the button text is set right away from the
                // lloc name.
                if(idLlocActual==lloc.getId_lloc()){
                    idLlocActual=0;
                    botoLlocs.setText(appController.getStringIdioma("ubicacion"));
                }else{
                    idLlocActual=lloc.getId_lloc();
                    botoLlocs.setText(lloc.getLloc());
                }

                posSlideFotos=0;
                // Both lists are redrawn, because malaltiaActiva now depends on the new lloc.
                llocsAdapter.notifyDataSetChanged();
                adapterMalalties.notifyDataSetChanged();

                actualitzarPatologies(true);
            }
        });

        this.botoMalaltia=view.findViewById(R.id.botoMalaltia);
        this.botoMalaltia.setText(appController.getStringIdioma("enfermedad"));
        this.botoMalaltia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the lloc button: this opens the malaltia panel and closes the lloc
                // panel.
                Boolean visible=(flMalalties.getVisibility()==View.GONE);
                if(visible){
                    flMalalties.setVisibility(View.VISIBLE);
                    flLlocs.setVisibility(View.GONE);
                }else{
                    flMalalties.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Flattens the llocs into a two-level list: each top-level lloc (id_pare 0) that has
     * patologies, in sorted order, followed right away by its own sorted children that have
     * patologies. A child whose parent has no patologies is dropped along with the parent, and
     * deeper levels are never listed.
     */
    private void preparar_llocs(){
        ArrayList<DB_lloc> grupsLlocs=new ArrayList<>();
        DB_lloc item;
        Iterator it = this.totsLlocsList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            item=(DB_lloc)pair.getValue();
            // First pass: collect only the top-level llocs.
            if(item.getId_pare()==0){
                grupsLlocs.add(item);
            }
        }

        this.llocsList=new ArrayList<>();
        ArrayList<DB_lloc> filles;
        Collections.sort(grupsLlocs);
        for(DB_lloc i:grupsLlocs){
            if(!this.mapPatologiesLloc.containsKey(i.getId_lloc())){
                continue;
            }

            this.llocsList.add(i);

            filles = new ArrayList<>();
            // The whole lloc map is scanned again for each parent, so the work grows with parents
            // times llocs.
            Iterator itFilles = this.totsLlocsList.entrySet().iterator();
            while(itFilles.hasNext()){
                Map.Entry pair = (Map.Entry)itFilles.next();
                item=(DB_lloc)pair.getValue();

                if(item.getId_pare()==i.getId_lloc()){
                    if(!this.mapPatologiesLloc.containsKey(item.getId_lloc())){
                        continue;
                    }
                    filles.add(item);
                }
            }

            if(filles.size()>0){
                Collections.sort(filles);
                this.llocsList.addAll(filles);
            }
        }

        // A new adapter per build, over the list that onItemClick indexes.
        this.llocsAdapter=new LlocsAdapter(this.context,this.llocsList);
        this.lvLlocs.setAdapter(this.llocsAdapter);
    }

    /**
     * Groups the malalties that have patologies under the key id_grup followed by the group name.
     * Example: id_grup 3 and group "X" give "3X". The TreeMap sorts keys as strings, so "10X"
     * comes before "3X".
     */
    private void preparar_malalties(){
        this.fills = new TreeMap<>();
        Iterator it = this.totesMalaltiesList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            DB_malaltia item=(DB_malaltia)pair.getValue();

            if(!this.mapPatologiesMalaltia.containsKey(item.getId_malaltia())){
                continue;
            }

            // Appending the name keeps groups apart that share an id_grup but have different
            // names.
            String key_id=item.getId_grup()+item.getGrup();
            if (!this.fills.containsKey(key_id)) {
                ArrayList<DB_malaltia> l=new ArrayList<>();
                this.fills.put(key_id, l);
            }
            this.fills.get(key_id).add(item);
        }

        this.grups = new ArrayList<>(this.fills.keySet());

        // The adapter gets the selected id at build time; later changes are copied into it by the
        // click listener.
        this.adapterMalalties=new NomsMalaltiesListAdapter(this, this.grups, this.fills,this.idMalaltiaActual);
        this.lvMalalties.setAdapter(this.adapterMalalties);
        this.lvMalalties.setGroupIndicator(null);

        // Opens the group of the malaltia passed in as an argument, found by its key in the sorted
        // key list.
        if(this.idMalaltiaActual>0){
            int id_grup=this.totesMalaltiesList.get(this.idMalaltiaActual).getId_grup();
            this.lvMalalties.expandGroup(this.grups.indexOf(id_grup+this.totesMalaltiesList.get(this.idMalaltiaActual).getGrup()));
        }
    }

    /**
     * Closes the dialog, builds both option lists and the two patologia views, then applies the
     * first filter. Both adapters start on totesPatologiesList until actualitzarPatologies gives
     * them the filtered list.
     */
    private void init_final(){
        if(this.dialog!=null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }

        //Llocs
        preparar_llocs();

        //Malalties
        preparar_malalties();


        this.horizontalAdapter=new HorizontalAdapter(this.totesPatologiesList,this.context);

        // The strip runs vertically in landscape and horizontally otherwise; HorizontalAdapter
        // picks the matching item layout the same way.
        int orientation=getResources().getConfiguration().orientation;
        Log.i("edi","orientation="+String.valueOf(orientation));

        LinearLayoutManager horizontalLayoutManager;
        if(orientation== Configuration.ORIENTATION_LANDSCAPE) {
            horizontalLayoutManager
                            = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        }else{
            horizontalLayoutManager
                    = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        }

        horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);
        horizontal_recycler_view.setAdapter(horizontalAdapter);

        // Scrolls back to the restored slide position after recreation.
        horizontal_recycler_view.scrollToPosition(this.posSlideFotos);

        this.fotosAdapter=new FotoMalaltiesAdapter(this.context,this.totesPatologiesList);
        ivFliperPatologia.setAdapter(fotosAdapter);
        // Swiping the pager makes the shown patologia current, updates the highlight in the strip
        // and logs a select-content event.
        ivFliperPatologia.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i1) {    }
            @Override public void onPageScrollStateChanged(int i) {     }
            @Override public void onPageSelected(int position) {
                // The adapter is read from the pager and checked for null before the cast.
                PagerAdapter adapter=ivFliperPatologia.getAdapter();
                if(adapter==null){
                    return;
                }
                DB_Patologies patologia=((FotoMalaltiesAdapter)adapter).getPatologia(position);

                if(patologia==null){
                    return;
                }

                int prev_pos=posSlideFotos;
                idPatologiaActual=patologia.getId_patologia();
                posSlideFotos=position;

                // The payload only needs to be non-empty: it sends the bind down the partial path,
                // which changes the alpha of the old and new thumbnails without reloading their
                // images.
                horizontal_recycler_view.getAdapter().notifyItemChanged(prev_pos,4533);
                horizontal_recycler_view.getAdapter().notifyItemChanged(position,4533);
                // Keeps the current thumbnail in view while swiping.
                horizontal_recycler_view.scrollToPosition(posSlideFotos);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "patologia"+patologia.getId_patologia());
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, patologia.getTitol());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "patologia");
                AppController.getInstance().mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        // The first update also applies any patologia id passed in the arguments.
        actualitzarPatologies(true);
    }

    /**
     * A malaltia is active when no lloc is selected, or when the selected lloc's malalties include
     * it.
     */
    public Boolean malaltiaActiva(Integer id_malaltia){
        Boolean visible=true;
        if(this.idLlocActual>0){
            visible=this.mapMalaltiesLloc.get(this.idLlocActual).contains(id_malaltia);
        }
        return visible;
    }

    /**
     * The mirror of malaltiaActiva: a lloc is active when no malaltia is selected, or when it is
     * among the selected malaltia's llocs.
     */
    public Boolean llocActiu(Integer id_lloc){
        Boolean visible=true;
        if(this.idMalaltiaActual>0){
            visible=this.mapLlocsMalaltia.get(this.idMalaltiaActual).contains(id_lloc);
        }
        return visible;
    }

    /**
     * Chooses the patologias to show from the two selections, shuffles them and gives the list to
     * both adapters, then sets the current slide and the button texts. checkWithArgs true also
     * picks the current patologia again.
     */
    private void actualitzarPatologies(boolean checkWithArgs){
        ArrayList<DB_Patologies> pat;
        if(this.idMalaltiaActual>0 && this.idLlocActual>0){
            // Both filters set: a copy of the malaltia's patologies kept only where they are also
            // at the lloc. Example: [1,2,5] and [2,5,9] give [2,5]. Copying first keeps retainAll
            // from changing the map's own list.
            List<Integer> patol_lloc_mal=new ArrayList<Integer>(this.mapPatologiesMalaltia.get(this.idMalaltiaActual));
            patol_lloc_mal.retainAll(this.mapPatologiesLloc.get(this.idLlocActual));
            pat=subgrupPatologies(patol_lloc_mal);
        }else if(this.idMalaltiaActual>0){
            pat=subgrupPatologies(new ArrayList<Integer>(this.mapPatologiesMalaltia.get(this.idMalaltiaActual)));
        }
        else if(this.idLlocActual>0){
            pat=subgrupPatologies(new ArrayList<Integer>(this.mapPatologiesLloc.get(this.idLlocActual)));
        }else{
            // With no filter, the full list itself is shuffled in place, not a copy.
            pat=this.totesPatologiesList;
        }

        Collections.shuffle(pat);

        // The adapters exist only once init_final has run.
        if(this.horizontalAdapter!=null) {
            this.horizontalAdapter.setPatologies(pat);
        }

        if(this.fotosAdapter!=null){
            this.fotosAdapter.setPatologies(pat);
        }

        // The id_patologia passed in the arguments is applied once and then removed. Later calls
        // that still have an arguments bundle read 0 for it, and posicio_patologia then gives
        // position 0, whose patologia becomes the current one.
        if(checkWithArgs){
            if(getArguments()!=null){
                this.idPatologiaActual = getArguments().getInt("id_patologia", 0);
                this.posSlideFotos=((HorizontalAdapter)horizontal_recycler_view.getAdapter()).posicio_patologia(this.idPatologiaActual);
                this.idPatologiaActual=pat.get(this.posSlideFotos).getId_patologia();
                getArguments().remove("id_patologia");
                getArguments().remove("id_malaltia");
            }else{
                // Without arguments, the first entry of the shuffled list becomes current.
                this.idPatologiaActual=pat.get(0).getId_patologia();
                this.posSlideFotos=0;
            }
        }

        if(this.ivFliperPatologia==null){
            return;
        }

        // Jumps without animation; the page change still updates state through onPageSelected.
        this.ivFliperPatologia.setCurrentItem(this.posSlideFotos,false);
        if(this.posSlideFotos>0){
            // At position 0 the strip is left where it is.
            this.horizontal_recycler_view.scrollToPosition(this.posSlideFotos);
        }

        // Both option panels close after every filter change.
        this.flMalalties.setVisibility(View.GONE);
        this.flLlocs.setVisibility(View.GONE);

        // The malaltia title is HTML, so it is parsed before it goes on the button; from API N the
        // compact mode flag is passed.
        if(this.idMalaltiaActual>0){
            DB_malaltia malaltia=this.totesMalaltiesList.get(this.idMalaltiaActual);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                botoMalaltia.setText(Html.fromHtml(malaltia.getTitol(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                botoMalaltia.setText(Html.fromHtml(malaltia.getTitol()));
            }
        }

        if(this.idLlocActual>0){
            DB_lloc lloc=this.totsLlocsList.get(this.idLlocActual);
            this.botoLlocs.setText(lloc.getLloc());
        }
    }

    /**
     * Keeps the patologies whose id is in filtre, in the order of totesPatologiesList. A repeated
     * id in the filter adds its patologia only once, because each patologia is checked once.
     */
    private ArrayList<DB_Patologies> subgrupPatologies(List<Integer> filtre){
        ArrayList<DB_Patologies> subgrup=new ArrayList<>();
        for(int i=0;i<this.totesPatologiesList.size();i++){
            DB_Patologies patologia=this.totesPatologiesList.get(i);
            if(filtre.contains(patologia.getId_patologia())){
                subgrup.add(patologia);
            }
        }
        return subgrup;
    }

    /**
     * A null filter, as for a patologia with no malaltia entry, gives an empty list. The order
     * follows the malaltia map's iteration order.
     */
    private List<DB_malaltia> subgrupMalalties(List<Integer> filtre){
        List<DB_malaltia> subgrup=new ArrayList<>();
        if(filtre!=null){
            Iterator it = this.totesMalaltiesList.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry pair = (Map.Entry)it.next();
                DB_malaltia malaltia=(DB_malaltia)pair.getValue();
                if(filtre.contains(malaltia.getId_malaltia())){
                    subgrup.add(malaltia);
                }
            }
        }

        return subgrup;
    }

    /**
     * The order of the result follows the iteration of totsLlocsList, not the order of filtre.
     */
    private List<DB_lloc> subgrupLlocs(List<Integer> filtre){
        List<DB_lloc> subgrup=new ArrayList<>();
        Iterator it = this.totsLlocsList.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            DB_lloc lloc=(DB_lloc)pair.getValue();
            if(filtre.contains(lloc.getId_lloc())){
                subgrup.add(lloc);
            }
        }
        return subgrup;
    }

    /**
     * Thumbnail source order: bundled asset, file in app storage, network thumbnail when online,
     * and otherwise the default drawable.
     */
    private void mostrarMiniaturaPatologia(String img, ImageView ivPatologia){
        AppController appController=AppController.getInstance();

        if(appController.isAssetExists("atlas/"+img)){
            loadAssetsImage(img,ivPatologia);
        }else if(appController.isImageExists(img)){
            loadFilesImage(img,ivPatologia);
        }else if(appController.isOnline()){
            loadInternetImage(img,ivPatologia,true);
        }else{
            loadNoImage(ivPatologia);
        }

    }

    /**
     * The full picture prefers the network whenever the device is online, then the same local
     * sources as the thumbnail.
     */
    private void mostrarImatgePatologia(String img, ImageView ivPatologia){
        AppController appController=AppController.getInstance();

        if(appController.isOnline()){
            loadInternetImage(img,ivPatologia,false);
        }else if(appController.isAssetExists("atlas/"+img)){
            loadAssetsImage(img,ivPatologia);
        }else if(appController.isImageExists(img)){
            loadFilesImage(img,ivPatologia);
        }else{
            loadNoImage(ivPatologia);
        }
    }

    private void loadAssetsImage(String img, ImageView ivPatologia){
        Picasso.get()
                .load("file:///android_asset/atlas/"+img)
                .into(ivPatologia);
    }

    private void loadFilesImage(String img,ImageView ivPatologia){
        // Looks up the image by name in the app's private files directory.
        ContextWrapper cw = new ContextWrapper(this.context);

        File directory = cw.getFilesDir();

        File f=new File(directory.getAbsolutePath() + "/" + img);
        Picasso.get()
                .load(f)
                .into(ivPatologia);
    }

    /**
     * Network thumbnails load the "m_" image at 200x200, center-cropped, into the target from
     * Utils.picassoImageTarget, which is given the image name. Full pictures load the "w_" image.
     */
    private void loadInternetImage(String img,
                                   final ImageView ivPatologia,
                                   boolean thumbnail){
        Utils utils=new Utils();
        if(thumbnail){
            Picasso.get()
                    .load(AppController.getInstance().urlAtlas + "m_" + img)
                    .resize(200,200)
                    .centerCrop()
                    .into(utils.picassoImageTarget(this.context, img,ivPatologia));
        }else{
            // While the full picture downloads, the bundled asset is shown at alpha 50 of 255; if
            // it cannot be read, the default drawable is used.
            Drawable d=null;
            try{
                AssetManager assetManager = this.context.getAssets();
                InputStream inputStream = assetManager.open("atlas/"+img);
                d = Drawable.createFromStream(inputStream, null);
                inputStream.close();
                d.setAlpha(50);
                Log.i("ediag","drawable ok");
            }catch(Exception e){
                d=ContextCompat.getDrawable(getActivity(), R.drawable.enfermedades);
                Log.i("ediag","drawable ko");
            }
                // Both callbacks are empty; a failed download just leaves the placeholder in
                // place.
                Picasso.get()
                        .load(AppController.getInstance().urlAtlas + "w_" + img)
                        .placeholder(d)
                        .into(ivPatologia, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
        }
    }

    private void loadNoImage(ImageView ivPatologia){
        Picasso.get().load(R.drawable.enfermedades).into(ivPatologia);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button pops this fragment off the back stack.
        if(item.getItemId()==android.R.id.home){
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /********************************************************************************************************************************/
    public class LlocsAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<DB_lloc> item;

        private LlocsAdapter(Context context,ArrayList<DB_lloc>item) {
            this.context = context;
            this.item=item;
        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public Object getItem(int i) {
            return item.get(i);
        }

        @Override
        public long getItemId(int i) {
            return item.get(i).getId_lloc();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A new row is inflated on every call, because top-level and child rows need different
            // layouts.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DB_lloc item=this.item.get(position);
            AppController appController=AppController.getInstance();
            if (inflater != null) {

                // Checked on each draw, so the list changes color after notifyDataSetChanged when
                // the malaltia selection changes.
                Boolean _activa=llocActiu(this.item.get(position).getId_lloc());

                if(item.getId_pare()==0) {

                    int resourceId = R.layout.layout_lloc_grup;
                    view = inflater.inflate(resourceId, parent,false);
                    if(view!=null){
                        TextView lblListHeader = view.findViewById(R.id.tvSectionTitle);
                        lblListHeader.setText(item.getLloc());

                        if(_activa){
                            lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.opcioActiva));
                        }else{
                            lblListHeader.setTextColor(ContextCompat.getColor(context, R.color.opcioInActiva));
                        }

                        // The selected lloc uses the configured primaryColor as background with
                        // white text, overriding the active and inactive colors.
                        if(item.getId_lloc()==idLlocActual && idLlocActual>0){
                            view.setBackgroundColor(Color.parseColor(appController.getValor("primaryColor")));
                            lblListHeader.setTextColor(Color.parseColor("#ffffff"));
                        }else{
                            view.setBackgroundColor(Color.parseColor("#f2f2f2"));
                        }
                    }
                }else{
                    int resourceId = R.layout.layout_lloc_item;
                    view = inflater.inflate(resourceId, parent, false);
                    if(view!=null){
                        TextView tvItemTitle = view.findViewById(R.id.tvItemTitle);
                        tvItemTitle.setText(item.getLloc());

                        if(_activa){
                            tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.opcioActiva));
                        }else{
                            tvItemTitle.setTextColor(ContextCompat.getColor(context, R.color.opcioInActiva));
                        }

                        if(item.getId_lloc()==idLlocActual && idLlocActual>0){
                            view.setBackgroundColor(Color.parseColor(appController.getValor("primaryColor")));
                            tvItemTitle.setTextColor(Color.parseColor("#ffffff"));
                        }else{
                            view.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                }
            }
            return view;
        }
    }

    /*************************************************************************************************************/
    private class HorizontalAdapter extends RecyclerView.Adapter<MyViewHolder> {
        ArrayList<DB_Patologies> horizontalList;
        Context context;

        private HorizontalAdapter(ArrayList<DB_Patologies> horizontalList, Context context) {
            this.horizontalList = horizontalList;
            this.context = context;
        }

        private void setPatologies(ArrayList<DB_Patologies> pat){
            this.horizontalList=pat;
            notifyDataSetChanged();
        }

        /**
         * Returns the index of id_patologia in the current list, or 0 when it is missing. Example:
         * the list [4,9,2] gives 1 for id 9, and 0 for id 0.
         */
        private int posicio_patologia(int id_patologia){
            for(int i=0;i<this.horizontalList.size();i++){
                if(this.horizontalList.get(i).getId_patologia()==id_patologia){
                    return i;
                }
            }
            return 0;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a view for the current orientation.
            int orientation=getResources().getConfiguration().orientation;
            // Portrait uses the horizontal item layout and landscape the vertical one, to match
            // the layout manager.
            int layaout=R.layout.horizontal_menu;
            if(orientation==Configuration.ORIENTATION_LANDSCAPE){
                layaout = R.layout.vertical_menu;
            }
            View view= LayoutInflater.from(parent.getContext()).inflate(layaout,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // A bind with a payload only updates the alpha and does not reload the image; one
            // without a payload goes through super, which calls the full bind below.
            if(!payloads.isEmpty()){
                DB_Patologies diagnostic=horizontalList.get(position);
                if(diagnostic.getId_patologia()==idPatologiaActual){
                    holder.imageView.setAlpha(1.0f);
                }else{
                    holder.imageView.setAlpha(0.6f);
                }
            }else{
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final DB_Patologies patologia=horizontalList.get(position);

            // Reads the position at click time, since the row may have moved after binding. Moving
            // the pager also fires onPageSelected when the page changes.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int posit=holder.getAdapterPosition();
                    ivFliperPatologia.setCurrentItem(posit);

                    int prev_pos=posSlideFotos;
                    idPatologiaActual=patologia.getId_patologia();
                    posSlideFotos=posit;

                    horizontal_recycler_view.getAdapter().notifyItemChanged(prev_pos,4533);
                    horizontal_recycler_view.getAdapter().notifyItemChanged(posit,4533);
                }
            });

            // The current thumbnail is drawn fully opaque and the rest at 0.6.
            if(patologia.getId_patologia()==idPatologiaActual){
                holder.imageView.setAlpha(1.0f);
            }else{
                holder.imageView.setAlpha(0.6f);
            }

            // Images are named by patologia id, e.g. 12.jpg; the network variants add the m_ or w_
            // prefix.
            String img=patologia.getId_patologia()+".jpg";

            mostrarMiniaturaPatologia(img,holder.imageView);
        }

        @Override
        public int getItemCount() {
            return horizontalList.size();
        }
    }
    /**
     * Holds the single image view of one strip item.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        private MyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageview);
        }
    }

    /********************************************************************************************************************************/
    public class FotoMalaltiesAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<DB_Patologies> item;

        private FotoMalaltiesAdapter(Context context,ArrayList<DB_Patologies>item) {
            this.context = context;
            this.item=item;
        }

        public DB_Patologies getPatologia(int i){
            return this.item.get(i);
        }

        private void setPatologies(ArrayList<DB_Patologies>item ){
            this.item=item;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * POSITION_NONE makes the pager discard and rebuild every page on notifyDataSetChanged, so
         * setPatologies shows the new list at once.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Inflates with an AppCompat theme around the given context.
            ContextThemeWrapper ctw = new ContextThemeWrapper(this.context, R.style.Theme_AppCompat);
            AppController appController=AppController.getInstance();
            LinearLayout layout = (LinearLayout) LayoutInflater.from(ctw).inflate(R.layout.layout_patologia, collection, false);

            PhotoView ivPatologia=layout.findViewById(R.id.ivPatologia);
            TextView tvTitolPatologia=layout.findViewById(R.id.tvTitolPatologia);
            TextView tvUbicacioPatologia=layout.findViewById(R.id.tvUbicacioPatologia);
            TextView tvDescripcioPatologia=layout.findViewById(R.id.tvDescripcioPatologia);
            tvTitolPatologia.setBackgroundColor(Color.parseColor(appController.getValor("primaryColor")));

            PredicateLayout lineal=layout.findViewById(R.id.glMalalties);
            ImageView ivGroupIndicator=layout.findViewById(R.id.ivGroupIndicator);
            final View bottomSheet=layout.findViewById(R.id.bottom_sheet1);
            // Each new page starts in the shared showInfo state.
            ivGroupIndicator.setSelected(showInfo);
            bottomSheet.setVisibility(showInfo ? View.VISIBLE : View.GONE);

            tvTitolPatologia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title toggles the info sheet, stores the choice in showInfo and
                    // applies it to every page attached to the pager, so neighboring pages match.
                    ivGroupIndicator.setSelected(!ivGroupIndicator.isSelected());
                    showInfo=ivGroupIndicator.isSelected();
                    bottomSheet.setVisibility(ivGroupIndicator.isSelected() ? View.VISIBLE : View.GONE);

                    LinearLayout vg;
                    for(int i=0;i<collection.getChildCount();i++){
                        vg=(LinearLayout) collection.getChildAt(i);
                        vg.findViewById(R.id.bottom_sheet1).setVisibility(showInfo ? View.VISIBLE : View.GONE);
                        vg.findViewById(R.id.ivGroupIndicator).setSelected(showInfo);
                    }
                }
            });

            DB_Patologies patologia = item.get(position);

            // The malaltia ids linked to this patologia, turned into objects; a missing entry
            // gives no labels.
            List<Integer> idsMalalties=mapMalaltiesPatologia.get(patologia.getId_patologia());
            List<DB_malaltia> malaltiesPatologia=subgrupMalalties(idsMalalties);

            // Clears the container before the labels are added.
            lineal.removeAllViews();

            for(int i=0;i<malaltiesPatologia.size();i++){
                final DB_malaltia malaltia=malaltiesPatologia.get(i);

                TextView newTextView = new TextView(this.context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The malaltia with id 175 is shown as plain text rather than parsed HTML, on
                    // a translucent black background, not bold, and without a click handler.
                    if(malaltia.getId_malaltia()!=175){
                        newTextView.setText(Html.fromHtml(malaltia.getTitol(), Html.FROM_HTML_MODE_COMPACT));
                    }
                } else {
                    if(malaltia.getId_malaltia()!=175){
                        newTextView.setText(Html.fromHtml(malaltia.getTitol()));
                    }
                }

                if(malaltia.getId_malaltia()==175){
                    newTextView.setText(malaltia.getTitol());
                }

                newTextView.setTextColor(Color.WHITE);

                newTextView.setTextSize(14.0F);

                if(malaltia.getId_malaltia()!=175){
                    newTextView.setBackgroundColor(Color.parseColor(appController.getValor("primaryColor")));
                    newTextView.setTypeface(null, Typeface.BOLD);
                }else{
                    newTextView.setBackgroundColor(Color.argb(180, 0, 0, 0));
                }

                ViewGroup.LayoutParams newTextViewlp = new ViewGroup.LayoutParams(2, 2);
                newTextView.setPadding(4, 2, 4, 2);
                newTextView.setLayoutParams(newTextViewlp);

                if(malaltia.getId_malaltia()!=175){
                    newTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opening a malaltia needs the host activity to be a NavActivity.
                            NavActivity navActivity=(NavActivity)getActivity();
                            navActivity.mostrarMalaltia(malaltia.getId_malaltia());
                        }
                    });
                }

                lineal.addView(newTextView);
            }

            List<Integer> idsLlocs=mapLlocsPatologia.get(patologia.getId_patologia());
            List<DB_lloc> llocsPatologia=subgrupLlocs(idsLlocs);

            // Builds the location line, e.g. llocs A and B give the localized label followed by ":
            // A, B".
            StringBuilder ubicacio=new StringBuilder();
            ubicacio.append(appController.getStringIdioma("ubicacion"));
            ubicacio.append(": ");
            for(int i=0;i<llocsPatologia.size();i++){
                ubicacio.append(llocsPatologia.get(i).getLloc());
                if(i<llocsPatologia.size()-1){
                    ubicacio.append(", ");
                }
            }
            tvUbicacioPatologia.setText(ubicacio);

            TextView tvDiagnosticPatologia=layout.findViewById(R.id.tvDiagnosticPatologia);
            tvDiagnosticPatologia.setText(appController.getStringIdioma("causada_por")+": ");

            tvTitolPatologia.setText(patologia.getTitol());

            // The description is HTML, parsed the same way as the malaltia titles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDescripcioPatologia.setText(Html.fromHtml(patologia.getTexte(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvDescripcioPatologia.setText(Html.fromHtml(patologia.getTexte()));
            }

            String img=patologia.getId_patologia()+".jpg";

            mostrarImatgePatologia(img,ivPatologia);

            // The page must be added and returned, because isViewFromObject matches pages by
            // identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page that instantiateItem added.
            container.removeView((View) object);
        }

    }

}
