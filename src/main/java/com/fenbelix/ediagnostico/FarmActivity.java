/*
 * Edits one farm record: a name, four head counts that are each switched on or off, and a map
 * location. Given an "id_farm" extra, the screen loads that document from Firestore under
 * users/{uid}/farms and fills the form; without one it starts blank as a new farm. The location is
 * held in the lat and lng string fields and the single marker, which three paths keep in step: the
 * device's last known position, a geocoder search dialog, and dragging the marker. The map and the
 * document arrive asynchronously in either order, so each of the two callbacks can place the
 * marker. Saving from the menu checks the form, then overwrites or adds the document and returns
 * its id and name to the caller.
 */
package com.fenbelix.ediagnostico;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.fenbelix.ediagnostico.db.DBController;
import com.fenbelix.ediagnostico.db.DB_farm;
import com.fenbelix.ediagnostico.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the map back through
 * onMapReady; until that call mMap is null.
 */
public class FarmActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Progress dialog shown while a save is in flight; every Firestore success and failure
     * listener in saveFarm dismisses it if it is still showing.
     */
    private ProgressDialog dialog = null;
    private EditText etFarm;
    private EditText etHeads;
    private EditText etHeads2;
    private EditText etHeads3;
    private EditText etHeads4;
    private TextView tvDelete;

    private int REQUEST_FINE_LOCATION = 1000;

    /**
     * Created once in onCreate and used by getLastPosition to read the last known fix.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * The one draggable marker for the farm. It is null until a stored location, the last known
     * position or a search first places it; after that, getLastPosition and search move it rather
     * than add a second one.
     */
    private Marker marker;

    private GoogleMap mMap;
    /**
     * Firestore id of the farm being edited, where null or empty means a new farm. It comes from
     * the "id_farm" intent extra and, after an add, from the new document's id, so that
     * finishCallback can return it.
     */
    private String id_farm = "";
    /**
     * Coordinates are kept as decimal strings, the form they take in the document. A lat of "0.0",
     * the starting value, is read by onMapReady and saveFarm as no location chosen yet; for
     * example, a search hit at 41.38, 2.17 sets lat to "41.38" and lng to "2.17".
     */
    private String lat = "0.0";
    private String lng = "0.0";
    /**
     * Request code passed to requestPermissions in getLastPosition and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    /**
     * Static reference to the current activity, set in onCreate and used by the listeners and by
     * the delete dialog fragment for system services, toasts and finishing.
     */
    private static Context context;
    /**
     * Switches one to four each gate the head-count field with the same number, etHeads through
     * etHeads4.
     */
    private Switch switch1;
    private Switch switch2;
    private Switch switch3;
    private Switch switch4;
    Button btnActual;
    Button btnSearch;


    /**
     * The document's vn value, read when the farm loads and written back unchanged on update; it
     * stays 0 for a new farm, and the add path does not store it.
     */
    int vn = 0;

    /**
     * Builds the whole screen: binds the views, sets localized labels, wires the switches, key
     * handling, map, search and delete, and for an existing farm starts the asynchronous document
     * read that later fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm);
        context = this;

        // The AppController singleton supplies localized strings through getStringIdioma, theme
        // values through getValor, and the Firestore and auth handles used below.
        final AppController app = AppController.getInstance();

        etFarm = findViewById(R.id.etFarm);
        etHeads = findViewById(R.id.etHeads);
        etHeads2 = findViewById(R.id.etHeads2);
        etHeads3 = findViewById(R.id.etHeads3);
        etHeads4 = findViewById(R.id.etHeads4);
        tvDelete = findViewById(R.id.tvDelete);
        btnActual = findViewById(R.id.btnActual);
        btnSearch = findViewById(R.id.btnSearch);


        // Each visible label is looked up by key through getStringIdioma rather than from Android
        // string resources.
        btnActual.setText(app.getStringIdioma("tuUbicacion"));
        btnSearch.setText(app.getStringIdioma("buscar"));


        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // This is null when the extra is absent; every later check treats null and "" alike as a
        // new farm.
        id_farm = getIntent().getStringExtra("id_farm");

        new Utils().configuraActivitat(this, app.getStringIdioma("granja"), "", true);
        // setStatusBarColor exists only from API 21, hence the version guard; Color.parseColor
        // throws IllegalArgumentException if the configured value is not a color string it
        // recognises.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(app.getValor("primaryLightColor")));
        }



        TextView tvFind = findViewById(R.id.tvFind);
        tvFind.setText(app.getStringIdioma("ubicacion_granja"));
        TextView tvHeads = findViewById(R.id.tvHeads);
        tvHeads.setText(app.getStringIdioma("heads"));
        TextView tvFarm = findViewById(R.id.tvFarm);
        tvFarm.setText(app.getStringIdioma("granja"));


        switch1 = findViewById(R.id.switch1);
        switch2 = findViewById(R.id.switch2);
        switch3 = findViewById(R.id.switch3);
        switch4 = findViewById(R.id.switch4);
        switch1.setText(app.getStringIdioma("cerdas"));
        switch2.setText(app.getStringIdioma("destetados"));
        switch3.setText(app.getStringIdioma("cebo"));
        switch4.setText(app.getStringIdioma("cia"));

        // All four switches start unfocusable, and each switch listener makes its switch focusable
        // only while it is checked.
        switch1.setFocusable(false);
        switch2.setFocusable(false);
        switch3.setFocusable(false);
        switch4.setFocusable(false);

        // Checking a switch enables its field, focuses it and opens the soft keyboard on it.
        // Unchecking disables the field and clears its text, so an unchecked category is saved as
        // an empty string.
        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etHeads.setEnabled(isChecked);
                switch1.setFocusable(isChecked);
                if (!isChecked) {
                    etHeads.setText("");
                } else {
                    etHeads.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etHeads, 0);
                }
            }
        };
        switch1.setOnCheckedChangeListener(switchListener);
        // The local variable is reused for the next listener; switch1 already holds its own
        // instance, so reassigning the variable leaves it unaffected.
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etHeads2.setEnabled(isChecked);
                switch2.setFocusable(isChecked);
                if (!isChecked) {
                    etHeads2.setText("");
                } else {
                    etHeads2.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etHeads2, 0);
                }

            }
        };
        switch2.setOnCheckedChangeListener(switchListener);
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etHeads3.setEnabled(isChecked);
                switch3.setFocusable(isChecked);
                if (!isChecked) {
                    etHeads3.setText("");
                } else {
                    etHeads3.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etHeads3, 0);
                }
            }
        };
        switch3.setOnCheckedChangeListener(switchListener);

        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etHeads4.setEnabled(isChecked);
                switch4.setFocusable(isChecked);
                if (!isChecked) {
                    etHeads4.setText("");
                } else {
                    etHeads4.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etHeads4, 0);
                }
            }
        };
        switch4.setOnCheckedChangeListener(switchListener);




        // Centres the map on the device's last known position, asking for location permission
        // first when it is missing.
        btnActual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLastPosition();
            }
        });





        // On ENTER key-down this hides the keyboard and drops focus from the field. Returning
        // false lets the field still handle the key itself.
        etFarm.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etFarm.getWindowToken(), 0);
                            etFarm.clearFocus();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // Same ENTER handling as for the farm name, repeated for each of the four head-count
        // fields.
        etHeads.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etHeads.getWindowToken(), 0);
                            etHeads.clearFocus();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        etHeads2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etHeads2.getWindowToken(), 0);
                            etHeads2.clearFocus();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        etHeads3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etHeads3.getWindowToken(), 0);
                            etHeads3.clearFocus();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        etHeads4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etHeads4.getWindowToken(), 0);
                            etHeads4.clearFocus();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // The map fragment is declared in the layout; getMapAsync later calls onMapReady on the
        // main thread with the ready map.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // Opens a dialog with a free-text field for a place name; the cancel button closes it with
        // no change to the location.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(app.getStringIdioma("ubicacion_granja"));
                builder.setMessage(app.getStringIdioma("buscarUbicacio"));

                final EditText input = new EditText(context);

                builder.setView(input);

                builder.setCancelable(false);
                // The positive button's real handler is attached in onShow; the null listener here
                // only creates the button.
                builder.setPositiveButton(app.getStringIdioma("buscar"), null);

                builder.setNegativeButton(app.getStringIdioma("cancelar"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                final AlertDialog mAlertDialog = builder.create();
                // The positive button keeps the dialog open until a location is found
                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton returns the button only once the dialog is shown, which is why
                        // the handler is attached from the show listener.
                        Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty query shows a toast and leaves the dialog open.
                                // Otherwise search receives the dialog and dismisses it only when
                                // a place is found.
                                if (input.getText().toString().length() == 0) {
                                    AppController app = AppController.getInstance();
                                    Toast toast = Toast.makeText(context, app.getStringIdioma("falta_ubicacion"), Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    search(input.getText().toString(), mAlertDialog);
                                }
                            }
                        });
                    }
                });

                mAlertDialog.show();
            }
        });
        // Without an id the form stays blank and the delete link is hidden. With one, the farm is
        // read from users/{uid}/farms/{id} and the form is filled once the read completes.
        if (id_farm == null || id_farm.contentEquals("")) {
            tvDelete.setVisibility(View.GONE);
        } else {
            // The read is asynchronous, so the form stays empty, and saving would fail validation,
            // until onComplete runs.
            app.dbf.collection("users").document(app.mAuth.getUid())
                    .collection("farms").document(id_farm)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document != null && document.exists()) {
                                    // toObject maps the stored fields onto DB_farm; the id is
                                    // copied from the snapshot because it is not a field in the
                                    // document.
                                    DB_farm farm = document.toObject(DB_farm.class);
                                    farm.id_farm = document.getId();
                                    etFarm.setText(farm.granja);

                                    String heads = "";
                                    String heads2 = "";
                                    String heads3 = "";
                                    String heads4 = "";
                                    // A stored count of "0" is shown as an empty field so that its
                                    // switch stays off; a value such as "120" is shown as is.
                                    heads = !"0".equals(farm.heads) ? farm.heads : "";
                                    heads2 = !"0".equals(farm.heads2) ? farm.heads2 : "";
                                    heads3 = !"0".equals(farm.heads3) ? farm.heads3 : "";
                                    heads4 = !"0".equals(farm.heads4) ? farm.heads4 : "";
                                    etHeads.setText(heads);
                                    etHeads2.setText(heads2);
                                    etHeads3.setText(heads3);
                                    etHeads4.setText(heads4);

                                    // Each switch ends up checked exactly when its field has text.
                                    // Checking one fires its listener, which enables, focuses and
                                    // opens the keyboard on that field, so focus ends on the last
                                    // checked field.
                                    switch1.setChecked((etHeads.getText().toString().length() > 0));
                                    switch2.setChecked((etHeads2.getText().toString().length() > 0));
                                    switch3.setChecked((etHeads3.getText().toString().length() > 0));
                                    switch4.setChecked((etHeads4.getText().toString().length() > 0));
                                    // Set directly as well, because a switch that stays unchecked
                                    // fires no change event and its field would otherwise keep its
                                    // layout state.
                                    etHeads.setEnabled(etHeads.getText().toString().length() > 0);
                                    etHeads2.setEnabled(etHeads2.getText().toString().length() > 0);
                                    etHeads3.setEnabled(etHeads3.getText().toString().length() > 0);
                                    etHeads4.setEnabled(etHeads4.getText().toString().length() > 0);

                                    // The stored strings must parse as numbers, because
                                    // Double.valueOf below throws on a null or non-numeric value.
                                    lat = farm.lat;
                                    lng = farm.lng;

                                    // Held so that an update writes the same vn back; see
                                    // saveFarm.
                                    vn = farm.vn;

                                    // The delete link gets its localized text only once the farm
                                    // document has been found.
                                    tvDelete.setText(app.getStringIdioma("delete"));


                                    // Zoom level 14 is used here as on every other path that
                                    // centres the camera on the farm.
                                    final LatLng coord = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                                    MarkerOptions mo = new MarkerOptions();
                                    mo.position(coord).title(app.getStringIdioma("tuUbicacion")).draggable(true);
                                    // A map that is not ready yet places the marker itself in
                                    // onMapReady, from the lat and lng set above.
                                    if (mMap != null) {
                                        marker = mMap.addMarker(mo);
                                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 14));
                                    }
                                }
                            } else {
                                // A failed read only logs, leaving the form blank.
                                Log.w("ediag", "Error getting documents.", task.getException());
                            }
                        }
                    });
        }


        // Opens a confirmation dialog fragment that carries the farm id and is tagged "delfarm".
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDeleteFarmFragment dialog = new AlertDeleteFarmFragment();
                dialog.setItemId(id_farm);
                dialog.show(getSupportFragmentManager(), "delfarm");
            }
        });

    }

    /**
     * Stores the map for the other paths, enables the drag-to-move behaviour, and places the
     * stored farm's marker when the document read has already finished.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // Dragging the marker is the third way to set the location: when a drag ends, its position
        // becomes lat and lng and the camera recentres on it.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // String.valueOf on the double keeps the decimal-string form saveFarm stores; for
                // example, 41.3851 becomes "41.3851".
                FarmActivity.this.lat = String.valueOf(marker.getPosition().latitude);
                FarmActivity.this.lng = String.valueOf(marker.getPosition().longitude);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });

        // For an existing farm whose document has already set lat and lng, this places its marker.
        // Otherwise the document callback in onCreate places it from the stored values.
        if (id_farm != null && !id_farm.contentEquals("") && !lat.contentEquals("0.0")) {
            // A lat other than "0.0" can only come from the finished document read at this point,
            // so the marker is not placed twice.
            final LatLng coord = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
            MarkerOptions mo = new MarkerOptions();
            // Here the marker is titled with the farm name from the form, while the load callback
            // titles it with the localized "tuUbicacion" string.
            mo.position(coord).title(etFarm.getText().toString()).draggable(true);
            marker = mMap.addMarker(mo);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 14));
        }
    }

    /**
     * Without coarse location permission this asks for it and stops; onRequestPermissionsResult
     * calls the method again once the permission is granted. With permission, the last known fix
     * is read asynchronously.
     */
    private void getLastPosition() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_ACCESS_COARSE_LOCATION);
            return;
        }
        // getLastLocation returns the fused provider's cached fix without requesting a new one.
        // Passing the activity to addOnSuccessListener ties that listener to the activity's
        // lifecycle.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Log.i("ed", location.toString());
                            AppController app = AppController.getInstance();
                            final LatLng coord = new LatLng(location.getLatitude(), location.getLongitude());
                            // The fix is stored in the same string form as a search or drag
                            // result, so saveFarm treats all three sources alike.
                            lat = String.valueOf(location.getLatitude());
                            lng = String.valueOf(location.getLongitude());
                            // As in search, the current marker is moved, or created when there is
                            // none, so a later search moves it too.
                            if (marker == null) {
                                marker = mMap.addMarker(new MarkerOptions().position(coord).title(app.getStringIdioma("tuUbicacion")).draggable(true));
                            }
                            marker.setPosition(coord);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 14));
                        } else {
                            Log.d("ediag", "NO location");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ediag", "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Looks up a typed place name with the platform Geocoder and takes the first match as the
     * farm's location. On a hit it sets lat and lng, moves or creates the marker, zooms to it and
     * closes the search dialog; with no hit it shows a toast and leaves the dialog open for
     * another try.
     */
    private void search(String ubicacio, DialogInterface mAlertDialog) {
        try {
            Geocoder coder = new Geocoder(this);
            Log.i("ed", ubicacio);
            // getFromLocationName runs synchronously on this thread and asks for at most one
            // result, so only the best match is considered; for example, a town name yields one
            // Address whose latitude and longitude are used.
            List<Address> adresses = coder.getFromLocationName(ubicacio, 1);
            if (adresses.size() > 0) {
                double lat1 = adresses.get(0).getLatitude();
                double lon1 = adresses.get(0).getLongitude();
                Log.i("ed", "trobat " + lat1 + " , " + lon1);
                final LatLng coord = new LatLng(lat1, lon1);
                this.lat = String.valueOf(lat1);
                this.lng = String.valueOf(lon1);

                if (marker == null) {
                    AppController app = AppController.getInstance();
                    marker = mMap.addMarker(new MarkerOptions().position(coord).title(app.getStringIdioma("tuUbicacion")).draggable(true));
                }
                marker.setPosition(coord);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 14));
                // The dialog is closed only on a hit, which keeps the query open for editing
                // otherwise.
                mAlertDialog.dismiss();
            } else {
                noResultsToast();
                Log.i("ediag", "no trobat");
            }
        } catch (IOException e) {
            // A geocoder I/O failure (no network, for example) is told to the user, and the dialog
            // stays open.
            e.printStackTrace();
            Toast.makeText(this, AppController.getInstance().getStringIdioma("no_conexio"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toast for a search with no matching address, using the localized "no_trobat" text.
     */
    private void noResultsToast() {
        AppController app = AppController.getInstance();
        Toast toast = Toast.makeText(this, app.getStringIdioma("no_trobat"), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Only the location request code is acted on. An empty grantResults, which the platform
     * returns when the request is interrupted, counts as denied, and that toast text is fixed
     * English rather than localized.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastPosition();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Checks the form in order, farm name, then at least one head count, then a location; the
     * first check that fails shows its own dialog and stops. When all pass, it shows a progress
     * dialog and writes the farm asynchronously, finishing the activity only on success.
     */
    private void saveFarm() {
        if (etFarm.getText().toString().length() == 0) {
            DialogFragment dialog = new AlertDialogFragment();
            dialog.show(getSupportFragmentManager(), "farm");
            return;
        } else if (etHeads.getText().toString().length() == 0
                && etHeads2.getText().toString().length() == 0
                && etHeads3.getText().toString().length() == 0
                && etHeads4.getText().toString().length() == 0) {
            DialogFragment dialog = new AlertHeadsDialogFragment();
            dialog.show(getSupportFragmentManager(), "heads");
            return;
        } else if (lat.length() == 0 || lat.contentEquals("0.0")) {
            DialogFragment dialog = new AlertLocationDialogFragment();
            dialog.show(getSupportFragmentManager(), "loc");
            return;
        }
        final AppController app = AppController.getInstance();
        // The final true makes the progress dialog indeterminate; the listeners below dismiss it.
        dialog = ProgressDialog.show(FarmActivity.this, app.getStringIdioma("espera") + "...", app.getStringIdioma("grabando"), true);

        DBController db = new DBController(FarmActivity.this);

        // Every value is a string, with an empty string for each switched-off category; vn is
        // added only on the update path.
        Map<String, Object> farm = new ArrayMap<>();
        farm.put("granja", etFarm.getText().toString());
        farm.put("heads", etHeads.getText().toString());
        farm.put("heads2", etHeads2.getText().toString());
        farm.put("heads3", etHeads3.getText().toString());
        farm.put("heads4", etHeads4.getText().toString());
        farm.put("lat", String.valueOf(lat));
        farm.put("lng", String.valueOf(lng));


        // An existing id overwrites that document; otherwise add creates a new document under the
        // user's farms with a generated id.
        if (id_farm != null && !id_farm.contentEquals("")) {
            // set() replaces the whole document with this map, so the stored vn goes in it too.
            farm.put("vn", vn);
            app.dbf.collection("users").document(app.mAuth.getUid())
                    .collection("farms").document(id_farm)
                    .set(farm)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("ediag", "Document updated");
                            // The dismiss is guarded by isShowing, since the dialog may no longer
                            // be on screen when the write finishes.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Returns the id and name to the caller and closes the screen.
                            FarmActivity.this.finishCallback();


                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.w("ediag", "Error updating document", e);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // On failure the activity stays open with the form intact, so the user can try
                    // saving again.
                    Toast.makeText(context, app.getStringIdioma("error_saving"), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            app.dbf.collection("users").document(app.mAuth.getUid())
                    .collection("farms")
                    .add(farm)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            Log.d("ediag", "DocumentSnapshot written with ID: " + documentReference.getId());
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // The generated id is stored before finishCallback so that a new farm
                            // also returns its id.
                            FarmActivity.this.id_farm = documentReference.getId();
                            FarmActivity.this.finishCallback();

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w("ediag", "Error adding document", e);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(context, app.getStringIdioma("error_saving"), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Packs the farm id under "id" and the name under "farm" into a RESULT_OK intent for the
     * activity that started this one, then closes the screen.
     */
    private void finishCallback() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", id_farm);
        returnIntent.putExtra("farm", etFarm.getText().toString());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * True only when a ConnectivityManager is available and its active network exists and reports
     * itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } else {
            return false;
        }
    }

    /**
     * The menu_report resource provides the save item handled in onOptionsItemSelected; returning
     * true shows the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    /**
     * Save runs the checks and the asynchronous write, and the screen closes only after the write
     * succeeds. The home arrow closes the screen without saving or setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSave:
                saveFarm();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation dialog for deleting a farm. On yes it starts the Firestore delete of
     * users/{uid}/farms/{itemId}, then closes the dialog and finishes the host activity without
     * waiting, so the outcome of the delete is only logged.
     */
    public static class AlertDeleteFarmFragment extends DialogFragment {
        private String itemId;

        /**
         * Must be called before show, because onCreateDialog reads the id back from the arguments
         * bundle rather than from the field.
         */
        public void setItemId(String itemId) {
            this.itemId = itemId;
            // Kept in the arguments too, so the dialog rebuilt after a rotation still has it.
            Bundle args = new Bundle();
            args.putString("itemId", itemId);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            itemId = getArguments().getString("itemId");
            // Use the Builder class for convenient dialog construction
            final AppController app = AppController.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(app.getStringIdioma("delete_farm"))
                    .setPositiveButton(app.getStringIdioma("si"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("edi", "delete id");

                            final AppController app = AppController.getInstance();

                            // The delete is asynchronous, and its completion listener only logs
                            // success or failure.
                            app.dbf.collection("users").document(app.mAuth.getUid())
                                    .collection("farms").document(itemId)
                                    .delete()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Log.i("ediga", "delete ok");
                                            } else {
                                                Log.i("ediga", "no delete, not online?");
                                            }
                                        }
                                    });

                            dialog.dismiss();
                            ((Activity) context).finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shown by saveFarm when no location has been chosen; its single OK button just closes it.
     */
    public static class AlertLocationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AppController app = AppController.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(app.getStringIdioma("falta_ubicacion"))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shown by saveFarm when all four head-count fields are empty; its single OK button just
     * closes it.
     */
    public static class AlertHeadsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AppController app = AppController.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(app.getStringIdioma("headsNoValid"))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shown by saveFarm when the farm name is empty; its single OK button just closes it.
     */
    public static class AlertDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AppController app = AppController.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(app.getStringIdioma("enterFarmName"))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


}
