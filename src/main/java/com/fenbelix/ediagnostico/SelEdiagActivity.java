/*
 * Shows an EdiagnosticoFragment in the frEdiag container, with the boolean argument "seleccionar"
 * set to true.
 */
package com.fenbelix.ediagnostico;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class SelEdiagActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_ediag);

        FragmentManager mgr = getSupportFragmentManager();
        EdiagnosticoFragment frediag = new EdiagnosticoFragment();
        Bundle b =new Bundle();
        b.putBoolean("seleccionar",true);
        frediag.setArguments(b);
        // replace rather than add, so when onCreate runs again after recreation the restored
        // fragment is swapped out instead of stacked.
        mgr.beginTransaction().replace(R.id.frEdiag, frediag).commit();
    }

}
