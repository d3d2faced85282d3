/*
 * Hosts the app's five sections in R.id.main_content and switches between them from a bottom
 * navigation bar. mNumApartat holds the current section as a menu position from 0 to 4; it comes
 * from the starting intent or the saved state, and it is written back on save. Disease pages, and
 * atlas screens opened with a disease or pathology id, go on the back stack under one name, and
 * picking any tab first pops them all. The disease list, diagnosis and farms fragments are reused
 * while the activity lives, while atlas and reports are created anew each time. A returning
 * activity result refreshes the reports or farms list, whichever tab is checked.
 */
package com.fenbelix.ediagnostico;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class NavActivity extends AppCompatActivity {


    private EdiagnosticoFragment ediagnosticoFragment;
    private MalaltiaListFragment malaltiesFragment;
    private ReportsFragment reportsFragment;
    private FarmsFragment farmsFragment;

    private BottomNavigationView bnve;

    // The name that disease pages and atlas views opened from them go on the back stack under.
    private static final String BACK_STACK_ROOT_TAG="malaltia";
    private FragmentManager fragmentManager;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Pops the named entry and everything above it, so a tab change leaves no disease page
            // or atlas detail behind; this also happens when the current tab is picked again.
            fragmentManager.popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            switch (item.getItemId()) {
                case R.id.navigation_malalties:
                    // Picking the current tab again shows nothing new, and returning true still
                    // marks the item as selected.
                    if (mNumApartat!=0) {
                        mNumApartat = 0;
                        mostrarMalalties();
                    }
                    return true;
                case R.id.navigation_atlas:
                    if (mNumApartat!=1) {
                        mNumApartat = 1;
                        mostrarAtles(0,0);
                    }
                    return true;
                case R.id.navigation_ediagnostico:
                    if (mNumApartat!=2) {
                        mNumApartat = 2;
                        mostrarEdiag();
                    }
                    return true;
                case R.id.navigation_farms:
                    if (mNumApartat!=3) {
                        mNumApartat = 3;
                        mostrarFarms();
                    }
                    return true;
                case R.id.navigation_reports:
                    if (mNumApartat != 4) {
                        mNumApartat = 4;
                        mostrarReports("");
                    }
                    return true;

            }
            // Items not handled above are not selected.
            return false;
        }
    };

    private Fragment activeFragment = null;

    /**
     * -1 until set; 0 to 4 are the menu positions of the disease list, atlas, diagnosis, farms and
     * reports tabs.
     */
    private int mNumApartat= -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);




        fragmentManager=getSupportFragmentManager();
        int id_malaltia=0;
        int id_patologia=0;

        if(savedInstanceState==null){

            if (getIntent().getExtras()!=null) {
                // The intent chooses the first section; any key that is absent reads as 0, and the
                // ids matter only for the atlas.
                mNumApartat = getIntent().getExtras().getInt("apartat");
                id_malaltia =getIntent().getExtras().getInt("id_malaltia",0);
                id_patologia =getIntent().getExtras().getInt("id_patologia",0);
            }

        }else{
            mNumApartat=savedInstanceState.getInt("numApartat");
            // The restored reports list is the one a returning result must refresh.
            Fragment restored = fragmentManager.findFragmentById(R.id.main_content);
            if (restored instanceof ReportsFragment) reportsFragment = (ReportsFragment) restored;
        }

        // On recreation the fragment manager puts the shown fragment back by itself, so a section
        // is shown here only on a fresh start. The cached list, diagnosis and farms fields stay
        // null then, so the next tab switch builds new ones.
        if(savedInstanceState==null){
            if (mNumApartat==0) mostrarMalalties();
            else if (mNumApartat==1) mostrarAtles(id_malaltia,id_patologia);
            else if (mNumApartat == 2) mostrarEdiag();
            else if (mNumApartat == 3) mostrarFarms();
            else if (mNumApartat == 4) mostrarReports("");
        }


        bnve= (BottomNavigationView) findViewById(R.id.navigation);
        bnve.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        AppController a =  AppController.getInstance();
        // Titles are set by position, so the menu item order must match these indices and
        // mNumApartat.
        bnve.getMenu().getItem(0).setTitle(a.getStringIdioma("enfermedades"));
        bnve.getMenu().getItem(1).setTitle(a.getStringIdioma("atlas"));
        bnve.getMenu().getItem(2).setTitle(a.getStringIdioma("diagnosticar"));
        bnve.getMenu().getItem(3).setTitle(a.getStringIdioma("granjas"));
        bnve.getMenu().getItem(4).setTitle(a.getStringIdioma("reports"));
        bnve.getMenu().getItem(mNumApartat).setChecked(true);
    }

    /**
     * A new fragment each call. Ids of 0 are not passed; with an id the change goes on the back
     * stack, so Back returns to the previous screen. The first screen of the activity has none
     * before it and stays off the back stack.
     */
    public void mostrarAtles(int id_malaltia, int id_patologia) {
        Log.i("edi","NEW atlas");
        AtlasFragment atlasFragment = new AtlasFragment();
        Bundle bundle = new Bundle();
        atlasFragment.setArguments(bundle);

        if (id_malaltia!=0) atlasFragment.getArguments().putInt("id_malaltia",id_malaltia);
        if (id_patologia!=0) atlasFragment.getArguments().putInt("id_patologia",id_patologia);

        FragmentTransaction transaction =  fragmentManager.beginTransaction();
        // An id below zero is still put in the arguments but counts as no id here, so that screen
        // also stays off the back stack.
        if ((id_malaltia<=0 && id_patologia<=0) || fragmentManager.findFragmentById(R.id.main_content)==null) {
            transaction.replace(R.id.main_content, atlasFragment).commit();
        }
        else {
            transaction.replace(R.id.main_content, atlasFragment).addToBackStack(BACK_STACK_ROOT_TAG).commit();

        }

    }

    private void mostrarEdiag() {
        // Created once and reused afterwards, so its arguments Bundle is set only the first time.
        if (ediagnosticoFragment==null) {
            ediagnosticoFragment = new EdiagnosticoFragment();
            Bundle bundle = new Bundle();
            ediagnosticoFragment.setArguments(bundle);
        }
        fragmentManager.beginTransaction().replace(R.id.main_content, ediagnosticoFragment).commit();
    }

    private void mostrarMalalties() {
        if (malaltiesFragment==null) {
            malaltiesFragment = new MalaltiaListFragment();
            Bundle bundle = new Bundle();
            malaltiesFragment.setArguments(bundle);
        }
        fragmentManager.beginTransaction().replace(R.id.main_content, malaltiesFragment).commit();
    }


    /**
     * Opens one disease's page on the back stack, so Back returns to the list, which then restores
     * its remembered search and scroll.
     */
    public void mostrarMalaltia(Integer id_malaltia) {
        Fragment fragment = new InfoMalaltiaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id_malaltia",id_malaltia);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.main_content, fragment).addToBackStack(BACK_STACK_ROOT_TAG).commit();
    }

    public void mostrarReports(String id_farm) {
        // Always a new fragment, so the given farm id becomes its argument; picking the tab passes
        // an empty id.
        reportsFragment = new ReportsFragment();
        Log.i("ed", "newFarm");
        // Keeps the bar in step when reports are opened from elsewhere; during onCreate the bar
        // has not been looked up yet, so this step is skipped there.
        if (bnve != null) bnve.setSelectedItemId(R.id.navigation_reports);

        Bundle bundle = new Bundle();
        bundle.putString("id_farm", id_farm);

        reportsFragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.main_content, reportsFragment).commit();


    }

    private void mostrarFarms() {
        if (farmsFragment==null) {
            farmsFragment = new FarmsFragment();
            Bundle bundle = new Bundle();
            farmsFragment.setArguments(bundle);
        }
        fragmentManager.beginTransaction().replace(R.id.main_content, farmsFragment).commit();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ed","onActivityResult nav");

        // The checked tab decides what reloads, not the request code: reports for position 4,
        // farms for position 3, otherwise nothing.
        if (bnve.getMenu().getItem(4).isChecked()){
                if (reportsFragment!=null) reportsFragment.updateReports();
        }else if (bnve.getMenu().getItem(3).isChecked()){
            if (farmsFragment!=null) farmsFragment.reload();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in both onCreate and onRestoreInstanceState, so the right tab is checked after
        // recreation.
        savedInstanceState.putInt("numApartat",mNumApartat);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mNumApartat=savedInstanceState.getInt("numApartat");
    }


}
