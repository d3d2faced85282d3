/*
 * Shows one diagnosis passed in the intent extras: a logo read from the app's private "logos"
 * directory, plus a WebView page built from the description, an optional linked banner and the
 * main HTML text. onCreate copies the extras into a DB_diagnosi and the static banner fields, sets
 * up the WebView, logs a select-content analytics event and only then calls show_data, which needs
 * the webview set by init_webview. The toolbar home button closes the activity.
 */
package com.fenbelix.ediagnostico;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenbelix.ediagnostico.db.DB_diagnosi;
import com.fenbelix.ediagnostico.utils.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DiagnosiActivity extends AppCompatActivity {
    private DB_diagnosi diagnosi;
    private WebView webview;
    /**
     * Static, so these hold the values of the last diagnosis opened; each onCreate overwrites
     * them.
     */
    public static String urlDesti = "";
    public static String urlBanner = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosi);
        AppController app = AppController.getInstance();

        ImageView iv = (ImageView)findViewById(R.id.ivLogo);
        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("logos", Context.MODE_PRIVATE);
        File file=new File(directory,"logo.png");
        // The NO_CACHE memory policy makes a logo file replaced on disk show up instead of a copy
        // held in memory.
        Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).into(iv);
        iv.setVisibility(View.VISIBLE);
        String title = getIntent().getExtras().getString("malaltia");
        diagnosi = new DB_diagnosi();
        diagnosi.setDescripcio(getIntent().getExtras().getString("descripcio"));
        diagnosi.setTexte(getIntent().getExtras().getString("texte"));
        urlBanner = getIntent().getExtras().getString("urlBanner");
        urlDesti = getIntent().getExtras().getString("urlDesti");
        // Must run before show_data, which loads the page into the webview field this sets.
        init_webview();
        Utils u = new Utils();
        u.configuraActivitat(DiagnosiActivity.this, getIntent().getExtras().getString("malaltia"), app.getStringIdioma("diagnostico_laboratorial"), true);
        int id_malaltia = getIntent().getExtras().getInt("id_malaltia");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "diagnosi_" + id_malaltia);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "diagnosi");
        app.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        show_data();
    }

    private void show_data() {
        StringBuilder sb = new StringBuilder();
        if (diagnosi != null) {
            sb.append("<p class='descripcio'>" + diagnosi.getDescripcio() + "</p>");
        }
        // An empty banner URL leaves out both the link and the image.
        if (urlBanner.length()>0) {
            sb.append("<a href='" + urlDesti + "'><img src='" + urlBanner + "' style='max-width:100%; display:block;margin:0px auto;'></a>");
        }
        if (diagnosi != null) {
            sb.append(diagnosi.getTexte().toString());
        }
        // The viewport fixes the page width at 750 CSS pixels and blocks zooming.
        String s = "<!DOCTYPE HTML><html><head><meta name=\"viewport\" content=\"width=750, initial-scale=1.0, maximum-scale=1.0\"><link rel=\"stylesheet\" type=\"text/css\" href=\"css/estils.css\" /></head><body>" + sb;
        s += "</body></html>";
        webview.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "UTF-8", null);
    }

    private void init_webview() {
        webview = (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSaveFormData(false);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
