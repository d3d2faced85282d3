/*
 * Drives the diagnosis screen, the report form and the report list through Robolectric after
 * logIn. Helpers look the fragment up again on every call and build a symptom's row fresh from the
 * list adapter to read its checkbox or count. They click, then idle the main looper so listeners
 * run, and flatten the results into one list of strings per age group. The tests cover which ages
 * and symptoms can be chosen together, scores and their order, how a selection reaches a new
 * report, what a saved report holds in Firestore, and opening reports as PDF.
 */
package com.fenbelix.ediagnostico;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenbelix.ediagnostico.db.DB_malaltia;
import com.fenbelix.ediagnostico.db.DB_simptoma;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosisJobsTest extends Harness {

    /**
     * Each call builds a new NavActivity. The apartat extra picks the section: 2 for the diagnosis
     * and 4 for the report list in these tests.
     */
    private NavActivity nav(int apartat) {
        return Robolectric.buildActivity(NavActivity.class, new Intent(app, NavActivity.class).putExtra("apartat", apartat)).setup().get();
    }

    private static Fragment frag(FragmentActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    private static <T extends View> T vista(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Waits until the diagnosis in the container has loaded all its data. */
    private static Fragment ediag(FragmentActivity a, int id) {
        // The container may still hold another fragment or a view that has not loaded, so every
        // check looks the fragment up again. The rlTot layout becoming visible marks the end of
        // loading.
        waitFor(() -> frag(a, id) instanceof EdiagnosticoFragment && frag(a, id).getView() != null
                && vista(frag(a, id), R.id.rlTot).getVisibility() == View.VISIBLE);
        return frag(a, id);
    }

    /** The row of a symptom (or age) as the list draws it, or null when it is not listed. */
    private static View fila(Fragment f, int llista, int id) {
        // Rows are built by getView with no view to recycle, so the checkbox and label show the
        // adapter's data as it is now, not what is drawn. Group header rows are skipped, so an id
        // that a header shares is never matched.
        ListView lv = vista(f, llista);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            DB_simptoma s = (DB_simptoma) lv.getAdapter().getItem(i);
            if (!s.getEsGrup() && s.getId_simptoma() == id) return lv.getAdapter().getView(i, null, lv);
        }
        return null;
    }

    private static CheckBox casella(Fragment f, int id) {
        // Ids below 7 are looked up in the age list and all other ids in the symptom list, so 3 is
        // an age and 10 is a symptom.
        return fila(f, id < 7 ? R.id.lvEdats : R.id.lvSimptomes, id).findViewById(R.id.checkBox);
    }

    private static void marca(Fragment f, int... ids) {
        for (int id : ids) {
            CheckBox c = casella(f, id);
            assertTrue("enabled " + id, c.isEnabled());
            c.performClick();
        }
        // The looper is idled once after all the clicks, so the recomputation listeners have run
        // before the next read.
        shadowOf(getMainLooper()).idle();
    }

    private static String marcats(Fragment f, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) if (casella(f, id).isChecked()) sb.append(id).append(' ');
        return sb.toString().trim();
    }

    private static String compte(Fragment f, int id) {
        TextView tv = fila(f, R.id.lvSimptomes, id).findViewById(R.id.lblValor);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "-";
    }

    /** Results per age group: disease id=score x1000, or the text of an info row. */
    private static Map<String, List<String>> resultats(Fragment f) {
        // Reads the adapter rather than the drawn rows, so collapsed groups are included. The
        // TreeMap keys are the group titles, such as 3Cebo.
        ResultatsListAdapter ad = (ResultatsListAdapter) ((ExpandableListView) vista(f, R.id.lvResultat)).getExpandableListAdapter();
        Map<String, List<String>> m = new TreeMap<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            List<String> l = new ArrayList<>();
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                Resultat r = (Resultat) ad.getChild(g, c);
                // Scores are multiplied by 1000 and rounded, so 7/9 becomes 778 and 1.5 becomes
                // 1500. Info rows give their text instead of a score.
                l.add(r.isEsInfo() ? r.getTitol() : r.getId_malaltia() + "=" + Math.round(r.getValor() * 1000));
            }
            m.put((String) ad.getGroup(g), l);
        }
        return m;
    }

    private static void pais(Fragment f, int pos) {
        ((Spinner) vista(f, R.id.spinPais)).setSelection(pos);
        // Idling after setSelection lets the selection listener and the rescoring run. Positions 1
        // and 3 are the ones used below.
        shadowOf(getMainLooper()).idle();
    }

    private static void clica(Fragment f, int id) {
        vista(f, id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Walks one diagnosis end to end: age first, then symptoms, scores and their order, the
     * country factor, and finally opening a result.
     */
    @Test
    public void diagnosi() throws Exception {
        logIn();
        NavActivity a = nav(2);
        Fragment f = ediag(a, R.id.main_content);
        ListView edats = vista(f, R.id.lvEdats);
        assertEquals(7, edats.getAdapter().getCount());
        assertEquals("Edad", ((DB_simptoma) edats.getAdapter().getItem(0)).getSimptoma());
        clica(f, R.id.btContinuar);
        assertEquals("Elige la edad de los animales", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, vista(f, R.id.flSimptomes).getVisibility());

        marca(f, 3);
        clica(f, R.id.btContinuar);
        assertEquals(View.VISIBLE, vista(f, R.id.flSimptomes).getVisibility());
        // Symptom 11 is not listed because the only age checked is 3. The result group holds the
        // prompt until a symptom is chosen.
        assertNull("truges only with age 1", fila(f, R.id.lvSimptomes, 11));
        assertEquals("Elige los síntomas", resultats(f).get("3Cebo").get(0));
        // age 3 (Cebo), Tos 10 + Disnea 12, specials 64 (3 in denominator) and 89 (1), country España
        marca(f, 10, 12, 64, 89);
        // Gripe: (3+2+2+3)/(6+3+1) x 4.5/3; Neumonía: (3+1+3)/(6+3)
        assertEquals(Arrays.asList("1=1500", "2=778"), resultats(f).get("3Cebo"));
        // resultats lists (10/10) x 1.5 as 1500 and 7/9 as 778, with the highest first. Two
        // candidates produce this count text.
        assertEquals("Hay 2 enfermedades posibles", ((TextView) vista(f, R.id.tvResultatBot)).getText().toString());
        pais(f, 1); // Portugal: Neumonía x 6/3
        // Portugal doubles 7/9 to 1.556 while Gripe loses its factor and falls to 1.0, so Neumonía
        // moves to the top.
        assertEquals(Arrays.asList("2=1556", "1=1000"), resultats(f).get("3Cebo"));
        // The row is built straight from the adapter. The second result in the group gets this
        // background colour.
        View fr = ((ExpandableListView) vista(f, R.id.lvResultat)).getExpandableListAdapter().getChildView(0, 1, false, null, null);
        assertEquals(Color.rgb(18, 99, 191), ((ColorDrawable) fr.getBackground()).getColor());

        ExpandableListView lv = vista(f, R.id.lvResultat);
        // The packed position of child (0, 0) is turned into its flat row. Clicking the top
        // result, now disease 2, replaces the content with that disease's info page.
        lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        shadowOf(getMainLooper()).idle();
        Fragment info = frag(a, R.id.main_content);
        assertTrue(info instanceof InfoMalaltiaFragment);
        assertEquals(2, info.getArguments().getInt("id_malaltia"));
    }

    /**
     * Covers the per-symptom counts, checkboxes that clear one another, symptoms disabled when no
     * candidate has them, and the back button resetting everything.
     */
    @Test
    public void parellsComptesINetejar() throws Exception {
        logIn();
        Fragment f = ediag(nav(2), R.id.main_content);
        marca(f, 3);
        clica(f, R.id.btContinuar);
        // With a single age checked, each symptom row shows how many candidate diseases have that
        // symptom.
        assertEquals("2 2 1 1 1", compte(f, 10) + " " + compte(f, 12) + " " + compte(f, 20) + " " + compte(f, 21) + " " + compte(f, 30));
        marca(f, 89, 63, 7);
        marca(f, 100, 64, 8);
        // Each box in the second trio clears one box of the first, so only the trio checked last
        // stays checked. The next assertion shows the same in reverse.
        assertEquals("8 64 100", marcats(f, 7, 8, 63, 64, 89, 100));
        marca(f, 89, 63, 7);
        assertEquals("7 63 89", marcats(f, 7, 8, 63, 64, 89, 100));
        assertEquals("2", compte(f, 10)); // Fiebre alta (7) is no age group: still one age, counts shown
        marca(f, 7);
        assertEquals("63 89", marcats(f, 7, 8, 63, 64, 89, 100));
        marca(f, 10); // Tos: only Gripe and Neumonía are left, so Diarrea and Picor turn off
        assertEquals("2 2 - -", compte(f, 10) + " " + compte(f, 12) + " " + compte(f, 20) + " " + compte(f, 30));
        // No remaining candidate has symptom 30, so it is disabled. Symptom 64 stays enabled but
        // shows no count.
        assertFalse(casella(f, 30).isEnabled());
        assertTrue(casella(f, 64).isEnabled());
        assertEquals("-", compte(f, 64));

        clica(f, R.id.btEnrere);
        // The back button returns to the age list, hides symptoms and results, unchecks the age
        // and restores the prompt, so continuing again shows the toast.
        assertEquals(View.VISIBLE, vista(f, R.id.flEdats).getVisibility());
        assertEquals(View.GONE, vista(f, R.id.flSimptomes).getVisibility());
        assertEquals(View.GONE, vista(f, R.id.lvResultat).getVisibility());
        assertFalse(casella(f, 3).isChecked());
        assertEquals("Elige la edad de los animales", ((TextView) vista(f, R.id.tvResultatBot)).getText().toString());
        clica(f, R.id.btContinuar);
        assertEquals("Elige la edad de los animales", ShadowToast.getTextOfLatestToast());

        marca(f, 1, 3);
        clica(f, R.id.btContinuar);
        // With ages 1 and 3 both checked, symptom 11 is listed and the counts are hidden.
        assertNotNull("truges with age 1", fila(f, R.id.lvSimptomes, 11));
        assertEquals("-", compte(f, 10)); // two age groups: no counts
        pais(f, 3); // Otras zonas: no multiplier; Gripe and Neumonía tie at 100 %, by title
        marca(f, 10);
        Map<String, List<String>> r = resultats(f);
        assertEquals(Arrays.asList("1=1000", "2=1000"), r.get("3Cebo"));
        // No disease of age 1 has Tos, so that group holds a single info row instead of scores.
        assertEquals(Arrays.asList("Ninguna enfermedad tiene todos estos síntomas"), r.get("1Lechones lactantes"));
    }

    @Test
    public void mesDe20ISeleccioGuardada() throws Exception {
        logIn();
        List<String> rel = new ArrayList<>(Arrays.asList("10-1-3-3", "12-1-3-2", "10-2-3-3"));
        // The 21 added entries carry 200 to 220 in their second field. These entries are what give
        // age group 6 its 21 candidates below.
        for (int i = 0; i < 21; i++) rel.add("30-" + (200 + i) + "-6-3");
        Task<Void> t = app.dbf.collection("dades").document("simptomes").set(java.util.Collections.singletonMap("simptomes", rel));
        // waitFor on isComplete holds the test until Firestore has applied the write, so the
        // screen opened next reads the new entries.
        waitFor(t::isComplete);
        NavActivity a = nav(2);
        Fragment f = ediag(a, R.id.main_content);
        marca(f, 3, 6);
        clica(f, R.id.btContinuar);
        pais(f, 3);
        // With more than 20 candidates the group shows one row asking for more symptoms instead of
        // scores.
        assertEquals(Arrays.asList("21 enfermedades: elige más síntomas"), resultats(f).get("6Nulíparas"));
        marca(f, 10);
        assertEquals(Arrays.asList("1=1000", "2=1000"), resultats(f).get("3Cebo"));

        BottomNavigationView bn = a.findViewById(R.id.navigation);
        // Switching to the disease list and back builds a new diagnosis fragment. It must reopen
        // on the symptom panel with Tos still checked.
        bn.setSelectedItemId(R.id.navigation_malalties);
        shadowOf(getMainLooper()).idle();
        bn.setSelectedItemId(R.id.navigation_ediagnostico);
        f = ediag(a, R.id.main_content);
        assertEquals(View.VISIBLE, vista(f, R.id.flSimptomes).getVisibility());
        assertEquals("10", marcats(f, 10, 12, 30));
        // the country is not kept: España again
        assertEquals(Arrays.asList("1=1500", "2=1000"), resultats(f).get("3Cebo"));
    }

    /**
     * Writes one document under users/uid from alternating key and value arguments, so farms/f1
     * with granja and a name sets the field granja at users/uid/farms/f1. cami must hold exactly
     * one collection and one document, and an odd number of arguments throws at kv[i + 1].
     */
    private void posa(String cami, Object... kv) {
        Map<String, Object> m = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        String[] p = ("users/" + app.mAuth.getUid() + "/" + cami).split("/");
        Task<Void> t = app.dbf.collection(p[0]).document(p[1]).collection(p[2]).document(p[3]).set(m);
        waitFor(t::isComplete);
    }

    /**
     * Reads every report of the signed-in user, waiting for the query to finish.
     */
    private List<Map<String, Object>> informes() {
        Task<QuerySnapshot> t = app.dbf.collection("users").document(app.mAuth.getUid()).collection("reports").get();
        waitFor(t::isComplete);
        List<Map<String, Object>> l = new ArrayList<>();
        for (QueryDocumentSnapshot d : t.getResult()) l.add(d.getData());
        return l;
    }

    private static String malalties(ExpandableListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < lv.getExpandableListAdapter().getGroupCount(); g++)
            for (int c = 0; c < lv.getExpandableListAdapter().getChildrenCount(g); c++)
                sb.append(((DB_malaltia) lv.getExpandableListAdapter().getChild(g, c)).getTitol()).append(';');
        return sb.toString();
    }

    /**
     * Follows a report from a diagnosis to Firestore. Symptoms and candidates pass to
     * ReportActivity, a farm is required before saving, a farm is added, symptoms are replaced
     * through SelEdiagActivity, and the saved fields are checked.
     */
    @Test
    public void creaInforme() throws Exception {
        logIn();
        posa("farms/f1", "granja", "Mas Roig");
        posa("farms/f2", "granja", "Can Pere");
        // saving the selection before any search: no diseases yet
        SelEdiagActivity s0 = Robolectric.buildActivity(SelEdiagActivity.class).setup().get();
        ediag(s0, R.id.frEdiag);
        shadowOf(s0).clickMenuItem(R.id.menuSave);
        assertEquals("", shadowOf(s0).getResultIntent().getStringExtra("ids_malalties_posibles"));
        NavActivity a = nav(2);
        Fragment f = ediag(a, R.id.main_content);
        marca(f, 3);
        clica(f, R.id.btContinuar);
        marca(f, 10, 64);
        clica(f, R.id.btnCreaInforme);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), i.getComponent().getClassName());
        // The age comes first, then the symptoms, joined by commas. The candidates' order is not
        // fixed, so they are compared as sets.
        assertEquals("3,10,64", i.getStringExtra("ids_tots_simptomes"));
        assertEquals(new TreeSet<>(Arrays.asList("1", "2")), new TreeSet<>(Arrays.asList(i.getStringExtra("ids_malalties_posibles").split(","))));

        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, i).setup().get();
        Spinner sp = r.findViewById(R.id.spinFarm);
        ExpandableListView lm = r.findViewById(R.id.lvMalalties);
        // The spinner holds three entries: the Seleccionar prompt at position 0, then the two
        // farms written by posa.
        waitFor(() -> sp.getCount() == 3 && lm.getExpandableListAdapter() != null);
        assertEquals("Seleccionar Can Pere Mas Roig", sp.getItemAtPosition(0) + " " + sp.getItemAtPosition(1) + " " + sp.getItemAtPosition(2));
        assertEquals("Gripe porcina;Neumonía enzoótica;", malalties(lm));
        assertEquals("Crear informe", r.getSupportActionBar().getTitle());

        shadowOf(r).clickMenuItem(R.id.menuSave);
        shadowOf(getMainLooper()).idle();
        // Saving while the prompt is selected only shows a toast. The activity stays open and
        // nothing is written.
        assertEquals("Elige una granja", ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());
        assertTrue(informes().isEmpty());

        r.findViewById(R.id.btnAddFarm).performClick();
        Intent fi = shadowOf(r).getNextStartedActivity();
        assertEquals(FarmActivity.class.getName(), fi.getComponent().getClassName());
        // The farm form's result is fed back by hand, and the new farm becomes the spinner's
        // selection.
        shadowOf(r).receiveResult(fi, Activity.RESULT_OK, new Intent().putExtra("id", "f3").putExtra("farm", "Cal Nou"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Cal Nou", sp.getSelectedItem());

        r.findViewById(R.id.btnSimptomes).performClick();
        Intent si = shadowOf(r).getNextStartedActivity();
        // The symptoms button's intent is run by hand as a new SelEdiagActivity, and that
        // activity's result then goes back to the report.
        SelEdiagActivity s = Robolectric.buildActivity(SelEdiagActivity.class, si).setup().get();
        Fragment sf = ediag(s, R.id.frEdiag);
        marca(sf, 4);
        clica(sf, R.id.btContinuar);
        marca(sf, 30);
        shadowOf(s).clickMenuItem(R.id.menuSave);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent res = shadowOf(s).getResultIntent();
        assertEquals("4,30 5", res.getStringExtra("ids_tots_simptomes") + " " + res.getStringExtra("ids_malalties_posibles"));
        shadowOf(r).receiveResult(si, Activity.RESULT_OK, res);
        // The disease list is rebuilt asynchronously from the returned ids, so the test waits for
        // it.
        waitFor(() -> malalties(lm).equals("Sarna sarcóptica;"));

        ((TextView) r.findViewById(R.id.etDescription)).setText("Tres truges amb picor");
        ((TextView) r.findViewById(R.id.etDiagnose)).setText("Sarna");
        shadowOf(r).clickMenuItem(R.id.menuSave);
        waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        List<Map<String, Object>> l = informes();
        assertEquals(1, l.size());
        Map<String, Object> d = new TreeMap<>(l.get(0));
        // The saved date is checked only for its type and then removed, so the remaining fields
        // can be compared as one sorted map string.
        assertTrue(d.remove("date") instanceof Date);
        assertEquals("{description=Tres truges amb picor, diagnose=Sarna, id_farm=f3, ids_diseases=5, ids_sympthoms=4,30, num_images=0}", d.toString());
    }

    private static List<String> files(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            l.add(((TextView) v.findViewById(R.id.tvDate)).getText() + " " + ((TextView) v.findViewById(R.id.tvFarm)).getText()
                    + " " + ((TextView) v.findViewById(R.id.tvDiagnose)).getText());
        }
        return l;
    }

    /**
     * Covers the report list order, opening a report as a PDF, offline behaviour, adding a report,
     * and a farm's report button on the map.
     */
    @Test
    public void informesIPdf() throws Exception {
        logIn();
        posa("farms/f1", "granja", "Mas Roig", "lat", "41.9", "lng", "2.2");
        posa("farms/f2", "granja", "Can Pere", "lat", "41.5", "lng", "1.8");
        // The deprecated Date constructor counts years from 1900 and months from zero. All three
        // reports fall in one year, and the list below shows them newest first.
        posa("reports/r1", "id_farm", "f1", "date", new Date(124, 2, 1), "diagnose", "PRRS");
        posa("reports/r2", "id_farm", "f2", "date", new Date(124, 4, 10), "diagnose", "Sarna");
        posa("reports/r3", "id_farm", "f1", "date", new Date(124, 5, 1), "diagnose", "Tos");
        NavActivity a = nav(4);
        ListView lv = vista(frag(a, R.id.main_content), R.id.lvReports);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(Arrays.asList("01/06/2024 Mas Roig Tos", "10/05/2024 Can Pere Sarna", "01/03/2024 Mas Roig PRRS"), files(lv));

        // The PDF is expected in the app's private reports directory, named after the report id.
        File pdf = new File(app.getDir("reports", 0), "r2.pdf");
        lv.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("content://com.fenbelix.ediagnostico.provider/reports/r2.pdf application/pdf", v.getData() + " " + v.getType());
        // The read-grant flag lets the viewing app open the provider's content URI.
        assertTrue((v.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // ISO-8859-1 maps every byte to one char, so the raw PDF can be searched for its literal
        // strings.
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF") && text.contains("report r2") && text.contains("anna@granja.example"));
        assertTrue(text.contains("(Date: 10/05/2024)") && text.contains("(Farm: Can Pere)") && text.contains("(Diagnosis: Sarna)"));

        app.setOnline(false);
        lv.performItemClick(null, 1, 1);
        // Offline, a report whose PDF was already written opens again with the same URI.
        assertEquals(v.getData(), shadowOf(a).getNextStartedActivity().getData());
        lv.performItemClick(null, 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        // A report with no saved PDF gets the offline toast instead, starts nothing and writes no
        // file.
        assertFalse(new File(app.getDir("reports", 0), "r3.pdf").exists());

        shadowOf(a).clickMenuItem(R.id.menuAdd);
        Intent ri = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReportActivity.class.getName(), ri.getComponent().getClassName());
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, ri).setup().get();
        waitFor(() -> ((Spinner) r.findViewById(R.id.spinFarm)).getCount() == 3);
        assertEquals("", malalties(r.findViewById(R.id.lvMalalties)));
        posa("reports/r4", "id_farm", "f2", "date", new Date(124, 6, 1), "diagnose", "Diarrea");
        shadowOf(a).receiveResult(ri, Activity.RESULT_OK, new Intent());
        // r4 is written without the list knowing, and it appears once the activity result arrives.
        waitFor(() -> lv.getAdapter().getCount() == 4);

        // a farm's reports button on the map lists only that farm's
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_farms);
        shadowOf(getMainLooper()).idle();
        // getMapAsync hands the map over later, so a one-element array carries it out of the
        // lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) frag(a, R.id.main_content).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        Marker mk = map[0].getMarkers().get(0);
        assertEquals("Can Pere", mk.getTitle());
        mk.showInfoWindow();
        View btn = mk.getInfoWindowView().findViewById(R.id.reportsBtn);
        // A down and an up at (1, 1), inside the button, are sent instead of performClick. This is
        // the touch pair that OnInfoWindowElemTouchListener counts as a click.
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        ListView lv2 = vista(frag(a, R.id.main_content), R.id.lvReports);
        waitFor(() -> lv2.getAdapter() != null);
        assertEquals(Arrays.asList("01/07/2024 Can Pere Diarrea", "10/05/2024 Can Pere Sarna"), files(lv2));
    }
}
