/*
 * Shows farms as markers on a Google map and reloads them through AppController once the map is
 * ready and whenever FarmActivity returns with request code 4. onMapReady stores the map, sets up
 * MapWrapperLayout, starts the load and installs an info-window adapter whose reports and edit
 * buttons act on the DB_farm kept as the marker tag. onAllFarmsLoad replaces all markers with one
 * per farm, so it needs mMap to be set first; onError shows a no-connection toast. The add menu
 * item opens FarmActivity without a farm id.
 */
package com.fenbelix.ediagnostico;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.utils.MapWrapperLayout;
import com.fenbelix.ediagnostico.utils.OnInfoWindowElemTouchListener;
import com.fenbelix.ediagnostico.utils.Utils;

import java.util.ArrayList;

public class FarmsFragment extends Fragment implements OnMapReadyCallback, FarmsListener {
    ArrayList<DB_farm> farms;
    /**
     * Holds this fragment itself, set in onCreateView, and handed to AppController as the receiver
     * of load results.
     */
    FarmsListener farmsListener;
    private GoogleMap mMap;
    MapWrapperLayout mapWrapperLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater i, final ViewGroup container, Bundle savedInstanceState) {
        View v = i.inflate(R.layout.fragment_farms, container, false);
        farmsListener = this;
        AppController app = AppController.getInstance();
        Utils u = new Utils();
        u.configuraFragment(FarmsFragment.this, v, app.getStringIdioma("granjas"), app.getStringIdioma("ediagnostico"), false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; no farms are loaded before then.
        mapFragment.getMapAsync(this);
        mapWrapperLayout = (MapWrapperLayout)v.findViewById(R.id.map_relative_layout);
        return v;
    }

    public void reload() {
        AppController.getInstance().getFarmsArray(farmsListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The dp offset is turned into pixels by getPixelsFromDp, e.g. 39+20 = 59 dp at density
        // 2.0 gives (int)(118 + 0.5) = 118 px.
        mapWrapperLayout.init(mMap, getPixelsFromDp(getContext(), 39+20));
        AppController.getInstance();
        // Loading starts only here, because onAllFarmsLoad draws on mMap.
        reload();
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // One view is inflated once and reused for every marker; getInfoContents refills its
            // texts, tags and listeners each time.
            private final View window = getLayoutInflater().inflate(R.layout.farm_marker, null);

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the map's default window frame, and the map then asks
                // getInfoContents for the inner content.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                String s = marker.getTitle();
                TextView tvFarm = ((TextView)window.findViewById(R.id.tvFarm));
                if (!(s ==null)) {
                    tvFarm.setText(s);
                } else {
                    tvFarm.setText("");
                }
                // Setup the click listener for the reports button
                OnInfoWindowElemTouchListener reportlListener = new OnInfoWindowElemTouchListener(window.findViewById(R.id.reportsBtn)) {
                    @Override
                    protected void onClickConfirmed(View v, Marker marker) {
                        DB_farm farm = (DB_farm) v.getTag();
                        ((NavActivity)getActivity()).mostrarReports(farm.id_farm);
                    }
                };
                // The marker's tag is the DB_farm set in onAllFarmsLoad; copying it to both
                // buttons lets the click handlers read the farm back from the view.
                window.findViewById(R.id.reportsBtn).setTag(marker.getTag());
                window.findViewById(R.id.editBtn).setTag(marker.getTag());
                window.findViewById(R.id.reportsBtn).setOnTouchListener(reportlListener);
                OnInfoWindowElemTouchListener editListener = new OnInfoWindowElemTouchListener(window.findViewById(R.id.editBtn)) {

                    @Override
                    protected void onClickConfirmed(View v, Marker marker) {
                        DB_farm farm = (DB_farm) v.getTag();
                        Intent i = new Intent(getContext(), FarmActivity.class);
                        i.putExtra("id_farm", farm.id_farm);
                        // Request code 4 makes onActivityResult reload the farms when the edit
                        // screen closes.
                        startActivityForResult(i, 4);
                    }
                };
                // Setup the click listener for the edit button
                window.findViewById(R.id.editBtn).setOnTouchListener(editListener);
                DB_farm f = (DB_farm)marker.getTag();
                AppController app = AppController.getInstance();
                ((TextView)window.findViewById(R.id.tvHeads)).setText(app.getStringIdioma("heads") +":" + f.heads);
                ((TextView)window.findViewById(R.id.tvMaps)).setText(app.getStringIdioma("abrirMaps"));
                mapWrapperLayout.setMarkerWithInfoWindow(marker, window);
                return window;
            }

        });

    }

    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating, e.g. 10 dp
        // at density 1.5 gives 15.5, so 16 rather than 15.
        return (int) (dp * scale + 0.5f);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAdd:
                // Uses the same request code 4 as editing, so returning from the add screen also
                // triggers a reload.
                startActivityForResult(new Intent(getContext(), FarmActivity.class), 4);
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ed", "onActivityResult " + requestCode);
        switch (requestCode) {
            // Reloads whatever the resultCode is, so a cancelled screen refetches too.
            case 4:
                reload();
                break;

        }
    }


    @Override
    public void onAllFarmsLoad(ArrayList<DB_farm> farms) {
        this.farms = farms;
        // Removes the old markers first so that a reload does not draw each farm twice.
        mMap.clear();
        for (int i=0;i<this.farms.size();i++) {
            DB_farm f = this.farms.get(i);
            LatLng local = new LatLng(Float.valueOf(f.lat),Float.valueOf(f.lng));
            Marker mrk = mMap.addMarker(new MarkerOptions()
                    .position(local)
                    .title(f.granja));
            // The tag is the farm that the info window and its buttons read back.
            mrk.setTag(f);
        }
    }
    @Override
    public void onError(String error) {
        AppController app  = AppController.getInstance();
        // The error text passed in is not shown; the toast always uses the no-connection message.
        Toast.makeText(getActivity(),app.getStringIdioma("no_conexio"),Toast.LENGTH_LONG).show();
    }

}
