/*
 * Runs the app's login screen. It loads the active languages from the Firestore "lang" collection,
 * fetches the chosen language's texts to label the form, and, when online and not opened for
 * configuration, logs in automatically with the stored credentials. LoginTask posts email and
 * password to the server; a successful JSON reply is stored in AppController. signInFirebase then
 * signs into Firebase with the returned custom token, and LogoTask saves the client logo before
 * IniciActivity opens. A refused or failed login brings the form back, while failed Firestore
 * reads show the offline notice. The tasks reach the dialog and iniciat fields through weak
 * references to this activity.
 */
package com.fenbelix.ediagnostico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.fenbelix.ediagnostico.db.Idioma;
import com.fenbelix.ediagnostico.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to the language spinner itself, so picking a language reloads the texts through
 * onItemSelected.
 */
public class LoginActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private EditText etUser;
    private EditText etPass;
    private Button button;
    private Spinner spinner;
    private Button btnRegistre;
    private Button btnPassword;
    private TextView tvUsuari;
    private TextView tvPass;
    private TextView tvIdioma;
    private TextView tvTitolApp;
    private TextView tvOffline;
    private TextView tvInfoLogin;
    private TextView tvTerms;
    private ArrayAdapter<String> idiomesAdapter;

    /**
     * Modal wait dialog, created only by LoginTask.onPreExecute once iniciat is true; every path
     * that shows the form, the offline notice or the next screen dismisses it.
     */
    private ProgressDialog dialog = null;
    /**
     * Progress bar that stands in for the dialog during the automatic first load; it is hidden
     * when the form or the offline notice appears.
     */
    private ProgressBar progress = null;
    /**
     * Becomes true only when a login reply is empty or refused, so the automatic attempt at
     * startup runs without the modal dialog and later button presses show it.
     */
    private Boolean iniciat=false;
    /**
     * Kept so the anonymous listeners and Firestore callbacks can hand the activity to new
     * LoginTask instances.
     */
    private LoginActivity activity;


    /**
     * Parallel to idiomes: index i holds the Firestore document id of the language whose display
     * name is at index i there.
     */
    private ArrayList<String> refIdiomes = new ArrayList<>();
    /**
     * Backing list of idiomesAdapter, so it is cleared and refilled in place; replacing the list
     * object would detach it from the spinner.
     */
    private ArrayList<String> idiomes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_login);
        progress = findViewById(R.id.pbLogin);

        final AppController ac = AppController.getInstance();

        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#aaaaaa"));

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(ac.getStringIdioma("configuracio"));
            getSupportActionBar().setSubtitle(ac.getStringIdioma("ediagnostico"));
        }

        // A saved client means an earlier login succeeded, so when offline and not opened with a
        // nonzero "config" extra the user goes straight to IniciActivity.
        if ((!ac.getValor("client").contentEquals("")) && (!ac.isOnline()) && getIntent().getIntExtra("config", 0) == 0) {
            Intent i = new Intent(LoginActivity.this, IniciActivity.class);
            startActivity(i);
            finish();
        }

        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        button = findViewById(R.id.button);
        spinner = findViewById(R.id.spinner);
        btnRegistre = findViewById(R.id.btnRegistre);
        btnPassword = findViewById(R.id.btnPassword);
        tvOffline = findViewById(R.id.tvOffline);
        tvTerms = findViewById(R.id.tvTerms);
        tvTitolApp = findViewById(R.id.tvTitolApp);
        tvInfoLogin = findViewById(R.id.tvInfoLogin);

        // Hides the soft keyboard once the email field loses focus.
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        // These stored values are what the automatic login sends, because LoginTask copies the
        // fields' text in its constructor.
        etUser.setText(ac.getValor("email"));
        etPass.setText(ac.getValor("pass"));

        // Starts empty; carregar_idiomes fills idiomes and notifies the adapter when Firestore
        // answers.
        idiomesAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, idiomes);
        idiomesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(idiomesAdapter);
        // setSelection in carregar_idiomes also reaches onItemSelected, which does nothing when
        // the language is unchanged.
        spinner.setOnItemSelectedListener(this);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled so a second login can't start while one runs; only mostrar_formulari
                // enables it again, and a successful login leaves the screen.
                button.setEnabled(false);
                new LoginTask(activity).execute(null, null, null);
            }
        });

        btnRegistre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The registration, password and terms links come from the loaded language texts,
                // so each language can open its own page.
                Uri uri = Uri.parse(ac.getStringIdioma("urlRegistre"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Verify it resolves
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(ac.getStringIdioma("urlPassword"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Verify it resolves
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(ac.getStringIdioma("urlTermes"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Verify it resolves
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        // Everything else follows from this call: the texts, the spinner selection and the
        // automatic login.
        carregar_idiomes();

        if (!ac.isOnline()) {
            Log.i("ediag", "no connexio");
            mostrar_no_connexio();
        }

    }

    /**
     * Shows the offline notice and removes the wait indicators, but leaves the login form's
     * visibility as it is.
     */
    private void mostrar_no_connexio() {

        findViewById(R.id.tvOffline).setVisibility(View.VISIBLE);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (progress!=null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the login form again for another try: the wait dialog and the progress go, and the
     * button is enabled.
     */
    private void mostrar_formulari() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // This and the configuration branch of carregar_idiomes are the two places that make the
        // form container visible.
        findViewById(R.id.lnLogin).setVisibility(View.VISIBLE);
        button.setEnabled(true);
    }


    /**
     * Reads all "lang" documents, keeps the active ones, and picks the index of the stored
     * language, or 0 when it isn't among them. For example, refs [ca, es, en] with "es" stored
     * give position 1, while "fr" gives 0 and "ca" becomes the language. It then stores that
     * language, loads its texts, and either logs in or shows the form.
     */
    public void carregar_idiomes() {

        final AppController ac = AppController.getInstance();

        ac.dbf.collection("lang")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            // Both lists are cleared together so their indexes stay aligned when
                            // the collection is read again.
                            idiomes.clear();
                            refIdiomes.clear();

                            for (QueryDocumentSnapshot document : task.getResult()) {

                                Idioma idioma = document.toObject(Idioma.class);
                                idioma.ref = document.getId();
                                if (idioma.active) {
                                    refIdiomes.add(idioma.ref);
                                    idiomes.add(idioma.lang);
                                }
                                // The spinner is notified after each document, so it reflects the
                                // list as it grows.
                                idiomesAdapter.notifyDataSetChanged();
                            }

                            int position = 0;

                            for (int a = 0; a < refIdiomes.size(); a++) {
                                if (refIdiomes.get(a).contentEquals(ac.get_idioma())) {
                                    position = a;
                                    break;
                                }
                            }

                            // With no active language there are no texts to load, which is handled
                            // like a lost connection.
                            if (refIdiomes.size() == 0) {
                                mostrar_no_connexio();
                                return;
                            }

                            // The language must be stored before LoginTask runs, since its request
                            // URL appends it as the "l" parameter.
                            ac.set_idioma(refIdiomes.get(position));
                            carregar_textes_idioma(refIdiomes.get(position));
                            spinner.setSelection(position);
                            spinner.requestFocus();

                            // When offline nothing more happens here; onCreate has already shown
                            // the offline notice.
                            if(ac.isOnline()) {
                                // A "config" extra of 0, or none, means a normal start and
                                // triggers the automatic login; any other value opens the form for
                                // editing instead.
                                if (getIntent().getIntExtra("config", 0) == 0) {
                                    new LoginTask(activity).execute(null, null, null);
                                } else {
                                    if (progress != null) {
                                        progress.setVisibility(View.GONE);
                                    }
                                    findViewById(R.id.lnLogin).setVisibility(View.VISIBLE);
                                }
                            }


                        } else {
                            Log.w("ediag", "Error getting documents.", task.getException());
                            mostrar_no_connexio();
                        }
                    }
                });
    }



    @Override
    public void onBackPressed() {
        // Closes the login screen outright instead of using the default back behavior.
        finish();
    }

    /**
     * Signs into Firebase Auth with the userToken that LoginTask stored. A failed task reaches
     * both listeners: onComplete brings the form back, and onFailure retries once with last set to
     * true. A later failure with last true is not retried, and success at either attempt goes on
     * to the logo download.
     */
    private void signInFirebase(final Boolean last) {

        final AppController ac = AppController.getInstance();

        ac.mAuth.signInWithCustomToken(ac.getValor("userToken"))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success: download the client logo and continue

                            new LogoTask(activity).execute(ac.getValor("client"));

                            Log.d("ediag", "signInWithCustomToken:success");

                        } else {
                            // If sign in fails, show the login form again.
                            mostrar_formulari();
                            Log.d("ediag", "signInWithCustomToken:error");

                        }


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ediag", "signInWithCustomToken:failure");
                        if (!last) {
                            signInFirebase(true);
                        }
                    }
                });

    }



    /**
     * Downloads urlClients + client id + ".png" into the private "logos" directory as logo.png,
     * then opens IniciActivity. For example, client "42" gives urlClients + "42.png". The next
     * screen opens whether or not the download worked.
     */
    private static class LogoTask extends AsyncTask<String, Void, String> {
        /**
         * The weak reference stops a running task from keeping a destroyed activity in memory.
         */
        private final WeakReference<LoginActivity> mActivityRef;

        private LogoTask(LoginActivity context) {
            mActivityRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {


            final AppController ac = AppController.getInstance();

            String fileUrl = ac.urlClients+params[0]+".png";
            Log.i("ediag", fileUrl);

            // getDir creates the directory when it is missing and places it in the app's private
            // storage.
            ContextWrapper cw = new ContextWrapper(ac);
            File directory = cw.getDir("logos", Context.MODE_PRIVATE);
            File mypath=new File(directory,"logo.png");

            // Now delete this image
            if (mypath.exists() && mypath.delete()) {
                Log.i("ed", "image on the disk deleted successfully!");
            }


            // Both streams are closed on every path, a failed download included.
            try (InputStream inputStream = new URL(fileUrl).openConnection().getInputStream();
                 FileOutputStream outputStream= new FileOutputStream(mypath)) {

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }

            } catch (IOException e) {
            }

            // The result is not used; onPostExecute moves on in every case.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The activity has been destroyed and collected: there is no screen left to go on from.
            if (mActivityRef.get() == null) {
                return;
            }
            if (mActivityRef.get().dialog != null && mActivityRef.get().dialog.isShowing()) {
                mActivityRef.get().dialog.dismiss();
            }

            Intent i = new Intent(mActivityRef.get(), IniciActivity.class);
            mActivityRef.get().startActivity(i);
            mActivityRef.get().finish();

        }
    }


    /**
     * Posts the typed credentials to the login URL with the current language and returns the
     * single-line reply. An empty string stands for any exception during the request.
     */
    private static class LoginTask extends AsyncTask<String, Void, String> {
        private final WeakReference<LoginActivity> mActivityRef;
        final String user;
        final String pass;

        /**
         * Must be created on the main thread with a live activity; the field text is copied here
         * so the background thread never touches views.
         */
        private LoginTask(LoginActivity context) {
            mActivityRef = new WeakReference<>(context);
            user = mActivityRef.get().etUser.getText().toString();
            pass = mActivityRef.get().etPass.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppController ac = AppController.getInstance();
            // The dialog appears only after an earlier attempt failed; the startup attempt relies
            // on the progress bar.
            if (mActivityRef.get().iniciat) {
                mActivityRef.get().dialog = ProgressDialog.show(mActivityRef.get(), ac.getStringIdioma("espera") + "...", ac.getStringIdioma("validando"), true);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // Sent as the form fields "email" and "pass".
            ArrayList<Pair<String,String>> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new Pair<>("email", user));
            nameValuePairs.add(new Pair<>("pass", pass));

            AppController ac = AppController.getInstance();

            try {
                // The reply is read after the request is sent; any exception falls through to the
                // empty result.
                HttpUtil.sendPostRequest(ac.getUrlLogin()+"&l="+ac.get_idioma(), nameValuePairs);
                return HttpUtil.readSingleLineRespone();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The activity has been destroyed and collected: there is no form left to update.
            if (mActivityRef.get() == null) {
                return;
            }

            try {
                AppController ac = AppController.getInstance();

                // A null reply ends here and leaves the form untouched.
                if (result == null) {
                    return;
                }

                // An empty reply means the request itself failed; the message depends on whether
                // the device is online.
                if (result.contentEquals("")) {
                    if (ac.isOnline()) {
                        Toast.makeText(mActivityRef.get(), ac.getStringIdioma("error_login"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivityRef.get(), ac.getStringIdioma("no_conexio"), Toast.LENGTH_LONG).show();
                    }
                    // As for a refused login, the form shows again for another try.
                    mActivityRef.get().iniciat = true;
                    mActivityRef.get().mostrar_formulari();
                    return;

                }
                // The response carries the user token, so only its arrival is logged
                Log.i("ediag", "login response received");

                JSONObject json = new JSONObject(result);
                // Expected shapes: {"resultat": true, "row": {...}} on success, or {"resultat":
                // false, "descripcio": "..."} with a reason.
                if (json.getBoolean("resultat")) {

                    JSONObject row = json.getJSONObject("row");
                    String userToken = row.getString("userToken");

                    // These values are read back by onCreate to prefill the form and by later
                    // screens for the client's data and colors.
                    ac.setValor("email", user);
                    ac.setValor("pass", pass);
                    ac.setValor("id_user", row.getInt("id_user"));
                    ac.setValor("client", row.getString("client"));
                    ac.setValor("client_name", row.getString("client_name"));
                    ac.setValor("primaryColor", row.getString("primaryColor"));
                    ac.setValor("primaryLightColor", row.getString("primaryLightColor"));
                    ac.setValor("primaryDarkColor", row.getString("primaryDarkColor"));
                    ac.setValor("primaryTextColor", row.getString("primaryTextColor"));
                    // Must be stored before signInFirebase, which reads the token from
                    // AppController.
                    ac.setValor("userToken", userToken);
                    ac.setValor("activity", row.getString("activity"));

                    // Tags analytics with the user's activity and id.
                    ac.mFirebaseAnalytics.setUserProperty("activity", ac.getValor("activity"));
                    ac.mFirebaseAnalytics.setUserId(String.valueOf(row.getInt("id_user")));

                    mActivityRef.get().signInFirebase(false);

                } else {
                    mActivityRef.get().iniciat = true;
                    // The reason may contain HTML markup, which is turned into plain text for the
                    // toast.
                    CharSequence sText = Html.fromHtml(json.getString("descripcio")).toString();
                    Toast.makeText(mActivityRef.get(), sText, Toast.LENGTH_LONG).show();
                    mActivityRef.get().mostrar_formulari();
                }

            } catch (Exception e) {
                // A reply that is no JSON, or lacks a field, leaves the form ready for another try.
                e.printStackTrace();
                mActivityRef.get().mostrar_formulari();
            }
        }
    }

    /**
     * Hides the soft keyboard shown for the given view's window; it does nothing if the input
     * service is unavailable.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Log.i("ediag", "selected");

        AppController ac = AppController.getInstance();
        // The texts reload only when the language really changes, which makes the programmatic
        // setSelection in carregar_idiomes a no-op here.
        if (!ac.get_idioma().contentEquals(refIdiomes.get(position))) {
            ac.set_idioma(refIdiomes.get(position));
            carregar_textes_idioma(refIdiomes.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Loads document "textes/{idioma}" and replaces AppController's text map with its string
     * fields, then relabels the screen. Values of other types are skipped, so {"email": "...",
     * "count": 3} keeps only "email". Any failed read shows the offline notice.
     */
    public void carregar_textes_idioma(String idioma) {

        final AppController ac = AppController.getInstance();

        ac.dbf.collection("textes").document(idioma)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            DocumentSnapshot document = task.getResult();
                            if (document != null) {

                                // A fresh map drops the previous language's keys. It is assigned
                                // before the data check, so a missing document leaves the map
                                // empty.
                                ac.textes = new HashMap<>();

                                Map<String, Object> map = document.getData();
                                if (map != null) {
                                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                                        if (entry.getValue() instanceof String) {
                                            ac.textes.put(entry.getKey(), (String) entry.getValue());
                                        }
                                    }
                                    Log.w("ediag", "Textes ok.");
                                    carregar_textes();

                                } else {
                                    Log.w("ediag", "Error getting lang.");
                                    mostrar_no_connexio();
                                }

                            } else {
                                Log.w("ediag", "Error getting lang.");
                                mostrar_no_connexio();
                            }



                        } else {
                            Log.w("ediag", "Error getting documents.", task.getException());
                            mostrar_no_connexio();
                        }
                    }
                });
    }



    /**
     * Applies the loaded texts to every label, hint and button, and shows the title with the app's
     * versionName. If the package info can't be read, the title ends in "v.".
     */
    private void carregar_textes() {

        final AppController ac = AppController.getInstance();


        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versio = "";
        if (info != null) {
            versio = info.versionName;
        }

        String sText = ac.getStringIdioma("ediagnostico")+ " v."+versio;
        tvTitolApp.setText(sText);
        tvTitolApp.setVisibility(View.VISIBLE);
        etUser.setHint(ac.getStringIdioma("email"));
        etPass.setHint(ac.getStringIdioma("login_password"));

        tvInfoLogin.setText(ac.getStringIdioma("accede_cuenta_333"));
        btnRegistre.setText(ac.getStringIdioma("crea_compte_333"));
        btnPassword.setText(ac.getStringIdioma("password_olbidado"));
        button.setText(ac.getStringIdioma("save_enter"));
        tvOffline.setText(ac.getStringIdioma("no_conexio"));
        tvTerms.setText(ac.getStringIdioma("terminos_condiciones"));

        // Closes any wait dialog still open once the new texts are shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }


}
