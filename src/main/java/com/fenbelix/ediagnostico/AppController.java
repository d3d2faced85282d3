/*
 * Holds the app's process-wide state and its Firestore loaders: a static instance, a typed wrapper
 * over the default shared preferences, the Firestore and Auth handles, the current language code
 * and an online flag. onCreate must run before anything else, because it sets the instance and the
 * preferences object that every getter and setter uses. Each loader reads one Firestore document,
 * chosen by the current language or by a fixed name, turns its nested maps into model objects and
 * passes them to a listener, or calls the listener's onError. The online flag is read once at
 * start to set Firestore's network mode. It also decides whether downloadPdf opens a saved report
 * or fetches a new one on a worker thread.
 */
package com.fenbelix.ediagnostico;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.fenbelix.ediagnostico.db.DB_Patologies;
import com.fenbelix.ediagnostico.db.DB_diagnosi;
import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.db.DB_lloc;
import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.db.DB_simptoma;
import com.fenbelix.ediagnostico.db.SimptomaValor;
import com.fenbelix.ediagnostico.utils.NetworkChangeReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Later code can reach this single Application object through getInstance, so every screen shares
 * its maps, handles and flags.
 */
public class AppController extends Application {
    /**
     * Language code used as the document id by getAllLlocs, getAllDiagnosi, getAllMalalties,
     * getAllMalaltiesGrup and getAllPatologies; it is loaded from the "idioma" preference in
     * onCreate and changed by set_idioma.
     */
    private String mIdioma = "";
    /**
     * Localized texts looked up by getStringIdioma; downloadPdf and getPaisos read from it, and a
     * key absent from the map yields null.
     */
    public Map<String,String> textes = new HashMap<>();
    private SharedPreferences _preferences;
    /**
     * Firestore handle, assigned in onCreate; it is null before that.
     */
    public FirebaseFirestore dbf;
    /**
     * Auth handle, assigned in onCreate; getFarmsArray takes the user id from it.
     */
    public FirebaseAuth mAuth;
    // The portal's base address: the setting ediag.portal, else the vendor's.
    private String portal = System.getProperty("ediag.portal", "https://www.vendor.example/portal/");
    /**
     * Field initializers run in declaration order, so portal already holds its value when these
     * four addresses are built by appending to it.
     */
    public String urlBanner = portal + "?c=urlB";
    /**
     * downloadPdf appends the user, report and language parameters to this address.
     */
    public String urlReport = portal + "?c=report";
    private String urlLogin = portal + "?c=appLogin";
    public String urlClients = portal + "clients/";
    // The atlas images' base address: the setting ediag.images, else the vendor's.
    public String urlAtlas = System.getProperty("ediag.images", "https://images.example/common/atlas/web/");
    public FirebaseAnalytics mFirebaseAnalytics;
    private Locale myLocale;
    private AssetManager assetManager;
    /**
     * Connectivity flag, computed once in onCreate and afterwards changed only through setOnline.
     */
    private boolean mOnline;
    /**
     * Set in onCreate; getInstance returns null before the platform has created the application.
     */
    private static AppController mInstance;
    /**
     * Kept so onTerminate can unregister the same receiver object that onCreate registered.
     */
    private BroadcastReceiver networkChangeReceiver;

    public String getUrlLogin() {
        return urlLogin;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so any code reached from the rest of onCreate can already use
        // getInstance.
        mInstance = this;
        // Must come before getValor and the setValor calls below, which all dereference
        // _preferences.
        _preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mIdioma = getValor("idioma");
        assetManager = getResources().getAssets();

        // These keys are reset on every process start, so symptom selections and display switches
        // from an earlier run do not carry over.
        setValor("ids_simptomes_actuals", "");
        setValor("ids_tots_simptomes", "");
        setValor("ids_simptomes_importants", "");
        setValor("mostrarSimptomesTruges", false);
        setValor("ageSelection", true);

        dbf = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // Obtain the FirebaseAnalytics instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both analytics values come from stored preferences; with no "id_user" stored,
        // getValorInt returns 0 and the user id sent is the string "0".
        mFirebaseAnalytics.setUserProperty("activity", this.getValor("activity"));
        mFirebaseAnalytics.setUserId(String.valueOf(getValorInt("id_user")));

        // The filter subscribes the receiver registered at the end of onCreate to connectivity
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Online only when an active network exists and reports itself connected; a null active
        // network counts as offline.
        mOnline = activeNetwork != null && activeNetwork.isConnected();

        Log.i("ediag","online=" + mOnline);
        // Firestore's network mode is matched to the start-up connectivity; while it is disabled,
        // Firestore reads are served from its local cache.
        if(this.isOnline()){
            dbf.enableNetwork();
        }else{
            dbf.disableNetwork();
        }
        this.networkChangeReceiver = new NetworkChangeReceiver();
        // Registered on the application context, so the receiver stays active for the life of the
        // process rather than of any one screen.
        this.registerReceiver(this.networkChangeReceiver, filter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform does not call onTerminate on real devices, so in practice the receiver
        // stays registered until the process ends.
        this.unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Tests for an asset by trying to open it: a successful open means the file exists, and an
     * IOException means it does not. The stream is closed either way, and an error while closing
     * is ignored.
     */
    public boolean isAssetExists(String filename) {
        boolean exist = false;
        InputStream stream = null;

        try {
            stream = this.assetManager.open(filename);
            if (stream != null) exist = true;
        } catch (IOException e) {
            //not found
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    //error closing it
                }
            }
        }

        return exist;
    }

    /**
     * Checks for a file under the app's internal files directory; the name is joined with "/" and
     * may include subfolders, and the full path is logged before the result is returned.
     */
    public boolean isImageExists(String fileName){
        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getFilesDir();
        File mypath = new File(directory.getAbsolutePath() + "/" + fileName);
        Log.i("ediag",mypath.getAbsolutePath() + " exists=" + mypath.exists());
        return mypath.exists();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static synchronized AppController getInstance(){
        return mInstance;
    }

    /**
     * Plain map lookup, so an unknown key, or a call made before the texts are filled, returns
     * null rather than a fallback text.
     */
    public String getStringIdioma(String clau){
        return textes.get(clau);
    }

    public String get_idioma(){
        return mIdioma;
    }
    /**
     * Always returns the same three-letter code, whatever mIdioma holds.
     */
    public String get_idioma_3(){
        return "esp";
    }

    /**
     * Updates the in-memory code and the stored preference together, so the loaders and the next
     * start use the new language; it changes neither the resource locale nor the loaded texts.
     */
    public void set_idioma(String idioma){
        this.mIdioma = idioma;
        setValor("idioma",idioma);
        Log.i("set_idioma", idioma);
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getValor at once.
     */
    public void setValor(String param, String valor){
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(param,valor);
        editor.apply();
    }

    /**
     * The Integer is unboxed for putInt, so passing null throws a NullPointerException.
     */
    public void setValor(String param, Integer valor){
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putInt(param,valor);
        editor.apply();
    }

    /**
     * Same as the Integer overload: a null Boolean fails while being unboxed.
     */
    public void setValor(String param, Boolean valor){
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putBoolean(param,valor);
        editor.apply();
    }

    /**
     * Returns "" when the key is absent; a key stored with another type makes SharedPreferences
     * throw a ClassCastException.
     */
    public String getValor(String param){
        return _preferences.getString(param,"");
    }

    /**
     * Defaults to false for an absent key.
     */
    public Boolean getValorBool(String param){
        return _preferences.getBoolean(param,false);
    }

    /**
     * Same as getValorBool but defaults to true, for switches that start out on.
     */
    public Boolean getValorBoolDefTrue(String param){
        return _preferences.getBoolean(param,true);
    }


    /**
     * Defaults to 0 for an absent key, which onCreate passes on as the analytics user id.
     */
    public Integer getValorInt(String param){
        return _preferences.getInt(param,0);
    }

    /**
     * Replaces the locale in the application's resource configuration, so resources looked up
     * afterwards use the given language; mIdioma and the preference are left untouched.
     */
    public void setLocale(String lang) {
        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Callback that reports only whether a download succeeded.
     */
    public interface OnDownloadTaskCompleted {
        void onDownloadCompleted(Boolean success);
    }

    /**
     * Callback that reports success together with an integer id.
     */
    public interface OnUpdateTaskCompleted{
        void onTaskCompleted(Boolean success, int id);
    }

    /**
     * Reads the llocs document for the current language. Each top-level field holds a map with
     * id_lloc, id_pare and lloc, and the result is keyed by id_lloc. The field names themselves
     * are used only to reach the values, so two entries with the same id_lloc leave only the last
     * one read.
     */
    public void getAllLlocs(final DadesAtlasListener listener){
        dbf.collection("llocs").document(mIdioma)
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        ArrayMap<Integer, DB_lloc> llocs = new ArrayMap<>();
                        Map<String, Object> mm = task.getResult().getData();
                        Object[] ids = mm.keySet().toArray();
                        for(int i=0; i<ids.length; i++){
                            Map<String, Object> m = (Map<String, Object>)mm.get(ids[i].toString());
                            // Firestore returns whole numbers as Long, so they are parsed through
                            // their text form: a stored 12 becomes "12" and then the Integer 12.
                            DB_lloc lloc = new DB_lloc(
                                Integer.valueOf(m.get("id_lloc").toString()),
                                Integer.valueOf(m.get("id_pare").toString()),
                                m.get("lloc").toString()
                            );
                            llocs.put(lloc.getId_lloc(), lloc);
                        }
                        Log.i("ediag","llocs carregats");
                        listener.onLlocsCarregats(llocs);
                    } else {
                        // A failed read calls onError before the exception is logged; the listener
                        // gets no details of the failure.
                        listener.onError();
                        Log.w("ediag", "Error getting documents.", task.getException());
                    }
                }
            });
    }

    /**
     * Builds diagnosis texts keyed by disease id from the diagnosi document for the current
     * language. A successful read of an absent document returns null data, which is reported
     * through onError like a failed read.
     */
    public void getAllDiagnosi(final DiagnosiListener listener){
        dbf.collection("diagnosi").document(mIdioma)
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        Map<String, Object> mm = task.getResult().getData();
                        if(mm == null){
                            Log.w("ediag", "Error getting documents.", task.getException());
                            listener.onError();
                        }else{
                            ArrayMap<Integer, DB_diagnosi> llista_diagnosi = new ArrayMap<>();
                            for (Map.Entry<String, Object> entry : mm.entrySet()) {
                                Map<String, Object> m = (Map<String, Object>) entry.getValue();

                                DB_diagnosi diagnosi = new DB_diagnosi();
                                // id_malaltia is required, while descripcio and texte are set only
                                // when present, so a missing field leaves whatever DB_diagnosi
                                // holds by default.
                                diagnosi.setId_malaltia(Integer.parseInt(m.get("id_malaltia").toString()));
                                if(m.get("descripcio") != null){
                                    diagnosi.setDescripcio(m.get("descripcio").toString());
                                }
                                if(m.get("texte") != null){
                                    diagnosi.setTexte(m.get("texte").toString());
                                }
                                llista_diagnosi.put(Integer.valueOf(m.get("id_malaltia").toString()), diagnosi);
                            }
                            Log.i("333", "getAllDiagnosi ok");
                            listener.onAllDiagnosiLoad(llista_diagnosi);
                        }
                    } else {
                        Log.w("ediag", "Error getting documents.", task.getException());
                        listener.onError();
                    }
                }
            });
    }

    /**
     * Loads every disease from the malalties document for the current language into a map keyed by
     * id_malaltia. Unlike getAllDiagnosi, there is no check here for absent data.
     */
    public void getAllMalalties(final MalaltiesListener listener){
        dbf.collection("malalties").document(mIdioma)
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        Map<String, Object> mm = task.getResult().getData();
                        ArrayMap<Integer, DB_malaltia> llista_malalties = new ArrayMap<>();
                        for (Map.Entry<String, Object> entry : mm.entrySet()) {
                            Map<String, Object> m = (Map<String, Object>) entry.getValue();

                            // The two ids are parsed from their text form. The text fields are
                            // cast directly, so a missing field gives null, and a non-string value
                            // throws ClassCastException inside the callback.
                            DB_malaltia malaltia = new DB_malaltia(
                                Integer.valueOf(m.get("id_malaltia").toString()),
                                Integer.valueOf(m.get("id_grup").toString()),
                                (String)m.get("grup"),
                                (String)m.get("titol"),
                                (String)m.get("noms_alternatius"),
                                (String)m.get("descripcio"),
                                false
                            );
                            // The six detail texts are optional and are copied only when present.
                            if(m.get("causes") != null){
                                malaltia.setCauses(m.get("causes").toString());
                            }
                            if(m.get("control") != null){
                                malaltia.setControl(m.get("control").toString());
                            }
                            if(m.get("diagnostic") != null){
                                malaltia.setDiagnostic(m.get("diagnostic").toString());
                            }
                            if(m.get("info") != null){
                                malaltia.setInfo(m.get("info").toString());
                            }
                            if(m.get("simptomes") != null){
                                malaltia.setSimptomes(m.get("simptomes").toString());
                            }
                            if(m.get("tractament") != null){
                                malaltia.setTractament(m.get("tractament").toString());
                            }
                            // Any exception while reading or storing patologies is swallowed,
                            // leaving that disease without them while the rest of the load
                            // continues.
                            try{
                                if(m.get("patologies") != null) malaltia.setPatologies((Map<String, String>)m.get("patologies"));
                            }catch(Exception ex){

                            }

                            llista_malalties.put(Integer.valueOf(m.get("id_malaltia").toString()), malaltia);
                        }
                        Log.i("333", "getAllMalaltiesGrup ok");
                        listener.onAllMalaltiesLoad(llista_malalties);
                    } else {
                        Log.w("ediag", "Error getting documents.", task.getException());
                        listener.onError();
                    }
                }
            });
    }

    /**
     * Builds the photo list from the fotos document for the current language. Each entry's llocs
     * and malalties are lists of numeric strings turned into Integer arrays, while id_patologia,
     * titol and texte are required. The list follows the order in which the document map yields
     * its fields and is not sorted.
     */
    public void getAllPatologies(final DadesAtlasListener listener){
        dbf.collection("fotos").document(mIdioma)
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        ArrayList<DB_Patologies> fotos = new ArrayList<DB_Patologies>();
                        Map<String, Object> mm = task.getResult().getData();
                        for(String key: mm.keySet()){
                            Map<String, Object> m = (Map<String, Object>) mm.get(key);
                            ArrayList<String> llocs = (ArrayList<String>) m.get("llocs");
                            ArrayList<String> malalties = (ArrayList<String>) m.get("malalties");
                            Integer[] ids_llocs = convertToInteger(llocs);
                            Integer[] ids_malalties = convertToInteger(malalties);

                            DB_Patologies foto = new DB_Patologies(
                                    Integer.valueOf(m.get("id_patologia").toString()),
                                    m.get("titol").toString(),
                                    m.get("texte").toString(),
                                    ids_llocs,
                                    ids_malalties
                            );
                            fotos.add(foto);
                        }
                        listener.onAllPatologiesLoad(fotos);
                    } else {
                        listener.onError();
                        Log.w("ediag", "Error getting documents.", task.getException());
                    }
                }
            });
        Log.i("ediag","patologies carregats");
    }

    /**
     * Parses each string as a decimal integer, keeping its position: ["3","17"] becomes [3,17]. A
     * non-numeric entry throws NumberFormatException, a null list throws NullPointerException, and
     * an empty list gives an empty array.
     */
    private Integer[] convertToInteger(ArrayList<String> arr_str){
        Integer[] arr_int = new Integer[arr_str.size()];
        for(int i = 0; i < arr_str.size(); i++){
            arr_int[i] = Integer.valueOf(arr_str.get(i));
        }
        return arr_int;
    }

    /**
     * Reads the country list from the fixed dades/paisos document, keeping the order of its paisos
     * array. Each country's display name is the localized text under "ref_pais_" plus its ref, so
     * ref 7 looks up "ref_pais_7", and it is null if that text is absent.
     */
    public void getPaisos(final EdiagnosticoListener listener){
        dbf.collection("dades").document("paisos")
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        ArrayList<Pais> paisos_dades = new ArrayList<>();
                        Map<String, Object> mm = task.getResult().getData();
                        ArrayList<Map<String, Object>> aa = (ArrayList<Map<String, Object>>)mm.get("paisos");
                        for(int i = 0; i<aa.size(); i++){
                            Map<String, Object> m = aa.get(i);
                            Pais pais = new Pais(
                                    m.get("ref").toString(),
                                    getStringIdioma("ref_pais_"+m.get("ref").toString()),
                                    m.get("malalties").toString()
                            );
                            paisos_dades.add(pais);
                        }
                        listener.onPaisosLoad(paisos_dades);
                    } else {
                        Log.w("ediag", "Error getting documents.", task.getException());
                        listener.onError();
                    }
                 }
            });
    }

    /**
     * Same source and parsing as getAllMalalties, without patologies, but the diseases are grouped
     * for display. A null id list keeps every disease; otherwise only the listed ids are kept.
     */
    public void getAllMalaltiesGrup(final MalaltiesListener listener, ArrayList<Integer> ids_malalties){
        dbf.collection("malalties").document(mIdioma)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            Map<String, Object> mm = task.getResult().getData();
                            TreeMap<String, List<DB_malaltia>> map = new TreeMap<>();
                            for (Map.Entry<String, Object> entry : mm.entrySet()) {
                                Map<String, Object> m = (Map<String, Object>) entry.getValue();
                                if(ids_malalties == null || ids_malalties.contains(Integer.valueOf(m.get("id_malaltia").toString()))){
                                    DB_malaltia malaltia = new DB_malaltia(
                                            Integer.valueOf(m.get("id_malaltia").toString()),
                                            Integer.valueOf(m.get("id_grup").toString()),
                                            (String)m.get("grup"),
                                            (String)m.get("titol"),
                                            (String)m.get("noms_alternatius"),
                                            (String)m.get("descripcio"),
                                            false
                                    );
                                    if(m.get("causes") != null){
                                        malaltia.setCauses(m.get("causes").toString());
                                    }
                                    if(m.get("control") != null){
                                        malaltia.setControl(m.get("control").toString());
                                    }
                                    if(m.get("diagnostic") != null){
                                        malaltia.setDiagnostic(m.get("diagnostic").toString());
                                    }
                                    if(m.get("info") != null){
                                        malaltia.setInfo(m.get("info").toString());
                                    }
                                    if(m.get("simptomes") != null){
                                        malaltia.setSimptomes(m.get("simptomes").toString());
                                    }
                                    if(m.get("tractament") != null){
                                        malaltia.setTractament(m.get("tractament").toString());
                                    }
                                    // The group key is the group id followed by its name; id_grup
                                    // 2 and grup "X" give "2X", and a null name gives "2null". The
                                    // TreeMap sorts these keys as text, so "10Y" comes before
                                    // "2X".
                                    String grup = malaltia.getId_grup() + malaltia.getGrup();
                                    if(!map.containsKey(grup)){
                                        map.put(grup, new ArrayList<DB_malaltia>());
                                    }
                                    map.get(grup).add(malaltia);
                                }
                            }
                            for (Map.Entry<String, List<DB_malaltia>> entry : map.entrySet()) {
                                // Each group's list is sorted by title, ignoring case, after all
                                // diseases have been collected.
                                Collections.sort(entry.getValue(), new Comparator<DB_malaltia>() {
                                    @Override
                                    public int compare(DB_malaltia f1, DB_malaltia f2) {
                                        return f1.getTitol().compareToIgnoreCase(f2.getTitol());
                                    }
                                });
                            }
                            Log.i("333", "getAllMalaltiesGrup ok");
                            listener.onAllMalaltiesGrupLoad(map);
                        } else {
                            listener.onError();
                            Log.w("ediag", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    /**
     * Reads the fixed dades/simptomes document, whose simptomes array holds four-part strings
     * separated by dashes. Parts 1 and 2 form the key, and parts 0 and 3 are appended to the
     * parallel lists s and v, so index i of s pairs with index i of v. For example, "5-12-3-80"
     * files 5 and 80 under "12-3". An entry with fewer than four parts throws an
     * ArrayIndexOutOfBoundsException, and a non-numeric part 0 or 3 throws a
     * NumberFormatException.
     */
    public void getSimptomesMalaltiaEdat(final EdiagnosticoListener listener){

        dbf.collection("dades").document("simptomes")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            HashMap<String,SimptomaValor> llista_simptomesedat = new HashMap<>();
                            DocumentSnapshot dsi = task.getResult();
                            // A null snapshot skips parsing, and the listener still receives an
                            // empty map.
                            if(dsi != null) {
                                Map<String, Object> mm = dsi.getData();
                                ArrayList<String> simptomes = (ArrayList<String>) mm.get("simptomes");
                                for (int i = 0; i < simptomes.size(); i++) {
                                    String[] s = simptomes.get(i).split("-");
                                    String key = s[1] + "-" + s[2];
                                    if (!llista_simptomesedat.containsKey(key)) {
                                        llista_simptomesedat.put(key, new SimptomaValor());
                                    }
                                    SimptomaValor obj = llista_simptomesedat.get(key);
                                    obj.s.add(Integer.valueOf(s[0]));
                                    obj.v.add(Integer.valueOf(s[3]));
                                }
                            }
                            Log.i("ediag","simptomed edat ok");
                            listener.onSimptomesMalaltiaEdat(llista_simptomesedat);
                        } else {
                            listener.onError();
                            Log.w("ediag", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    /**
     * The language is passed in rather than taken from mIdioma, so callers can load symptoms for
     * another language; the result is keyed by id_simptoma.
     */
    public void getSimptomes(final EdiagnosticoListener listener, String idioma){
        dbf.collection("simptomes").document(idioma)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot dsi = task.getResult();
                            // A language without a symptoms document reports an error.
                            if(dsi != null && dsi.exists()){
                                Map<String, Object> mm = dsi.getData();
                                Map<Integer, DB_simptoma> llista_simptomes = new ArrayMap<Integer, DB_simptoma>();
                                for (Map.Entry<String, Object> entry : mm.entrySet()) {
                                    Map<String, Object> m = (Map<String, Object>) entry.getValue();
                                    DB_simptoma simptoma = new DB_simptoma(
                                        Integer.valueOf(m.get("id_simptoma").toString()),
                                        Integer.valueOf(m.get("id_grup").toString()),
                                        (String)m.get("simptoma"),
                                        false
                                    );
                                    llista_simptomes.put(simptoma.getId_simptoma(), simptoma);
                                }
                                listener.onSimptomesLoaded(llista_simptomes);
                                Log.i("ediag","getSimptomes ok");
                            }else{
                                listener.onError();
                            }
                        } else {
                            listener.onError();
                            Log.w("ediag", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    /**
     * Loads symptom groups into the same DB_simptoma type as symptoms: id_grup fills both id
     * arguments, grup supplies the text, and the last argument is true here but false in
     * getSimptomes. The map is keyed by id_grup.
     */
    public void getGrupsSimptomes(final EdiagnosticoListener listener, String idioma){
        dbf.collection("grups_simptomes").document(idioma)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot dsi = task.getResult();
                            // As for the symptoms, a language without a groups document reports an
                            // error.
                            if(dsi != null && dsi.exists()){
                                Map<String, Object> mm = dsi.getData();

                                Map<Integer, DB_simptoma> llista_simptomes = new ArrayMap<Integer, DB_simptoma>();
                                for (Map.Entry<String, Object> entry : mm.entrySet()) {
                                    Map<String, Object> m = (Map<String, Object>) entry.getValue();
                                    DB_simptoma simptoma = new DB_simptoma(
                                            Integer.valueOf(m.get("id_grup").toString()),
                                            Integer.valueOf(m.get("id_grup").toString()),
                                            (String)m.get("grup"),
                                            true
                                    );
                                    llista_simptomes.put(simptoma.getId_simptoma(), simptoma);
                                }
                                Log.i("ediag","grups simptomes ok");
                                listener.onGrupsSimptomesLoaded(llista_simptomes);
                            }else{
                                listener.onError();
                            }
                        } else {
                            listener.onError();
                            Log.w("ediag", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    /**
     * Lists the farms in the signed-in user's farms subcollection, so it needs a signed-in user,
     * because the path uses mAuth.getUid(). The result is sorted by granja with a case-sensitive
     * compareTo, so "Zeta" sorts before "alfa".
     */
    public void getFarmsArray(final FarmsListener listener){
        dbf.collection("users").document(this.mAuth.getUid()).collection("farms")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            ArrayList<DB_farm> farms = new ArrayList<>();
                            Log.i("333", "getFarmsArray ok");
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                DB_farm farm = document.toObject(DB_farm.class);
                                // toObject fills only stored fields, so the document id is copied
                                // in separately to keep each farm tied to its Firestore document.
                                farm.id_farm = document.getId();
                                farms.add(farm);
                            }
                            Collections.sort(farms, new Comparator<DB_farm>() {
                                @Override
                                public int compare(DB_farm f1, DB_farm f2) {
                                    return f1.granja.compareTo(f2.granja);
                                }
                            });
                            listener.onAllFarmsLoad(farms);
                        } else {
                            // Unlike the other loaders, this one passes the exception's message to
                            // the listener.
                            listener.onError(task.getException().getMessage());
                            Log.w("ediag", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    public boolean isOnline() {
        return mOnline;
    }

    /**
     * Changes only the flag; Firestore's network mode is set only in onCreate, so this affects
     * later isOnline checks such as the one in downloadPdf.
     */
    public void setOnline(boolean online) {
        this.mOnline = online;
    }

    /**
     * Offline, opens the report saved earlier under the private "reports" directory as
     * reportId.pdf, or shows the no_conexio text if no copy exists. Online, it shows a progress
     * dialog and downloads the report on a new thread. That thread overwrites the saved copy and
     * then opens it.
     */
    public void downloadPdf(final Context context, final String reportId, final String fitxer){
        if(!this.isOnline()){
            ContextWrapper cw = new ContextWrapper(context);
            File destinationDir = cw.getDir("reports", Context.MODE_PRIVATE);
            File file = new File(destinationDir, reportId+".pdf");
            if(file.exists()){
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FileProvider turns the private file into a content URI, and the
                    // read-permission flag lets the external PDF viewer open it.
                    Uri uri = FileProvider.getUriForFile(context, "com.fenbelix.ediagnostico.provider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    context.startActivity(intent);
                }catch(ActivityNotFoundException e){
                    // Shown when no installed app can handle a PDF view intent.
                    Toast.makeText(context, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, this.getStringIdioma("no_conexio"), Toast.LENGTH_SHORT).show();
            }
        }else{
            // An indeterminate progress dialog with localized title and message, dismissed by the
            // worker thread when the download ends or fails.
            final ProgressDialog progress = ProgressDialog.show(context,
                    this.getStringIdioma("espera")+"...", this.getStringIdioma("descargando"), true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request carries the stored user id, the report id and the current
                        // language as query parameters: user 42 and report 9 give urlReport
                        // followed by "&u=42&r=9&l=" and the language code.
                        String fileUrl = urlReport + "&u=" +  AppController.getInstance().getValorInt("id_user")+"&r="+reportId+"&l="+AppController.getInstance().get_idioma();
                        Log.i("ediag",fileUrl);
                        URL url = new URL(fileUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Uses POST, although every parameter travels in the query string and no
                        // request body is written.
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setUseCaches(false);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();

                        ContextWrapper cw = new ContextWrapper(context);
                        File destinationDir = cw.getDir("reports", Context.MODE_PRIVATE);
                        if(!destinationDir.exists()){
                            destinationDir.mkdir();
                        }
                        // Named after the report id so a later offline call finds the same file;
                        // an earlier copy of that report is replaced.
                        File fout = new File(destinationDir, reportId+".pdf");
                        // The file, the response and the connection are closed on every path.
                        try (FileOutputStream fileOutput = new FileOutputStream(fout);
                             InputStream inputStream = urlConnection.getInputStream()) {
                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;
                            // Copies the response in chunks of up to 1024 bytes until read signals
                            // the end of the stream.
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutput.write(buffer, 0, bufferLength);
                            }
                        } finally {
                            urlConnection.disconnect();
                        }

                        // The dialog is closed before the viewer starts, so it never stays up
                        // behind the PDF.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // Same intent as the offline path, now pointing at the file just written.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(context, "com.fenbelix.ediagnostico.provider", fout);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // This thread has no looper: the toast is shown from the main one.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (IOException e) {
                        // On a network or file error, the dialog is closed and no viewer opens;
                        // apart from the stack trace, nothing is reported.
                        e.printStackTrace();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    } catch (Exception e){
                        // Any other failure, such as one from FileProvider or the URL, is handled
                        // the same way: the dialog closes and nothing else is shown.
                        e.printStackTrace();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                }
            }).start();
        }
    }
}
