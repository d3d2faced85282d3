/*
 * Robolectric tests that drive the farm screens end to end against a Firestore store. Each test
 * logs in, seeds farm documents under one user's farms collection, and opens either NavActivity on
 * its farms section or FarmActivity directly. It then checks map markers, info windows, dialogs,
 * toasts, activity results and the stored documents. The helpers share one pattern: start an
 * asynchronous call, then poll with waitFor until it has finished. Geocoder is served by a shadow
 * whose static address table a test fills before it searches.
 */
package com.fenbelix.ediagnostico;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.utils.MapWrapperLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applying GeocoderHost at class level means any Geocoder the app creates during these tests
 * answers from the adreces table.
 */
@Config(shadows = FarmJobsTest.GeocoderHost.class)
public class FarmJobsTest extends Harness {

    /**
     * The host's geocoding service (none here): answers the addresses a test lists. Robolectric's own
     * ShadowGeocoder keeps results per instance and misses SDK 35's blocking getFromLocationName (it times out).
     */
    @Implements(Geocoder.class)
    public static class GeocoderHost {
        /**
         * Static, so every Geocoder instance sees the same entries, unlike results kept per
         * instance. Keys must match the query string exactly.
         */
        static final Map<String, Address> adreces = new HashMap<>();

        /**
         * Returns an empty list for an unknown name, never null, and at most one address. The max
         * argument is not consulted.
         */
        @Implementation
        protected List<Address> getFromLocationName(String nom, int max) {
            List<Address> l = new ArrayList<>();
            if (adreces.containsKey(nom)) l.add(adreces.get(nom));
            return l;
        }
    }

    /**
     * Writes one farm document with the given id into the test user's farms collection. Head
     * counts and coordinates are stored as strings, heads3 and heads4 are always empty, and vn is
     * the integer 3.
     */
    private void granja(String id, String nom, String heads, String heads2, String lat, String lng) {
        Map<String, Object> f = new HashMap<>();
        f.put("granja", nom);
        f.put("heads", heads);
        f.put("heads2", heads2);
        f.put("heads3", "");
        f.put("heads4", "");
        f.put("lat", lat);
        f.put("lng", lng);
        f.put("vn", 3);
        Task<Void> t = app.dbf.collection("users").document("uidAnna101").collection("farms").document(id).set(f);
        // Blocks until the write has completed, so a screen opened next already finds the
        // document.
        waitFor(t::isComplete);
    }

    /**
     * Reads a farm document back after the store has answered. getData gives null when the
     * document does not exist, which is what deleteFarmAsksFirst relies on.
     */
    private Map<String, Object> doc(String id) {
        Task<DocumentSnapshot> t = app.dbf.collection("users").document("uidAnna101").collection("farms").document(id).get();
        waitFor(t::isComplete);
        return t.getResult().getData();
    }

    /**
     * The fragment manager must hold a SupportMapFragment with id map. The one-element array lets
     * the callback lambda hand back the map, and polling waits until the callback has run.
     */
    private static GoogleMap mapa(FragmentManager fm) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /**
     * Taps a view inside an info window by sending a touch to the wrapper layout instead of
     * calling performClick on the view. window must be an ancestor of boto, or the parent walk
     * runs past the root.
     */
    private static void toca(MapWrapperLayout w, View window, View boto) {
        // Starts at the button's centre and then adds the left and top of each ancestor below
        // window. For example, a 40 by 20 button at left 10 inside a child at left 5 gets x = 20 +
        // 10 + 5 = 35.
        float x = boto.getWidth() / 2f, y = boto.getHeight() / 2f;
        for (View v = boto; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long t = SystemClock.uptimeMillis();
        // The DOWN and UP events share one point, and UP comes 50 ms after DOWN, so together they
        // read as a single tap.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Extra apartat 3 opens the farms section. The wait ends only once FarmsFragment occupies
     * main_content.
     */
    private NavActivity farms() {
        NavActivity nav = Robolectric.buildActivity(NavActivity.class,
                new Intent(app, NavActivity.class).putExtra("apartat", 3)).setup().get();
        waitFor(() -> nav.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FarmsFragment);
        return nav;
    }

    /**
     * Checks marker order, tag, position and info window, then that the info window's edit and
     * reports buttons navigate with the tapped farm's id.
     */
    @Test
    public void farmsMap() throws Exception {
        logIn();
        granja("g1", "Zeta", "120", "", "41.9", "2.25");
        granja("g2", "Alfa", "80", "40", "41.5", "1.8");
        NavActivity nav = farms();
        FarmsFragment ff = (FarmsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.main_content);
        GoogleMap map = mapa(ff.getChildFragmentManager());
        waitFor(() -> map.getMarkers().size() == 2);
        Marker m = map.getMarkers().get(0);
        // Alfa is expected first although g1 (Zeta) was written first, so markers come out in name
        // order rather than write order.
        assertEquals("Alfa", m.getTitle());
        assertEquals("g2", ((DB_farm) m.getTag()).id_farm);
        assertEquals(41.5, m.getPosition().latitude, 1e-5);
        assertEquals("Zeta", map.getMarkers().get(1).getTitle());
        m.showInfoWindow();
        View w = m.getInfoWindowView();
        assertEquals("Alfa", ((TextView) w.findViewById(R.id.tvFarm)).getText().toString());
        // The info window shows only heads (80); heads2 (40) does not appear in it.
        assertEquals("Cabezas:80", ((TextView) w.findViewById(R.id.tvHeads)).getText().toString());
        MapWrapperLayout wrapper = nav.findViewById(R.id.map_relative_layout);
        toca(wrapper, w, w.findViewById(R.id.editBtn));
        Intent edit = shadowOf(nav).getNextStartedActivity();
        assertEquals(FarmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("g2", edit.getStringExtra("id_farm"));
        // The reports button replaces the content fragment in place instead of starting an
        // activity, and passes id_farm as a fragment argument.
        toca(wrapper, w, w.findViewById(R.id.reportsBtn));
        waitFor(() -> nav.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ReportsFragment);
        Fragment rf = nav.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("g2", rf.getArguments().getString("id_farm"));
    }

    /**
     * Even a cancelled result from the add screen makes the map reload, so a farm written behind
     * the screen's back appears.
     */
    @Test
    public void farmsReloadAfterResult() throws Exception {
        logIn();
        granja("g1", "Zeta", "120", "", "41.9", "2.25");
        NavActivity nav = farms();
        FarmsFragment ff = (FarmsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.main_content);
        GoogleMap map = mapa(ff.getChildFragmentManager());
        waitFor(() -> map.getMarkers().size() == 1);
        shadowOf(nav).clickMenuItem(R.id.menuAdd);
        Intent add = shadowOf(nav).getNextStartedActivity();
        granja("g2", "Alfa", "80", "", "41.5", "1.8");
        shadowOf(nav).receiveResult(add, Activity.RESULT_CANCELED, null);
        waitFor(() -> map.getMarkers().size() == 2 && "Alfa".equals(map.getMarkers().get(0).getTitle()));
        // One more waitFor pass with an already-true condition. The following size check then
        // confirms the reload added no duplicate markers.
        waitFor(() -> true);
        assertEquals(2, map.getMarkers().size());
        ((FarmsListener) ff).onError("offline");
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets up FarmActivity from the given intent and gives it one waitFor pass before returning
     * it.
     */
    private FarmActivity farm(Intent i) {
        FarmActivity a = Robolectric.buildActivity(FarmActivity.class, i).setup().get();
        waitFor(() -> true);
        return a;
    }

    private FarmActivity farm(String id) {
        return farm(new Intent(app, FarmActivity.class).putExtra("id_farm", id));
    }

    /**
     * Fails unless the most recent dialog is still showing, then returns the text of its standard
     * message view.
     */
    private static String missatge() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Adds a farm from the device location and follows it back to the farms map.
     */
    @Test
    public void newFarmFromYourLocation() throws Exception {
        logIn();
        granja("g1", "Zeta", "120", "", "41.9", "2.25");
        NavActivity nav = farms();
        GoogleMap fmap = mapa(nav.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager());
        shadowOf(nav).clickMenuItem(R.id.menuAdd);
        Intent add = shadowOf(nav).getNextStartedActivity();
        FarmActivity a = farm(add);
        // A new farm hides the delete option.
        assertEquals(View.GONE, a.findViewById(R.id.tvDelete).getVisibility());
        EditText heads = a.findViewById(R.id.etHeads);
        // Each head count field stays disabled until its switch is on.
        assertFalse(heads.isEnabled());
        ((EditText) a.findViewById(R.id.etFarm)).setText("Can Pere");
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(heads.isEnabled());
        heads.setText("150");
        // The location button first asks for coarse location. The test grants it, sets a last
        // known GPS fix, and then feeds the grant back to the activity by hand.
        a.findViewById(R.id.btnActual).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, req.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(41.93);
        l.setLongitude(2.25);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        GoogleMap map = mapa(a.getSupportFragmentManager());
        waitFor(() -> map.getMarkers().size() == 1);
        // The single marker and the camera are both placed on the device fix.
        assertEquals(41.93, map.getCameraPosition().target.latitude, 1e-9);
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("Can Pere", r.getStringExtra("farm"));
        // The saved document keeps coordinates as strings, and a head field whose switch is off is
        // stored as an empty string.
        Map<String, Object> d = doc(r.getStringExtra("id"));
        assertEquals("150", d.get("heads"));
        assertEquals("", d.get("heads2"));
        assertEquals("41.93", d.get("lat"));
        assertEquals("2.25", d.get("lng"));
        shadowOf(nav).receiveResult(add, Activity.RESULT_OK, r);
        // Can Pere sorts ahead of Zeta, so the new marker is expected at index 0.
        waitFor(() -> fmap.getMarkers().size() == 2 && "Can Pere".equals(fmap.getMarkers().get(0).getTitle()));
    }

    /**
     * Loads a stored farm into the form, edits head counts and location, and checks what is
     * written back.
     */
    @Test
    public void editExistingFarm() throws Exception {
        logIn();
        granja("g1", "Mas Roig", "120", "0", "41.9", "2.25");
        FarmActivity a = farm("g1");
        EditText h1 = a.findViewById(R.id.etHeads), h2 = a.findViewById(R.id.etHeads2);
        Switch s1 = a.findViewById(R.id.switch1), s2 = a.findViewById(R.id.switch2);
        assertEquals("Mas Roig", ((EditText) a.findViewById(R.id.etFarm)).getText().toString());
        assertEquals("120", h1.getText().toString());
        assertTrue(s1.isChecked() && h1.isEnabled());
        // A stored heads2 of "0" loads as an empty field with its switch off, so zero is treated
        // like no count.
        assertEquals("", h2.getText().toString());
        assertFalse(s2.isChecked() || h2.isEnabled());
        assertEquals("Borrar", ((TextView) a.findViewById(R.id.tvDelete)).getText().toString());
        GoogleMap map = mapa(a.getSupportFragmentManager());
        Marker m = null;
        // Finds the farm's marker by its exact stored coordinates rather than assuming it is the
        // only one.
        for (Marker k : map.getMarkers()) if (k.getPosition().latitude == 41.9 && k.getPosition().longitude == 2.25) m = k;
        assertNotNull(m);
        assertEquals(41.9, map.getCameraPosition().target.latitude, 1e-9);
        s1.setChecked(false);
        // Turning a switch off clears its field as well as disabling it, so the save writes "" for
        // heads.
        assertEquals("", h1.getText().toString());
        assertFalse(h1.isEnabled());
        s2.setChecked(true);
        h2.setText("30");
        // Dragging the marker is what changes the saved coordinates to 42.1 and 3.05.
        map.dragMarker(m, new LatLng(42.1, 3.05));
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(a::isFinishing);
        assertEquals("g1", shadowOf(a).getResultIntent().getStringExtra("id"));
        Map<String, Object> d = doc("g1");
        assertEquals("", d.get("heads"));
        assertEquals("30", d.get("heads2"));
        assertEquals("42.1", d.get("lat"));
        assertEquals("3.05", d.get("lng"));
        assertEquals(3, ((Number) d.get("vn")).intValue());
    }

    /**
     * The delete confirmation must survive a recreate, and confirming it removes the document.
     */
    @Test
    public void deleteFarmAsksFirst() throws Exception {
        logIn();
        granja("g1", "Mas Roig", "120", "", "41.9", "2.25");
        ActivityController<FarmActivity> c = Robolectric.buildActivity(FarmActivity.class,
                new Intent(app, FarmActivity.class).putExtra("id_farm", "g1")).setup();
        waitFor(() -> true);
        c.get().findViewById(R.id.tvDelete).performClick();
        waitFor(() -> true);
        c.recreate(); // a rotation while the question shows
        waitFor(() -> true);
        // After recreate, c.get() returns the new activity instance, which is the one expected to
        // finish.
        FarmActivity a = c.get();
        assertEquals("¿Borrar esta granja?", missatge());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        waitFor(() -> true);
        assertNull(doc("g1"));
        // the farm is gone: its page opens empty
        assertEquals("", ((EditText) farm("g1").findViewById(R.id.etFarm)).getText().toString());
    }

    /**
     * Save validates in this order: name, then at least one head count (switch3 with 500 here),
     * then location.
     */
    @Test
    public void saveChecksAndAddressSearch() throws Exception {
        logIn();
        FarmActivity a = farm(new Intent(app, FarmActivity.class));
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(() -> true);
        assertEquals("Escribe el nombre de la granja", missatge());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.etFarm)).setText("Can Pere");
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(() -> true);
        assertEquals("Indica el número de cabezas", missatge());
        ShadowDialog.getLatestDialog().dismiss();
        ((Switch) a.findViewById(R.id.switch3)).setChecked(true);
        ((EditText) a.findViewById(R.id.etHeads3)).setText("500");
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(() -> true);
        assertEquals("Falta la ubicación", missatge());
        ShadowDialog.getLatestDialog().dismiss();
        Address vic = new Address(Locale.getDefault());
        vic.setLatitude(41.93);
        vic.setLongitude(2.254);
        GeocoderHost.adreces.put("Vic", vic);
        a.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> true);
        AlertDialog cerca = (AlertDialog) ShadowDialog.getLatestDialog();
        View cercar = cerca.getButton(AlertDialog.BUTTON_POSITIVE);
        // With an empty query, the search button shows a toast and leaves the dialog open.
        cercar.performClick();
        assertEquals("Falta la ubicación", ShadowToast.getTextOfLatestToast());
        assertTrue(cerca.isShowing());
        EditText input = editText(cerca.getWindow().getDecorView());
        input.setText("Enlloc");
        cercar.performClick();
        // A name the geocoder cannot resolve gives "No encontrado" and also keeps the dialog open.
        assertEquals("No encontrado", ShadowToast.getTextOfLatestToast());
        assertTrue(cerca.isShowing());
        input.setText("Vic");
        cercar.performClick();
        // A resolved address closes the dialog, places the only marker at its coordinates and
        // centres the camera there.
        assertFalse(cerca.isShowing());
        GoogleMap map = mapa(a.getSupportFragmentManager());
        assertEquals(1, map.getMarkers().size());
        assertEquals(2.254, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(41.93, map.getCameraPosition().target.latitude, 1e-9);
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(a::isFinishing);
        assertEquals("41.93", doc(shadowOf(a).getResultIntent().getStringExtra("id")).get("lat"));
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
