/*
 * Exercises the start screen and the work it runs after login. Each test logs in through Harness,
 * builds IniciActivity and waits for its loading dialog to close, then reads Firestore back
 * through blocking helpers. Covered are the start buttons and theme colours, the one-time
 * reference load per language with its "inici_<lang>" flag, and the upload of farms, reports and
 * image files from the local SQLite tables into the user's Firestore collections. Also covered are
 * NavActivity's five sections, and Firestore reads as connectivity goes off and on.
 */
package com.fenbelix.ediagnostico;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartJobsTest extends Harness {
    /**
     * The uid logIn() signs in as; per-user data is read under "users/" + UID.
     */
    private static final String UID = "uidAnna101";

    /**
     * Builds and starts IniciActivity, then runs the looper until the latest dialog has closed,
     * which is when its start-up loading is done.
     */
    private IniciActivity inici() {
        IniciActivity a = Robolectric.buildActivity(IniciActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !d.isShowing());
        return a;
    }

    /**
     * Runs the looper until the task completes, then returns its result; getResult throws if the
     * task failed, so a failed read fails the test.
     */
    private static <T> T get(Task<T> t) {
        waitFor(t::isComplete);
        return t.getResult();
    }

    /**
     * Maps each document id in the collection to its field data. The path may be nested, such as a
     * report's "images" subcollection.
     */
    private Map<String, Map<String, Object>> docs(String col) {
        Map<String, Map<String, Object>> m = new HashMap<>();
        for (QueryDocumentSnapshot d : get(app.dbf.collection(col).get())) m.put(d.getId(), d.getData());
        return m;
    }

    /**
     * The start screen shows five buttons in the client's dark colour, labelled from the texts,
     * and each opens NavActivity with its index as "apartat". The window and status bar use the
     * light colour, the saved logo loads into ivImage, and the config menu reopens LoginActivity
     * with config 1 and finishes the start screen.
     */
    @Test
    public void startScreen() throws Exception {
        logIn();
        File logo = new File(app.getDir("logos", Context.MODE_PRIVATE), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // A 4x4 PNG is enough for the image view to end up with a drawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IniciActivity a = inici();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnBotons).getVisibility());
        assertEquals("eDiagnóstico", a.getSupportActionBar().getTitle());
        int[] ids = {R.id.botoMalalties, R.id.botoAtlas, R.id.botoEdiag, R.id.botoFarms, R.id.botoReports};
        String[] claus = {"enfermedades", "atlas", "diagnosticar", "granjas", "reports"};
        for (int i = 0; i < 5; i++) {
            Button b = a.findViewById(ids[i]);
            assertEquals(app.getStringIdioma(claus[i]), b.getText().toString());
            // "#005005" is the primaryDarkColor and "#60AD5E" the primaryLightColor stored by
            // logIn from the portal's row.
            assertEquals(Color.parseColor("#005005"), ((ColorDrawable) b.getBackground()).getColor());
            b.performClick();
            Intent in = shadowOf(a).getNextStartedActivity();
            assertEquals(NavActivity.class.getName(), in.getComponent().getClassName());
            assertEquals(i, in.getIntExtra("apartat", -1));
        }
        assertEquals(Color.parseColor("#60AD5E"), ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(Color.parseColor("#60AD5E"), a.getWindow().getStatusBarColor());
        ImageView iv = a.findViewById(R.id.ivImage);
        waitFor(() -> iv.getDrawable() != null);
        shadowOf(a).clickMenuItem(R.id.menuConfig);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(1, in.getIntExtra("config", 0));
        assertTrue(a.isFinishing());
    }

    /**
     * With "cat" selected, the buttons stay hidden and no "inici_cat" flag is set.
     */
    @Test
    public void languageWithoutTexts() throws Exception {
        logIn();
        app.set_idioma("cat");
        IniciActivity a = inici();
        assertEquals(View.GONE, a.findViewById(R.id.lnBotons).getVisibility());
        assertFalse(app.getValorBool("inici_cat"));
    }

    /**
     * Creates the farm and report tables the upload reads from; IF NOT EXISTS lets it run on a
     * database that already has them.
     */
    private SQLiteDatabase antiga() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ediagnostico.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS farm (id_farm INTEGER PRIMARY KEY, farm TEXT, heads TEXT, lat TEXT, lng TEXT, upload INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, vn INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS report (id_report INTEGER PRIMARY KEY, date TEXT, id_farm INTEGER, description TEXT, diagnose TEXT, simpthoms_list TEXT, diseases_list TEXT, num_images INTEGER, vn INTEGER DEFAULT 0, upload INTEGER DEFAULT 0, upload_im INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return db;
    }

    /**
     * Field values come from the id: id 8 gives heads "800" and lng "2.8", which legacyUpload
     * checks. A deleted value of 1 marks a farm that must not be uploaded.
     */
    private void granja(SQLiteDatabase db, int id, String nom, int deleted) {
        ContentValues v = new ContentValues();
        v.put("id_farm", id);
        v.put("farm", nom);
        v.put("heads", "" + id * 100);
        v.put("lat", "41.5");
        v.put("lng", "2." + id);
        v.put("deleted", deleted);
        db.insert("farm", null, v);
    }

    /**
     * Inserts a report and writes fitxers small JPEGs named 0.jpg, 1.jpg and so on under
     * reports/<id>. num_images is stored as given and need not match the file count.
     */
    private void informe(SQLiteDatabase db, int id, int farm, int imatges, int fitxers) throws Exception {
        ContentValues v = new ContentValues();
        v.put("id_report", id);
        v.put("id_farm", farm);
        v.put("date", "2019-03-0" + (id % 9 + 1));
        v.put("description", "tos " + id);
        v.put("diagnose", "PRRS");
        v.put("simpthoms_list", "7,63");
        v.put("diseases_list", "101");
        v.put("num_images", imatges);
        db.insert("report", null, v);
        File dir = new File(app.getDir("reports", Context.MODE_PRIVATE), "" + id);
        dir.mkdirs();
        for (int j = 0; j < fitxers; j++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, j + ".jpg"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /**
     * The first start finds no farm or report tables and uploads nothing. After two live farms,
     * one deleted farm and three reports are added, the next start uploads the farms under their
     * ids and the reports under new ids with renamed fields. It adds one image document per file
     * found, leaves DBController's farm list empty and no undeleted report rows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void legacyUpload() throws Exception {
        logIn();
        inici();
        assertTrue(docs("users/" + UID + "/farms").isEmpty());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ediagnostico.db").getPath(), null, 0);
        // Proves the first start created neither table, so everything uploaded later comes from
        // the rows inserted here.
        assertEquals(0, db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('farm','report')", null).getCount());
        db.close();
        db = antiga();
        granja(db, 7, "Mas Roig", 0);
        granja(db, 8, "Can Pla", 0);
        granja(db, 9, "Vella", 1);
        informe(db, 11, 7, 2, 1);
        informe(db, 12, 7, 0, 0);
        informe(db, 13, 8, 1, 1);
        db.close();
        inici();
        Map<String, Map<String, Object>> farms = docs("users/" + UID + "/farms");
        assertEquals(2, farms.size());
        assertEquals("Mas Roig", farms.get("7").get("granja"));
        assertEquals("800", farms.get("8").get("heads"));
        assertEquals("2.8", farms.get("8").get("lng"));
        Map<String, Map<String, Object>> reports = docs("users/" + UID + "/reports");
        assertEquals(3, reports.size());
        Map<String, String> perDesc = new HashMap<>();
        // Report documents get new ids on upload, so each is found by its description, which is
        // unique per report.
        for (Map.Entry<String, Map<String, Object>> r : reports.entrySet()) perDesc.put((String) r.getValue().get("description"), r.getKey());
        assertEquals("7", reports.get(perDesc.get("tos 11")).get("id_farm"));
        assertEquals("8", reports.get(perDesc.get("tos 13")).get("id_farm"));
        assertEquals("7,63", reports.get(perDesc.get("tos 12")).get("ids_sympthoms"));
        String base = "users/" + UID + "/reports/";
        // Report 11 claims 2 images but has one file, and exactly one image document results,
        // stored as a Blob.
        assertTrue(docs(base + perDesc.get("tos 11") + "/images").get("0").get("image") instanceof Blob);
        assertEquals(1, docs(base + perDesc.get("tos 11") + "/images").size());
        assertEquals(1, docs(base + perDesc.get("tos 13") + "/images").size());
        assertTrue(new com.fenbelix.ediagnostico.db.DBController(app).getFarmsArray().isEmpty());
        db = SQLiteDatabase.openDatabase(app.getDatabasePath("ediagnostico.db").getPath(), null, 0);
        assertEquals(0, db.rawQuery("SELECT id_report FROM report WHERE deleted=0", null).getCount());
        db.close();
    }

    /**
     * The language's "diagnosi" document must load: with it deleted, start sets no "inici_esp" and
     * uploads no farm. Restored, the flag is set and farm 7 goes up. With the flag set, deleting
     * it again still lets farm 8 upload, and another language gets its own flag.
     */
    @Test
    public void referenceDataOncePerLanguage() throws Exception {
        logIn();
        SQLiteDatabase db = antiga();
        granja(db, 7, "Mas Roig", 0);
        // Keeps the document's data so it can be restored with set after the deletion.
        Map<String, Object> diag = get(app.dbf.collection("diagnosi").document("esp").get()).getData();
        get(app.dbf.collection("diagnosi").document("esp").delete());
        inici();
        assertFalse(app.getValorBool("inici_esp"));
        assertTrue(docs("users/" + UID + "/farms").isEmpty());
        get(app.dbf.collection("diagnosi").document("esp").set(diag));
        inici();
        assertTrue(app.getValorBool("inici_esp"));
        assertTrue(docs("users/" + UID + "/farms").containsKey("7"));
        granja(db, 8, "Can Pla", 0);
        get(app.dbf.collection("diagnosi").document("esp").delete());
        inici();
        // The upload ran with "diagnosi" deleted, so once "inici_esp" is set a start no longer
        // depends on that document.
        assertTrue(docs("users/" + UID + "/farms").containsKey("8"));
        app.set_idioma("eng");
        inici();
        assertTrue(app.getValorBool("inici_eng"));
        db.close();
    }

    /**
     * NavActivity opened from the atlas button starts on AtlasFragment, and each tab loads its own
     * fragment. After an add returns RESULT_OK, the farm map gains a marker and the report list
     * reloads. Clicking the selected tab keeps the same fragment, and recreation keeps the
     * section, the checked tab and the labels.
     */
    @Test
    public void sections() throws Exception {
        logIn();
        IniciActivity inici = inici();
        inici.findViewById(R.id.botoAtlas).performClick();
        // The intent IniciActivity started for the atlas button (index 1) builds the activity, so
        // the second tab starts checked.
        ActivityController<NavActivity> c = Robolectric.buildActivity(NavActivity.class, shadowOf(inici).getNextStartedActivity()).setup();
        NavActivity a = c.get();
        BottomNavigationView bnve = a.findViewById(R.id.navigation);
        String[] claus = {"enfermedades", "atlas", "diagnosticar", "granjas", "reports"};
        for (int i = 0; i < 5; i++) assertEquals(app.getStringIdioma(claus[i]), bnve.getMenu().getItem(i).getTitle());
        assertTrue(bnve.getMenu().getItem(1).isChecked());
        assertTrue(seccio(a) instanceof AtlasFragment);
        int[] ids = {R.id.navigation_malalties, R.id.navigation_ediagnostico, R.id.navigation_farms, R.id.navigation_reports};
        Class<?>[] classes = {MalaltiaListFragment.class, EdiagnosticoFragment.class, FarmsFragment.class, ReportsFragment.class};
        for (int i = 0; i < 4; i++) {
            a.findViewById(ids[i]).performClick();
            // waitFor(() -> true) skips the loop and only idles the main looper once, letting the
            // fragment transaction commit.
            waitFor(() -> true);
            assertTrue(classes[i].isInstance(seccio(a)));
        }
        assertEquals(app.getStringIdioma("reports"), a.getSupportActionBar().getTitle());
        Map<String, Object> g = new HashMap<>();
        g.put("granja", "Mas Roig");
        g.put("lat", "41.5");
        g.put("lng", "2.1");
        a.findViewById(R.id.navigation_farms).performClick();
        waitFor(() -> true);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) seccio(a).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        int n = map[0].getMarkers().size();
        get(app.dbf.collection("users/" + UID + "/farms").add(g));
        shadowOf(a).clickMenuItem(R.id.menuAdd);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitFor(() -> map[0].getMarkers().size() == n + 1);
        a.findViewById(R.id.navigation_reports).performClick();
        waitFor(() -> true);
        Fragment f = seccio(a);
        // Clicking the tab that is already selected must not replace the fragment.
        a.findViewById(R.id.navigation_reports).performClick();
        waitFor(() -> true);
        assertSame(f, seccio(a));
        ListView lv = f.getView().findViewById(R.id.lvReports);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(0, lv.getAdapter().getCount());
        Map<String, Object> r = new HashMap<>();
        r.put("id_farm", "7");
        r.put("date", new java.util.Date());
        get(app.dbf.collection("users/" + UID + "/reports").add(r));
        shadowOf(a).clickMenuItem(R.id.menuAdd);
        Intent req = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent());
        waitFor(() -> lv.getAdapter().getCount() == 1);
        // After recreation the old list view is gone, so the new fragment's list is looked up and
        // then checked to reload on the next RESULT_OK.
        c.recreate();
        a = c.get();
        bnve = a.findViewById(R.id.navigation);
        assertTrue(seccio(a) instanceof ReportsFragment);
        assertTrue(bnve.getMenu().getItem(4).isChecked());
        assertEquals(app.getStringIdioma("granjas"), bnve.getMenu().getItem(3).getTitle());
        ListView lv2 = seccio(a).getView().findViewById(R.id.lvReports);
        get(app.dbf.collection("users/" + UID + "/reports").add(r));
        shadowOf(a).clickMenuItem(R.id.menuAdd);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 2);
    }

    /**
     * The fragment currently in the main container, which is the one the selected tab shows.
     */
    private static Fragment seccio(NavActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Offline, a document never read before fails, while one already read by logIn is still
     * served. Back online, the new read succeeds. A network in the DISCONNECTED state counts as
     * offline, just like no network.
     */
    @Test
    public void connectivity() throws Exception {
        logIn();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(app.isOnline());
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertFalse(app.isOnline());
        Task<DocumentSnapshot> nou = app.dbf.collection("fotos").document("eng").get();
        waitFor(nou::isComplete);
        assertFalse(nou.isSuccessful());
        // "textes/esp" was read during logIn, so it is still available offline.
        assertEquals("eDiagnóstico", get(app.dbf.collection("textes").document("esp").get()).getData().get("ediagnostico"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertTrue(app.isOnline());
        assertNotNull(get(app.dbf.collection("fotos").document("eng").get()).getData());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertFalse(app.isOnline());
    }
}
