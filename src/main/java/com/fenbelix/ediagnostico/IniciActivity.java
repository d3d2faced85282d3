/*
 * Start screen that themes itself from stored colors, loads the interface texts for the current
 * language from the Firestore 'textes' collection, and opens NavActivity sections from five
 * buttons. After the texts arrive, the first launch for a language requests eight sets of
 * reference data through AppController, and each listener callback sets one of the m_ flags. Once
 * all eight are set (or at once on later launches), farms kept in the local database are uploaded
 * one at a time to the user's Firestore area together with their reports and images, and each farm
 * is removed locally after its write succeeds. A single ProgressDialog shown in onCreate covers
 * this whole chain and is dismissed when no farms remain or when a step reports failure.
 */
package com.fenbelix.ediagnostico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.fenbelix.ediagnostico.db.DBController;
import com.fenbelix.ediagnostico.db.DB_Patologies;
import com.fenbelix.ediagnostico.db.DB_Report;
import com.fenbelix.ediagnostico.db.DB_diagnosi;
import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.db.DB_lloc;
import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.db.DB_simptoma;
import com.fenbelix.ediagnostico.db.SimptomaValor;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements all four listener interfaces itself, so the results of the AppController loads
 * started in loadInicialIdioma come back to the callbacks at the bottom of the class.
 */
public class IniciActivity extends AppCompatActivity implements DadesAtlasListener,MalaltiesListener,EdiagnosticoListener,DiagnosiListener{
    /**
     * Shown in onCreate before any loading starts. Every path that ends start-up work dismisses it
     * only if it is still showing and the activity is not finishing, which avoids touching a
     * dialog whose window is going away.
     */
    private ProgressDialog dialog = null;
    private LinearLayout lnLogin;

    /**
     * Used only by addMessage, to call the 'crearPdf' callable function.
     */
    private FirebaseFunctions mFunctions;


    /*Atlas*/
    private DadesAtlasListener listener;
    /*  Malalties  */
    private MalaltiesListener listenerMalalties;
    /*  Diagnosi  */
    private EdiagnosticoListener ediagnosticoListener;
    /* Diagnosi di cliniqua */
    private DiagnosiListener listenerDiagnosi;
    /*Idiomes*/
    private ArrayAdapter<String> idiomesAdapter;
    private ArrayList<String> refIdiomes = new ArrayList<>();
    private ArrayList<String> idiomes = new ArrayList<>();
    private Button botoAtlas,botoEdiag,botoMalalties,botoReports,botoFarms;
    private Context context;
    private TextView tvSponsored;
    private TextView tvTerms;
    private TextView tvInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme( R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inici);
        // The dialog has an empty title and message; it stays up while the texts, the reference
        // data and the farm upload are in progress.
        dialog = ProgressDialog.show(this, "", "", true);
        lnLogin = (LinearLayout)findViewById(R.id.lnLogin);
        context = this;
        mFunctions = FirebaseFunctions.getInstance();
        // The four listener fields all point to this activity; loadInicialIdioma passes them to
        // the AppController loaders.
        listener = this;
        listenerMalalties = this;
        ediagnosticoListener = this;
        listenerDiagnosi = this;
        AppController appController = AppController.getInstance();
        // An empty primaryColor means no custom theme is stored, and the default colors stay. When
        // it is set, primaryLightColor and primaryDarkColor are read as well, and Color.parseColor
        // throws IllegalArgumentException on any value that is not a valid color string.
        String primaryColor = appController.getValor("primaryColor");
        if( ! primaryColor.contentEquals("") ){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appController.getValor("primaryColor"))));
            getWindow().getDecorView().setBackgroundColor(Color.parseColor(appController.getValor("primaryLightColor")));
            // The status bar color can only be set from API 21 (Lollipop) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(Color.parseColor(appController.getValor("primaryLightColor")));
            }
        }
        // Starts the asynchronous text load that drives the rest of start-up. Its callback runs on
        // the main thread only after onCreate returns, so the buttons that carregar_textes labels
        // are already looked up below by then.
        carregar_textes_idioma();
        botoAtlas = (Button) findViewById(R.id.botoAtlas);
        // Each button opens NavActivity with a different 'apartat' extra: 0 from botoMalalties, 1
        // from botoAtlas, 2 from botoEdiag, 3 from botoFarms, 4 from botoReports.
        botoAtlas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NavActivity.class);
                intent.putExtra("apartat", 1);
                startActivity(intent);
            }
        });
        botoMalalties= (Button) findViewById(R.id.botoMalalties);
        botoMalalties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NavActivity.class);
                intent.putExtra("apartat", 0);
                startActivity(intent);
            }
        });
        botoEdiag= (Button) findViewById(R.id.botoEdiag);
        botoEdiag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NavActivity.class);
                intent.putExtra("apartat", 2); // inicialitzem dianosi
                startActivity(intent);
            }
        });
        botoReports= (Button) findViewById(R.id.botoReports);
        botoReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NavActivity.class);
                intent.putExtra("apartat", 4);
                startActivity(intent);
            }
        });
        botoFarms= (Button) findViewById(R.id.botoFarms);
        botoFarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NavActivity.class);
                intent.putExtra("apartat", 3);
                startActivity(intent);
            }
        });
        tvSponsored = (TextView)findViewById(R.id.tvSponsored);
        tvTerms = (TextView)findViewById(R.id.tvTerms);
        tvInfo = (TextView)findViewById(R.id.tvInfo);
        ImageView iv = (ImageView)findViewById(R.id.ivImage);
        // The logo is read from logo.png in the app's private 'logos' directory.
        // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache, so a replaced file is shown
        // on the next load instead of a cached bitmap.
        ContextWrapper cw = new ContextWrapper(this.getApplicationContext());
        File directory = cw.getDir("logos", Context.MODE_PRIVATE);
        File imageFile = new File(directory, "logo.png");
        Picasso.get().load(imageFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(iv);
        // Uses the same condition as the action bar block, so the buttons keep their layout colors
        // when no theme is stored.
        if( ! primaryColor.contentEquals("") ) {
            botoAtlas.setBackgroundColor(Color.parseColor(appController.getValor("primaryDarkColor")));
            botoEdiag.setBackgroundColor(Color.parseColor(appController.getValor("primaryDarkColor")));
            botoMalalties.setBackgroundColor(Color.parseColor(appController.getValor("primaryDarkColor")));
            botoReports.setBackgroundColor(Color.parseColor(appController.getValor("primaryDarkColor")));
            botoFarms.setBackgroundColor(Color.parseColor(appController.getValor("primaryDarkColor")));
        }
    }
    /**
     * One flag per request started in loadInicialIdioma, each set by the matching callback. They
     * are instance fields, so a recreated activity starts with all eight false. onError sets none
     * of them, so a source that fails leaves its flag false and final_dades does not proceed.
     */
    private boolean m_llocs=false,m_patologies=false,m_malalties=false,m_simptomes = false,m_simptomes_edat=false,m_grups_simptomes=false,m_paisos = false,m_diagnosi=false;

    /**
     * Writes one farm to users/<uid>/farms/<id_farm> with set, which replaces any document already
     * at that path. On success it moves on to that farm's reports and then to the next farm.
     */
    private void save_bd_farm_to_firestore(DB_farm db_farm ){
        final AppController appController = AppController.getInstance();
        final DBController controller = new DBController(this);
        Map<String, Object> docData = new ArrayMap<>();
        docData.put("granja", db_farm.granja);
        docData.put("heads", db_farm.heads);
        docData.put("lat", db_farm.lat);
        docData.put("lng", db_farm.lng);
        appController.dbf.collection("users").document(appController.mAuth.getUid())
                .collection("farms").document(db_farm.id_farm)
                 .set(docData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("ediag", "Document updated");
                        // The reports are read before removeFarm runs, so the list is in hand
                        // before the local farm row is deleted. Integer.valueOf throws
                        // NumberFormatException if id_farm is not a decimal integer.
                        final ArrayList<DB_Report> array = controller.getReports(Integer.valueOf(db_farm.id_farm));
                        controller.removeFarm(Integer.valueOf(db_farm.id_farm));
                        // Report uploads are only started here; their results are not awaited
                        // before the next farm is processed.
                        for(int i=0;i<array.size() ;i++){
                            DB_Report report = array.get(i);
                            save_bd_report_to_firestore(report);
                        }

                        // Recursion step: bdReportsToFirestore always takes the first farm still
                        // in the local list, so the chain ends only if removeFarm has taken this
                        // farm out of what getFarmsArray returns. With two farms, this writes farm
                        // A, then farm B, then finds the list empty and dismisses the dialog.
                        bdReportsToFirestore();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // On failure the chain stops and nothing is removed locally, so this farm
                        // is taken first again the next time bdReportsToFirestore runs.
                        if (dialog != null && dialog.isShowing() && !isFinishing()) {
                            dialog.dismiss();
                        }
                        Log.w("ediag", "Error updating document", e);
                    }
                });
    }
    /**
     * Adds the report under users/<uid>/reports with a Firestore-generated id, so every call
     * creates a new document, even for a report already sent. The images are uploaded only after
     * that id is known.
     */
    private void save_bd_report_to_firestore(final DB_Report db_report){
        final AppController appController = AppController.getInstance();
        File directory;
        ContextWrapper contextW = new ContextWrapper(this);
        // Images are read from the private 'reports' directory as <id_report>/<j>.jpg, with j
        // running from 0 to num_images - 1.
        directory = contextW.getDir("reports", Context.MODE_PRIVATE);
        Map<String, Object> docData = new ArrayMap<>();
        docData.put("id_farm", db_report.id_farm);
        docData.put("date", db_report.date);
        docData.put("description", db_report.description);
        docData.put("diagnose", db_report.diagnose);
        docData.put("num_images", db_report.num_images);
        docData.put("ids_sympthoms", db_report.ids_sympthoms);
        docData.put("ids_diseases", db_report.ids_diseases);
        appController.dbf.collection("users").document(appController.mAuth.getUid())
                .collection("reports")
                .add(docData)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        final String idReport = documentReference.getId();
                        Log.d("ediag", "DocumentSnapshot written with ID: " + documentReference.getId());
                        for(int j=0;j< db_report.num_images;j++) {
                            // For num_images = 3 this looks for 0.jpg, 1.jpg and 2.jpg in the
                            // report's folder. A missing file is logged and skipped, and the loop
                            // goes on with the next index.
                            File f = new File(directory, db_report.id_report + "/" + j + ".jpg");
                            if (!f.exists()) {
                                Log.i("ed","File not exists"+db_report.id_report + "/" + j + ".jpg");
                            }else {
                                // Each image is decoded and recompressed as JPEG at quality 80,
                                // then stored as a Blob field in images/<j> under the new report
                                // document. A Firestore document is limited to 1 MiB, so a larger
                                // compressed image is rejected and reaches the failure listener.
                                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                Blob b = Blob.fromBytes(baos.toByteArray());
                                Map<String, Object> docData = new ArrayMap<>();
                                docData.put("image", b);
                                final AppController appController = AppController.getInstance();

                                appController.dbf.collection("users").document(appController.mAuth.getUid())
                                        .collection("reports")
                                        .document(idReport)
                                        .collection("images")
                                        .document(String.valueOf(j))
                                        .set(docData)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {

                                                Log.d("ediag", "Report image saved");

                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // The shared dialog is closed here as well, whether
                                                // or not other uploads are still running.
                                                if (dialog != null && dialog.isShowing() && !isFinishing()) {
                                                    dialog.dismiss();
                                                }
                                                Log.w("ediag", "Error saving report image", e);
                                            }
                                        });
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // If the report document cannot be added, none of its images are sent.
                        if (dialog != null && dialog.isShowing() && !isFinishing()) {
                            dialog.dismiss();
                        }
                        Log.w("ediag", "Error adding document", e);
                    }
                });
    }

    /**
     * Public entry point for the upload chain. It is called from loadInicialIdioma, from
     * final_dades and after each successful farm write. It handles only the first farm and relies
     * on save_bd_farm_to_firestore to call it again.
     */
    public void bdReportsToFirestore(){
        AppController appController = AppController.getInstance();
        DBController controller = new DBController(this);
        // Obtenim totes las granjas de la base de dades.
        ArrayList<DB_farm> array = controller.getFarmsArray();
        // recorrem las granjas
        if( array.size() != 0 ){
            // The field is set in onCreate and dismissing does not clear it, so this branch
            // creates a dialog with the 'sincronizando' text only while the field is still null.
            if(dialog == null ){
                dialog = ProgressDialog.show(this, "", appController.getStringIdioma("sincronizando"), true);
            }
            // Afegim la granja a firestore:
            DB_farm db_farm = array.get(0);
            save_bd_farm_to_firestore(db_farm);
        }else{
            // An empty farm list is the normal end of the chain and closes the start-up dialog.
            if (dialog != null && dialog.isShowing() && !isFinishing()) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Calls the 'crearPdf' HTTPS callable with the given text and push = true. The continuation
     * casts the returned data to String, so a non-string result makes the returned task fail with
     * ClassCastException.
     */
    private Task<String> addMessage(String text) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("text", text);
        data.put("push", true);

        return mFunctions
                .getHttpsCallable("crearPdf")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        String result = (String) task.getResult().getData();
                        Log.i("ediag","ok="+result);
                        return result;


                    }
                });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultat = false;
        int id = item.getItemId();
        // Only menuConfig is handled. It opens LoginActivity with config = 1 and finishes this
        // activity, so going back does not return here. Other items return false without calling
        // super.
        if( id == R.id.menuConfig ){
            resultat = true;
            Intent i = new Intent( getApplicationContext(), LoginActivity.class);
            i.putExtra("config",1);
            startActivity(i);
            finish();
        }
        return resultat;
    }
    /**
     * Fills the action bar title, the five button labels and two info texts from appController's
     * texts, then makes the button row visible. It is called only after carregar_textes_idioma has
     * rebuilt those texts from a document with data.
     */
    private void carregar_textes(){
        AppController appController = AppController.getInstance();
        getSupportActionBar().setTitle(appController.getStringIdioma("ediagnostico"));
        botoAtlas.setText(appController.getStringIdioma("atlas"));
        botoEdiag.setText(appController.getStringIdioma("diagnosticar"));
        botoMalalties.setText(appController.getStringIdioma("enfermedades"));
        botoReports.setText(appController.getStringIdioma("reports"));
        botoFarms.setText(appController.getStringIdioma("granjas"));
        String sponsored = appController.getStringIdioma("patrocinado_por");
        tvSponsored.setText(sponsored);
        tvInfo.setText(appController.getStringIdioma("info_app"));
        // Mostrar els botons
        View lnBotons = findViewById(R.id.lnBotons);
        lnBotons.setVisibility(View.VISIBLE);
    }
    /**
     * Reads the textes/<language> document and copies its string fields into appController.textes,
     * dropping values of any other type. Success goes on to loadInicialIdioma and carregar_textes;
     * each failure path only logs and closes the dialog.
     */
    public void carregar_textes_idioma(){
        final AppController appController = AppController.getInstance();
        appController.dbf.collection("textes")
                .document(appController.get_idioma())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if( document  != null){
                                // The map is replaced before getData is checked, so a language
                                // document without data leaves an empty map, and carregar_textes
                                // is not called.
                                appController.textes = new HashMap<>();
                                if( task.getResult().getData() != null ){
                                    for(Map.Entry<String,Object> entry : task.getResult().getData().entrySet()){
                                        if( entry.getValue() instanceof String){
                                            appController.textes.put(entry.getKey(),(String) entry.getValue());
                                        }
                                    }
                                    // loadInicialIdioma only starts asynchronous work, so the
                                    // labels are filled right after it without waiting for the
                                    // reference data.
                                    loadInicialIdioma();
                                    carregar_textes();
                                }else{
                                    Log.w("ediag", "Error getting lang.");
                                    if (dialog != null && dialog.isShowing() && !isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }else{
                                Log.w("ediag", "Error getting lang.");
                                if (dialog != null && dialog.isShowing() && !isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            Log.w("ediag", "Error getting documents.", task.getException());
                            if (dialog != null && dialog.isShowing() && !isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
    }
    /**
     * The 'inici_<language>' flag is kept per language, so switching language makes the eight
     * reference loads run again for the new one. When the flag is already set, the upload chain
     * starts directly.
     */
    private void loadInicialIdioma(){
        final AppController appController = AppController.getInstance();

        // Comporbem si en el telefon ja tenim cargats los llocs i las patologias
        if( ! appController.getValorBool("inici_"+appController.get_idioma())) {
            // Each loader reports to this activity through the listener fields. Results can arrive
            // in any order, and final_dades waits for all eight flags.
            appController.getAllLlocs(listener);
            appController.getAllPatologies(listener);
            appController.getAllMalalties(listenerMalalties);
            appController.getAllDiagnosi(listenerDiagnosi);
            appController.getSimptomesMalaltiaEdat(ediagnosticoListener);
            appController.getSimptomes(ediagnosticoListener, appController.get_idioma());
            appController.getGrupsSimptomes(ediagnosticoListener,appController.get_idioma());
            appController.getPaisos(ediagnosticoListener);
        }else{
            // Carregem els reports:
            bdReportsToFirestore();
        }
    }
    /**
     * The maps and lists passed to these callbacks are not used here. Each callback only records
     * that its source has arrived and checks whether start-up can go on.
     */
    @Override
    public void onLlocsCarregats(Map<Integer, DB_lloc> llocs) {
        m_llocs = true;
        final_dades();
    }

    @Override
    public void onAllPatologiesLoad(ArrayList<DB_Patologies> arrayPatologies) {
        m_patologies = true;
        final_dades();
    }

    @Override
    public void onAllDiagnosiLoad(Map<Integer, DB_diagnosi> diagnosi) {
        m_diagnosi = true;
        final_dades();
    }

    /**
     * Shared by the listener interfaces. It only closes the dialog; it sets no flag and starts no
     * upload.
     */
    @Override
    public void onError() {
        if( dialog != null && dialog.isShowing() && ! isFinishing() )
            dialog.dismiss();
    }

    @Override
    public void onAllMalaltiesLoad(Map<Integer, DB_malaltia> malalties) {
        m_malalties = true;
        final_dades();

    }

    /**
     * Sets no flag, so this callback alone can never complete the set of eight; it only repeats
     * the check.
     */
    @Override
    public void onAllMalaltiesGrupLoad(TreeMap<String, List<DB_malaltia>> greups) {
        final_dades();
    }

    @Override
    public void onSimptomesMalaltiaEdat(Map<String, SimptomaValor> simptomaValorMap) {
        m_simptomes_edat = true;
        final_dades();
    }

    @Override
    public void onSimptomesLoaded(Map<Integer, DB_simptoma> simptomes) {
        m_simptomes = true;
        final_dades();
    }

    @Override
    public void onGrupsSimptomesLoaded(Map<Integer, DB_simptoma> simptomes) {
        m_grups_simptomes = true;
        final_dades();
    }

    @Override
    public void onPaisosLoad(ArrayList<Pais> arrayPaisos) {
        m_paisos = true;
        final_dades();
    }
    /**
     * Goes on once, when all eight have arrived: a callback after the flag below is stored starts
     * no second sync.
     */
    private void final_dades(){
        final AppController appController = AppController.getInstance();
        // Example: with seven callbacks in, one flag is still false and nothing happens. The
        // eighth call passes the check, stores the language flag and starts the upload chain.
        if(m_llocs && m_patologies && m_malalties && m_diagnosi && m_simptomes && m_simptomes_edat && m_grups_simptomes && m_paisos
                && !appController.getValorBool("inici_"+appController.get_idioma())){
            // Gurdem que ja tenim la primera recuperació feta per aquest idioma.
            // The flag is stored before the sync starts, so a failed upload does not force the
            // reference data to be loaded again on the next launch.
            appController.setValor("inici_"+appController.get_idioma(),true);
            Log.i("ediag","tot carregat");
            // The reference loads have all finished here, so the farm sync is the last step, and
            // the dialog stays up until that sync ends.
            bdReportsToFirestore();
        }
    }
}
