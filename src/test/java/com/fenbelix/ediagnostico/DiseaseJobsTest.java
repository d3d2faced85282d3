/*
 * Opens the disease list, disease pages, the laboratory diagnosis and the atlas through
 * NavActivity under Robolectric. nav opens a section and waits for it to load, and tap, page and
 * tapPlace act like touches with waits around them. rows and state reduce what is shown to one
 * string, so each assertion compares a whole screen at once. addDisease rewrites the malalties/esp
 * document before a screen opens, so only that test sees the extra disease. Pages are read from
 * the WebView's last loaded HTML, and images are told apart by their bitmap width.
 */
package com.fenbelix.ediagnostico;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenbelix.ediagnostico.photoview.PhotoView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Disease list and search, disease page, laboratory diagnosis, atlas. */
public class DiseaseJobsTest extends Harness {

    private NavActivity nav(int apartat) {
        Intent i = new Intent(app, NavActivity.class).putExtra("apartat", apartat);
        NavActivity nav = Robolectric.buildActivity(NavActivity.class, i).setup().get();
        // Section 0 waits for the disease list's adapter. Any other section waits for atlas pages,
        // since only 0 and 1 are used here.
        if (apartat == 0) waitFor(() -> ((MalaltiaListFragment) shown(nav)).lv.getExpandableListAdapter() != null);
        else waitFor(() -> atlas(nav));
        return nav;
    }

    private static Fragment shown(NavActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static boolean atlas(NavActivity nav) {
        // The atlas counts as loaded once its pager has an adapter with at least one page.
        return pager(nav).getAdapter() != null && pager(nav).getAdapter().getCount() > 0;
    }

    private static ViewPager pager(NavActivity nav) {
        return nav.findViewById(R.id.ivFliperPatologia);
    }

    /** A tap on a row of the list: a group when c < 0, else a child. */
    private static void tap(ExpandableListView lv, int g, int c) {
        // waitFor is called with a condition that is already true, before and after the click, so
        // pending work gets a turn on both sides of it.
        waitFor(() -> true);
        int flat = lv.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
                : ExpandableListView.getPackedPositionForChild(g, c));
        // The packed group or child position becomes a flat row, and subtracting the first visible
        // position gives that row's on-screen child.
        lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, 0);
        waitFor(() -> true);
    }

    private static String str(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String str(android.app.Activity a, int id) {
        return str(a.getWindow().getDecorView(), id);
    }

    private static String text(View row) {
        // Group rows carry tvSectionTitle and item rows carry tvItemTitle; whichever is present is
        // read.
        return str(row, row.findViewById(R.id.tvSectionTitle) != null ? R.id.tvSectionTitle : R.id.tvItemTitle);
    }

    private static int color(View row) {
        // The atlas test uses text colour to tell active rows from inactive ones.
        return ((TextView) row.findViewById(R.id.tvItemTitle)).getCurrentTextColor();
    }

    private static RecyclerView strip(NavActivity nav) {
        RecyclerView strip = nav.findViewById(R.id.horizontal_recycler_view);
        // Five thumbnails, one per atlas photo in the test data, must be laid out first.
        waitFor(() -> strip.getChildCount() == 5);
        return strip;
    }

    private static float alpha(RecyclerView strip, int i) {
        return strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageview).getAlpha();
    }

    /** Groups and their children as shown: "Group: child child | Group: child". */
    private static String rows(ExpandableListView lv) {
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        String r = "";
        // A missing adapter stops the loop at once and gives an empty string.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            // Views are built from the adapter, giving for example Piel: Sarna sarcóptica for a
            // group with one child.
            r += (g > 0 ? " | " : "") + text(a.getGroupView(g, false, null, lv)) + ":";
            for (int c = 0; c < a.getChildrenCount(g); c++) r += " " + text(a.getChildView(g, c, false, null, lv));
        }
        return r;
    }

    private static String html(WebView w) {
        // The HTML is the data of the WebView's last loadDataWithBaseURL call, as Robolectric
        // recorded it.
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    private static List<Integer> photos(NavActivity nav) {
        AtlasFragment.FotoMalaltiesAdapter a = (AtlasFragment.FotoMalaltiesAdapter) pager(nav).getAdapter();
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add(a.getPatologia(i).getId_patologia());
        return l;
    }

    /** The two filter buttons and the photos shown, in id order. */
    private static String state(NavActivity nav) {
        // A TreeSet makes the order of photos irrelevant, so with no filter the result is
        // Ubicación | Enfermedad [101, 102, 103, 104, 105].
        return str(nav, R.id.botoLlocs) + " | " + str(nav, R.id.botoMalaltia) + " " + new TreeSet<>(photos(nav));
    }

    private static void tapPlace(NavActivity nav, int i) {
        ListView llocs = nav.findViewById(R.id.lvLlocs);
        // The place button has to open the place list before row i can be clicked.
        nav.findViewById(R.id.botoLlocs).performClick();
        waitFor(() -> true);
        llocs.performItemClick(llocs.getChildAt(i), i, 0);
    }

    /** Shows the page of the photo and returns its view, found by its title. */
    private static View page(NavActivity nav, int id) {
        ViewPager vp = pager(nav);
        int i = photos(nav).indexOf(id);
        vp.setCurrentItem(i);
        waitFor(() -> true);
        String t = ((AtlasFragment.FotoMalaltiesAdapter) vp.getAdapter()).getPatologia(i).getTitol();
        // The pager keeps only a few pages as children, and not in adapter order, so the page is
        // found by its title. The result is null when the page is not among them.
        for (int k = 0; k < vp.getChildCount(); k++) if (str(vp.getChildAt(k), R.id.tvTitolPatologia).equals(t)) return vp.getChildAt(k);
        return null;
    }

    /** Waits until the view shows a bitmap w pixels wide. */
    private static void shows(int w, ImageView iv) {
        // The width tells which image arrived, for example 48 or 400 pixels in the atlas image
        // test.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == w);
    }

    /** Adds a disease without pathologies to malalties/esp. */
    private void addDisease(int id, int grup, String nomGrup, String titol) {
        // Reads the whole document, adds the disease under its id as a string key such as 6, and
        // writes everything back, waiting for each step.
        DocumentReference doc = app.dbf.collection("malalties").document("esp");
        Task<DocumentSnapshot> t = doc.get();
        waitFor(t::isComplete);
        Map<String, Object> d = t.getResult().getData(), m = new HashMap<>();
        m.put("id_malaltia", id); m.put("id_grup", grup); m.put("grup", nomGrup); m.put("titol", titol);
        m.put("noms_alternatius", ""); m.put("descripcio", "Prueba");
        d.put("" + id, m);
        Task<Void> s = doc.set(d);
        waitFor(s::isComplete);
    }

    private InfoMalaltiaFragment openFromList(NavActivity nav, int g, int c) {
        ExpandableListView lv = ((MalaltiaListFragment) shown(nav)).lv;
        // The group is tapped only when it is collapsed, because tapping an expanded group would
        // collapse it.
        if (!lv.isGroupExpanded(g)) tap(lv, g, -1);
        tap(lv, g, c);
        // The info page fills its webview field later, so the wait checks both.
        waitFor(() -> shown(nav) instanceof InfoMalaltiaFragment && ((InfoMalaltiaFragment) shown(nav)).webview != null);
        return (InfoMalaltiaFragment) shown(nav);
    }

    /**
     * Diseases sort by title within their group. The added Adenomatosis takes first place in
     * Digestivas, so child 2 is Disentería porcina, id 4.
     */
    @Test
    public void diseaseListGroupsSortsAndOpensTheTappedDisease() throws Exception {
        logIn();
        addDisease(6, 2, "Digestivas", "Adenomatosis");
        NavActivity nav = nav(0);
        ExpandableListView lv = ((MalaltiaListFragment) shown(nav)).lv;
        assertEquals("Respiratorias: Gripe porcina Neumonía enzoótica | Digestivas: Adenomatosis Colibacilosis "
                + "Disentería porcina | Piel: Sarna sarcóptica | Otras: Normal", rows(lv));
        assertEquals("Enfermedades", nav.getSupportActionBar().getTitle());
        assertEquals(4, openFromList(nav, 1, 2).id_malaltia);
    }

    @Test
    public void searchLooksInTitleDescriptionNamesAndWithTheTickInTheTexts() throws Exception {
        logIn();
        NavActivity nav = nav(0);
        MalaltiaListFragment f = (MalaltiaListFragment) shown(nav);
        SearchView sv = nav.findViewById(R.id.searchView);
        sv.setQuery("INFLUENZA", false);
        // Matching ignores case and includes alternative names, so INFLUENZA finds Gripe porcina
        // and opens its group.
        assertEquals("Respiratorias: Gripe porcina", rows(f.lv));
        assertEquals("1  resultados", str(nav, R.id.tvNumResultats));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.lin_busqueda).getVisibility());
        assertTrue(f.lv.isGroupExpanded(0));
        sv.setQuery("lechones", false);
        assertEquals("Digestivas: Colibacilosis", rows(f.lv));
        // checkBox1 extends the search into the disease texts, which adds Neumonía enzoótica for
        // the same word.
        nav.findViewById(R.id.checkBox1).performClick();
        assertEquals("Respiratorias: Neumonía enzoótica | Digestivas: Colibacilosis", rows(f.lv));
        assertEquals("2  resultados", str(nav, R.id.tvNumResultats));
        sv.setQuery("tiamulina", false);
        assertEquals("Digestivas: Disentería porcina", rows(f.lv));
        sv.setQuery("hyopneumoniae", false);
        assertEquals("0  resultados", str(nav, R.id.tvNumResultats));
        // A search with no match leaves zero groups in the list.
        assertEquals(0, f.lv.getExpandableListAdapter().getGroupCount());
        sv.setQuery("", false);
        assertEquals(4, f.lv.getExpandableListAdapter().getGroupCount());
        // Clearing the query brings back all four groups, collapsed, and hides the search bar.
        assertFalse(f.lv.isGroupExpanded(0));
        assertEquals(View.GONE, nav.findViewById(R.id.lin_busqueda).getVisibility());
    }

    @Test
    public void listStateComesBackAfterOpeningADisease() throws Exception {
        logIn();
        NavActivity nav = nav(0);
        MalaltiaListFragment f = (MalaltiaListFragment) shown(nav);
        for (int g = 0; g < 3; g++) tap(f.lv, g, -1);
        // setSelection(3) puts row 3 at the top, and that position must be restored after coming
        // back.
        f.lv.setSelection(3);
        openFromList(nav, 2, 0);
        nav.onBackPressed();
        // The list is rebuilt after going back, so the test waits for its last group before
        // checking expansion and scroll.
        waitFor(() -> shown(nav) == f && rows(f.lv).contains("Otras"));
        assertTrue(f.lv.isGroupExpanded(0) && f.lv.isGroupExpanded(1) && f.lv.isGroupExpanded(2));
        assertFalse(f.lv.isGroupExpanded(3));
        assertEquals(3, f.lv.getFirstVisiblePosition());

        ((SearchView) nav.findViewById(R.id.searchView)).setQuery("pcr", false);
        nav.findViewById(R.id.checkBox1).performClick();
        openFromList(nav, 0, 0);
        NavActivity nav2 = nav(0);
        // A new NavActivity restores the query and the tick and shows 3 results in 2 groups, so
        // this state outlives the activity.
        waitFor(() -> ((MalaltiaListFragment) shown(nav2)).lv.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("pcr", ((SearchView) nav2.findViewById(R.id.searchView)).getQuery().toString());
        assertTrue(((CheckBox) nav2.findViewById(R.id.checkBox1)).isChecked());
        assertEquals("3  resultados", str(nav2, R.id.tvNumResultats));
    }

    @Test
    public void diseasePageShowsSectionsLinkBannerAndRelatedImages() throws Exception {
        logIn();
        NavActivity nav = nav(0);
        InfoMalaltiaFragment f = openFromList(nav, 0, 0);
        assertEquals("Gripe porcina", "" + nav.getSupportActionBar().getTitle());
        // The banner arrives after the page text, so the test waits for it and then checks that it
        // appears only once.
        waitFor(() -> html(f.webview).contains("img/banner.png"));
        String h = html(f.webview);
        assertTrue(h.contains("Infección vírica aguda del pulmón") && h.contains("Otros nombres:Influenza"));
        assertEquals(h.indexOf("img/banner.png"), h.lastIndexOf("img/banner.png"));
        int[] at = {h.indexOf("<h3>Información"), h.indexOf("<h3>Síntomas"), h.indexOf("<h3>Causas</h3><p>Virus influenza A."),
                h.indexOf("<h3>Diagnóstico</h3>"), h.indexOf("<h3>Control")};
        // Each heading must be found and must come after the previous one, which fixes the order
        // of the sections.
        for (int k = 1; k < at.length; k++) assertTrue(at[k - 1] > 0 && at[k - 1] < at[k]);
        assertTrue(h.indexOf("href='?pApp=diagnosi-1'") < at[0] && h.indexOf("href='?pApp=diagnosi-1'", at[3]) < at[4]);
        TabLayout tabs = nav.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Imágenes", str(tabs.getTabAt(1).getCustomView(), R.id.tab));
        // The first analytics event records the opened disease as select_content with item id
        // malaltia_1.
        android.util.Pair<String, android.os.Bundle> e = app.mFirebaseAnalytics.events.get(0);
        assertEquals("select_content malaltia_1", e.first + " " + e.second.getString("item_id"));

        RecyclerView rv = nav.findViewById(R.id.gvPatologies);
        waitFor(() -> rv.getChildCount() == 2);
        // There are two related images, and the first must load 200 pixels wide.
        shows(200, rv.getChildAt(0).findViewById(R.id.ivPatologia));
        assertEquals("Pleuritis", str(rv.getChildAt(1), R.id.tvTitol));
        rv.getChildAt(1).findViewById(R.id.tvTitol).performClick();
        waitFor(() -> shown(nav) instanceof AtlasFragment && atlas(nav));
        // Tapping the second image's title opens the atlas filtered to Gripe porcina, on photo
        // 102.
        assertEquals("Ubicación | Gripe porcina [101, 102]", state(nav));
        assertEquals(102, (int) photos(nav).get(pager(nav).getCurrentItem()));
    }

    @Test
    public void diseasePageOfflineWithoutDiagnosisOrPathologies() throws Exception {
        logIn();
        addDisease(7, 3, "Piel", "Paraqueratosis");
        app.setOnline(false);
        NavActivity nav = nav(0);
        // a page left before its data arrives
        nav.mostrarMalaltia(3);
        // executePendingTransactions makes the page and the back step happen at once, before
        // disease 3's data can arrive.
        nav.getSupportFragmentManager().executePendingTransactions();
        nav.onBackPressed();
        nav.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> true);
        InfoMalaltiaFragment f = openFromList(nav, 1, 0);
        String h = html(f.webview);
        // Offline, the page has its text but no diagnosis link, banner or image, and
        // bannerCarregat stays false.
        assertTrue(h.contains("Diarrea de los lechones") && !h.contains("pApp") && !h.contains("banner") && !h.contains("<img"));
        assertFalse(f.bannerCarregat);
        assertEquals(2, ((TabLayout) nav.findViewById(R.id.tabs)).getTabCount());
        RecyclerView rv = nav.findViewById(R.id.gvPatologies);
        waitFor(() -> rv.getChildCount() == 1);
        // Its single related image shows 48 pixels wide while offline.
        shows(48, rv.getChildAt(0).findViewById(R.id.ivPatologia));
        nav.onBackPressed();
        waitFor(() -> shown(nav) instanceof MalaltiaListFragment && rows(((MalaltiaListFragment) shown(nav)).lv).contains("Otras"));
        InfoMalaltiaFragment f7 = openFromList(nav, 2, 0);
        assertEquals(7, f7.id_malaltia);
        assertFalse(html(f7.webview).contains("<h3>"));
        // Disease 7 has no sections and no pathologies, so the page has no headings and only one
        // tab.
        assertEquals(1, ((TabLayout) nav.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void laboratoryLinkOpensTheDiagnosis() throws Exception {
        logIn();
        // A logo file copied into the app's logos directory is later shown 64 pixels wide on the
        // diagnosis page.
        try (InputStream in = getClass().getResourceAsStream("/portal/clients/agrovet.png")) {
            Files.copy(in, new File(app.getDir("logos", 0), "logo.png").toPath());
        }
        NavActivity nav = nav(0);
        InfoMalaltiaFragment f = openFromList(nav, 0, 1);
        waitFor(() -> f.bannerCarregat);
        android.webkit.WebViewClient client = shadowOf(f.webview).getWebViewClient();
        // The link handler returns false and starts nothing for an id that is not a number. For
        // diagnosi-2 it returns true and starts a DiagnosiActivity intent.
        assertFalse(client.shouldOverrideUrlLoading(f.webview, "file:///android_asset/?pApp=diagnosi-x"));
        assertNull(shadowOf(nav).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(f.webview, "file:///android_asset/?pApp=diagnosi-2"));
        Intent i = shadowOf(nav).getNextStartedActivity();
        assertEquals(DiagnosiActivity.class.getName(), i.getComponent().getClassName());
        DiagnosiActivity d = Robolectric.buildActivity(DiagnosiActivity.class, i).setup().get();
        assertEquals("Neumonía enzoótica / Diagnóstico laboratorial",
                d.getSupportActionBar().getTitle() + " / " + d.getSupportActionBar().getSubtitle());
        android.os.Bundle e = app.mFirebaseAnalytics.events.get(app.mFirebaseAnalytics.events.size() - 1).second;
        // The last analytics event names the diagnosis by its id and title.
        assertEquals("diagnosi_2 Neumonía enzoótica", e.getString("item_id") + " " + e.getString("item_name"));
        String h = html(d.findViewById(R.id.webView1));
        assertTrue(h.contains("Buscar el micoplasma en el pulmón") && h.contains("PCR de lavado traqueobronquial")
                && h.contains("img/banner.png"));
        // As on the disease page, the banner appears only once.
        assertEquals(h.indexOf("img/banner.png"), h.lastIndexOf("img/banner.png"));
        shows(64, d.findViewById(R.id.ivLogo));
        assertTrue(shadowOf(d).clickMenuItem(android.R.id.home));
        // The home button is handled and finishes the activity.
        assertTrue(d.isFinishing());
    }

    @Test
    public void atlasFiltersByPlaceAndDisease() throws Exception {
        logIn();
        NavActivity nav = nav(1);
        ListView llocs = nav.findViewById(R.id.lvLlocs);
        ExpandableListView malalties = nav.findViewById(R.id.lvMalalties);
        String l = "";
        for (int i = 0; i < llocs.getCount(); i++) l += text(llocs.getAdapter().getView(i, null, llocs)) + ",";
        // Places in list order: index 2 is Aparato respiratorio and index 4 is Pulmón.
        assertEquals("Aparato digestivo,Intestino,Aparato respiratorio,Pleura,Pulmón,Piel,", l);
        assertEquals("Ubicación | Enfermedad [101, 102, 103, 104, 105]", state(nav));
        tapPlace(nav, 2);
        assertEquals("Aparato respiratorio | Enfermedad [101, 102, 105]", state(nav));
        ExpandableListAdapter a = malalties.getExpandableListAdapter();
        int inactiu = color(a.getChildView(1, 0, false, null, malalties));
        // With the place filter on, Colibacilosis at (1, 0) is drawn in a different colour from
        // Neumonía enzoótica at (0, 1). That colour is kept as the inactive one.
        assertNotEquals(color(a.getChildView(0, 1, false, null, malalties)), inactiu);
        nav.findViewById(R.id.botoMalaltia).performClick();
        tap(malalties, 1, -1);
        tap(malalties, 1, 0);
        // Tapping the inactive Colibacilosis changes nothing.
        assertEquals("Aparato respiratorio | Enfermedad [101, 102, 105]", state(nav));
        tap(malalties, 0, -1);
        tap(malalties, 0, 1);
        // Tapping Neumonía enzoótica narrows the photos to 101.
        assertEquals("Aparato respiratorio | Neumonía enzoótica [101]", state(nav));
        nav.findViewById(R.id.botoMalaltia).performClick();
        tap(malalties, 0, 1);
        // Tapping the same disease again clears the disease filter.
        assertEquals("Aparato respiratorio | Enfermedad [101, 102, 105]", state(nav));
        tapPlace(nav, 2);
        nav.findViewById(R.id.botoMalaltia).performClick();
        tap(malalties, 1, 0);
        // Tapping the selected place again clears it, and Colibacilosis then narrows the photos to
        // 103.
        assertEquals("Ubicación | Colibacilosis [103]", state(nav));
        assertEquals(inactiu, color(llocs.getAdapter().getView(4, null, llocs)));
        tapPlace(nav, 4);
        // Pulmón is inactive for Colibacilosis: it is drawn in the inactive colour and tapping it
        // changes nothing.
        assertEquals("Ubicación | Colibacilosis [103]", state(nav));
    }

    @Test
    public void atlasForADiseaseOpensItsGroupAndTabsLeaveNoPagesBehind() throws Exception {
        logIn();
        addDisease(175, 10, "Otras", "Normal"); // key "10Otras" sorts first
        // The id_malaltia extra opens the atlas filtered to that disease, with its group expanded
        // and nothing on the back stack.
        NavActivity nav = Robolectric.buildActivity(NavActivity.class, new Intent(app, NavActivity.class)
                .putExtra("apartat", 1).putExtra("id_malaltia", 175)).setup().get();
        waitFor(() -> atlas(nav));
        assertEquals("Ubicación | Normal [105]", state(nav));
        assertTrue(((ExpandableListView) nav.findViewById(R.id.lvMalalties)).isGroupExpanded(0));
        assertEquals(0, nav.getSupportFragmentManager().getBackStackEntryCount());

        NavActivity nav0 = nav(0);
        openFromList(nav0, 0, 0);
        BottomNavigationView bn = nav0.findViewById(R.id.navigation);
        bn.setSelectedItemId(R.id.navigation_atlas);
        waitFor(() -> shown(nav0) instanceof AtlasFragment && atlas(nav0));
        // Switching tabs from a disease page to the atlas leaves the back stack empty.
        assertEquals(0, nav0.getSupportFragmentManager().getBackStackEntryCount());
        // leaving the atlas before its loads arrive
        bn.setSelectedItemId(R.id.navigation_malalties);
        waitFor(() -> shown(nav0) instanceof MalaltiaListFragment);
        bn.setSelectedItemId(R.id.navigation_atlas);
        nav0.getSupportFragmentManager().executePendingTransactions();
        bn.setSelectedItemId(R.id.navigation_malalties);
        nav0.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> true);
        // After leaving twice with the transactions run at once, late loads must not bring the
        // atlas back.
        assertTrue(shown(nav0) instanceof MalaltiaListFragment);
    }

    @Test
    public void atlasPagesStripLabelsAndInfoPanel() throws Exception {
        logIn();
        NavActivity nav = nav(1);
        ViewPager vp = pager(nav);
        RecyclerView strip = strip(nav);
        vp.setCurrentItem(2);
        waitFor(() -> true);
        // The current page's thumbnail has alpha 1, and every other thumbnail has 0.6.
        for (int i = 0; i < 5; i++) assertEquals(i == 2 ? 1f : 0.6f, alpha(strip, i), 0.01);
        strip.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.imageview).performClick();
        waitFor(() -> true);
        // Tapping thumbnail 4 moves the pager there, and the highlight follows it.
        assertEquals(4, vp.getCurrentItem());
        assertEquals(1f, alpha(strip, 4), 0.01);
        assertEquals(0.6f, alpha(strip, 2), 0.01);

        View normal = page(nav, 105);
        ViewGroup labels = normal.findViewById(R.id.glMalalties);
        assertEquals(1, labels.getChildCount());
        assertEquals("Normal", "" + ((TextView) labels.getChildAt(0)).getText());
        // Photo 105's only label, Normal, has no click listener, unlike the labels on photo 101
        // below.
        assertFalse(labels.getChildAt(0).hasOnClickListeners());
        assertEquals("Ubicación: Aparato respiratorio, Pulmón", str(normal, R.id.tvUbicacioPatologia));
        assertEquals("Pulmón sano.", str(normal, R.id.tvDescripcioPatologia));
        shows(400, normal.findViewById(R.id.ivPatologia));

        normal.findViewById(R.id.tvTitolPatologia).performClick();
        // Tapping the title hides the info panel on every page, and it stays hidden on the page
        // opened next.
        for (int i = 0; i < vp.getChildCount(); i++) assertEquals(View.GONE, vp.getChildAt(i).findViewById(R.id.bottom_sheet1).getVisibility());
        View p = page(nav, 101);
        assertEquals(View.GONE, p.findViewById(R.id.bottom_sheet1).getVisibility());

        PhotoView foto = p.findViewById(R.id.ivPatologia);
        shows(400, foto);
        float[] v = new float[9];
        foto.getImageMatrix().getValues(v);
        float abans = v[0];
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        for (int k = -1; k <= 5; k++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = 100 - 15 * Math.max(k, 0); pc[1].x = 300 + 15 * Math.max(k, 0);
            // At k = -1 the first pointer goes down, and at k = 0 the second goes down with index
            // 1 shifted into the action. Then five moves widen the gap by 30 pixels each, from 200
            // (100 to 300) to 350 (25 to 375).
            int act = k < 0 ? MotionEvent.ACTION_DOWN : k == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            foto.dispatchTouchEvent(MotionEvent.obtain(0, 10 * k + 10, act, k < 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        foto.getImageMatrix().getValues(v);
        // The pinch switches the view to the matrix scale type and grows the scale entry v[0] by
        // more than 20 percent.
        assertTrue(foto.getScaleType() == ImageView.ScaleType.MATRIX && v[0] > 1.2 * abans);

        ViewGroup l101 = p.findViewById(R.id.glMalalties);
        assertEquals("Gripe porcina", "" + ((TextView) l101.getChildAt(0)).getText());
        // The second label on photo 101 opens disease 2's page.
        l101.getChildAt(1).performClick();
        waitFor(() -> shown(nav) instanceof InfoMalaltiaFragment);
        assertEquals(2, ((InfoMalaltiaFragment) shown(nav)).id_malaltia);
    }

    @Test
    public void atlasImagesComeFromFilesNetworkOrNoImage() throws Exception {
        logIn();
        // Expected widths of the thumbnail and the page image in each phase. Offline with no saved
        // files gives 48 and 48, online gives 200 and 400, and offline again gives 200 and 200
        // from the files saved in phase 1.
        int[][] mides = {{48, 48}, {200, 400}, {200, 200}};
        for (int fase = 0; fase < 3; fase++) {
            app.setOnline(fase == 1);
            NavActivity nav = nav(1);
            RecyclerView strip = strip(nav);
            for (int i = 0; i < 5; i++) shows(mides[fase][0], strip.getChildAt(i).findViewById(R.id.imageview));
            shows(mides[fase][1], pager(nav).getChildAt(0).findViewById(R.id.ivPatologia));
            // Each photo must exist as its id plus .jpg under filesDir from phase 1 on, and never
            // in phase 0.
            for (int id = 101; id <= 105; id++) assertEquals(fase > 0, new File(app.getFilesDir(), id + ".jpg").exists());
        }
    }
}
