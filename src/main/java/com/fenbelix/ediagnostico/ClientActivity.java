/*
 * Asks for a client code, posts it to the login URL from AppController on a background task, and
 * on a positive JSON reply stores it under "client" and opens IniciActivity. onCreate skips the
 * form when a client is already stored. isOnline gates the request both before it is sent and when
 * an empty reply comes back. The status text and the validate button's enabled state show each
 * outcome: grey while waiting, red with a message on failure.
 */
package com.fenbelix.ediagnostico;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbelix.ediagnostico.utils.HttpUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClientActivity extends AppCompatActivity {
    private EditText etClient;
    private AsyncTask loginTask = null;
    private TextView tvResultat;
    Button btnValidate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppController app = AppController.getInstance();
        final String client = app.getValor("client");
        // A non-empty stored "client" means a code was accepted before; finish() does not end
        // onCreate, so the layout below is still set up for the closing activity.
        if (!client.contentEquals("")) {
            startActivity(new Intent(getApplicationContext(), IniciActivity.class));
            finish();
        }
        setContentView(R.layout.activity_client);
        etClient = (EditText) findViewById(R.id.etClient);
        tvResultat = (TextView) findViewById(R.id.tvResultat);
        btnValidate = (Button) findViewById(R.id.btnValidate);
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginInBackground();
            }
        });
    }

    /**
     * A null result from getActiveNetworkInfo means there is no active network, so the check falls
     * through to false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Posts the typed code in the background, when online. The reply decides whether it is stored.
     */
    private void loginInBackground() {
        final AppController app = AppController.getInstance();
        // Read on the UI thread before the task starts, so doInBackground works on this captured
        // value.
        final String client = etClient.getText().toString();
        if (!isOnline()) {
            tvResultat.setTextColor(Color.RED);
            tvResultat.setText(app.getStringIdioma("no_conexio"));
            btnValidate.setEnabled(true);
            return;
        }
        loginTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                tvResultat.setText(app.getStringIdioma("validando"));
                tvResultat.setTextColor(getResources().getColor(R.color.gris_fosc));
                // Disabled so a second tap cannot start a parallel request; every failure path in
                // onPostExecute enables it again.
                btnValidate.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... voids) {
                String url = app.getUrlLogin();
                // Stays "" when the request throws, which onPostExecute reports as no connection
                // or a login error.
                String response = "";
                Log.i("pig333", "doInBackground url=" + url);
                ArrayList<Pair> params = new ArrayList<>();
                params.add(new Pair("client", client));
                try {
                    // Called in this order: send the POST, read a single line of reply, then
                    // disconnect.
                    HttpUtil.sendPostRequest(url, params);
                    response = HttpUtil.readSingleLineRespone();
                    HttpUtil.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    Log.i("pig333", "onPostExecute Response=" + response);
                    if (response == null) {
                        return;
                    }
                    // On an empty reply the connection is checked again to pick between the
                    // no-connection and the login-error message.
                    if (response.contentEquals("")) {
                        if (!isOnline()) {
                            tvResultat.setTextColor(Color.RED);
                            tvResultat.setText(app.getStringIdioma("no_conexio"));
                            btnValidate.setEnabled(true);
                        } else {
                            tvResultat.setTextColor(Color.RED);
                            tvResultat.setText(app.getStringIdioma("error_login"));
                            btnValidate.setEnabled(true);
                        }
                        return;
                    }

                    // Expected reply, e.g. {"resultat":false,"descripcio":"<b>text</b>"}; on
                    // false, the HTML description is turned into plain text before it is shown.
                    JSONObject obj = new JSONObject(response);
                    boolean resultat = obj.getBoolean("resultat");
                    if (!resultat) {
                        String descripcio = "";
                        // The Html.fromHtml overload with a mode flag exists from API 24 (N);
                        // older versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            descripcio = Html.fromHtml(obj.getString("descripcio"), Html.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            descripcio = Html.fromHtml(obj.getString("descripcio")).toString();
                        }
                        tvResultat.setTextColor(Color.RED);
                        tvResultat.setText(descripcio);
                        btnValidate.setEnabled(true);
                    } else {
                        // Saving the code here is what makes onCreate skip the form on the next
                        // launch.
                        AppController.getInstance().setValor("client", client);
                        Intent i = new Intent(ClientActivity.this, IniciActivity.class);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {
                    // A reply that is no JSON, or has no boolean "resultat", is shown like an
                    // empty one, and the button is re-enabled for another try.
                    e.printStackTrace();
                    tvResultat.setTextColor(Color.RED);
                    tvResultat.setText(app.getStringIdioma("error_login"));
                    btnValidate.setEnabled(true);
                }


            }
        }.execute(null, null, null);
    }
}
