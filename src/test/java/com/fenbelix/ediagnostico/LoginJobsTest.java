/*
 * Exercises the login and client-code screens end to end. Each test builds LoginActivity or
 * ClientActivity under Robolectric against the portal that Harness starts, drives the form by
 * setting fields and clicking, then runs the main looper until the background request settles.
 * Results are read back through view visibility, button text and enabled state, the latest toast,
 * the next started activity, and the settings AppController stores. Helpers switch the network
 * off, or point the app's login URL elsewhere by reflection to get empty or non-JSON replies. The
 * "config" extra picks the start-up run (0) or the run opened from the config menu (1).
 */
package com.fenbelix.ediagnostico;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends Harness {

    /**
     * Builds the activity from the package's launch intent, first checking that it resolves to
     * LoginActivity, so each test also covers the manifest's launcher entry. The config value is
     * passed as an extra; 0 and 1 are the only values the tests use.
     */
    private LoginActivity login(int config) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch.putExtra("config", config)).setup().get();
    }

    /**
     * True only for View.VISIBLE, so GONE and INVISIBLE both count as not shown. The id must be in
     * the activity's layout or findViewById gives null and this throws.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Peeks without consuming, so repeated calls inside a waitFor loop keep seeing the same
     * intent. Returns null when nothing was started or the intent has no explicit component, such
     * as an implicit ACTION_VIEW.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /**
     * Clears the active network, then broadcasts CONNECTIVITY_ACTION so the app's receiver
     * re-reads the state. The wait ends only once isOnline reports false, so every later step in
     * the test runs offline.
     */
    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !app.isOnline());
    }

    /**
     * Writes the private urlLogin field by reflection because the app has no setter for it. The
     * change lasts for the rest of the test on the shared app instance, for the login screen and
     * the client screen alike.
     */
    private void urlLogin(String url) throws Exception {
        Field f = AppController.class.getDeclaredField("urlLogin");
        f.setAccessible(true);
        f.set(app, url);
    }

    /**
     * Inserts "cap" before each "?c=" in the login URL so the request goes to a different path;
     * for example "x?c=1" becomes "xcap?c=1". The tests below rely on that path giving an empty
     * reply.
     */
    private void urlLoginSenseResposta() throws Exception {
        urlLogin(app.getUrlLogin().replace("?c=", "cap?c="));
    }

    /**
     * Fills both fields and clicks the sign-in button. The request runs in the background, so
     * callers must then wait for the button to be re-enabled or for an activity to start.
     */
    private void entrar(LoginActivity a, String email, String pass) {
        ((EditText) a.findViewById(R.id.etUser)).setText(email);
        ((EditText) a.findViewById(R.id.etPass)).setText(pass);
        a.findViewById(R.id.button).performClick();
    }

    /**
     * With no stored user the start-up login is refused, so the form and the denial toast appear.
     * The spinner lists English then Español with the current language selected, and choosing
     * English stores "eng" and reloads every label.
     */
    @Test
    public void startFillsLanguagesAndTextsAndPickingAnotherReloads() throws Exception {
        app.set_idioma("esp");
        LoginActivity a = login(0);
        // no stored user: the login at start is refused and the form shows
        waitFor(() -> shown(a, R.id.lnLogin) && "Entrar".equals(((Button) a.findViewById(R.id.button)).getText().toString()));
        Spinner sp = a.findViewById(R.id.spinner);
        assertEquals(2, sp.getCount());
        assertEquals("English", sp.getItemAtPosition(0));
        assertEquals("Español", sp.getItemAtPosition(1));
        assertEquals(1, sp.getSelectedItemPosition());
        assertEquals("eDiagnóstico v.1.0", ((TextView) a.findViewById(R.id.tvTitolApp)).getText().toString());
        assertEquals("Correo electrónico", ((EditText) a.findViewById(R.id.etUser)).getHint().toString());
        assertEquals("Contraseña", ((EditText) a.findViewById(R.id.etPass)).getHint().toString());
        assertEquals("Access denied\nWrong email or password.", ShadowToast.getTextOfLatestToast());
        // The labels change only after a reload, so the test polls for the English button text
        // instead of reading it at once.
        sp.setSelection(0);
        waitFor(() -> "Sign in".equals(((Button) a.findViewById(R.id.button)).getText().toString()));
        assertEquals("eng", app.getValor("idioma"));
        assertEquals("Create account", ((Button) a.findViewById(R.id.btnRegistre)).getText().toString());
    }

    /**
     * An active "fra" language with no texts, when selected, gives the offline notice while the
     * spinner still lists three languages. After all three are marked inactive, a new screen shows
     * the notice with an empty spinner and no progress bar.
     */
    @Test
    public void noLanguageOrNoTextsShowsOfflineNotice() throws Exception {
        Map<String, Object> fra = new HashMap<>();
        fra.put("lang", "Français");
        fra.put("active", true);
        app.dbf.collection("lang").document("fra").set(fra);
        app.set_idioma("fra");
        LoginActivity a = login(1);
        waitFor(() -> shown(a, R.id.tvOffline));
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner)).getCount());
        for (String ref : new String[]{"eng", "esp", "fra"}) {
            Map<String, Object> inactiu = new HashMap<>();
            inactiu.put("lang", ref);
            inactiu.put("active", false);
            // set replaces the whole document, so the fra entry written above also ends up
            // inactive; all three languages are inactive before the second screen is built.
            app.dbf.collection("lang").document(ref).set(inactiu);
        }
        LoginActivity b = login(1);
        waitFor(() -> shown(b, R.id.tvOffline));
        assertEquals(0, ((Spinner) b.findViewById(R.id.spinner)).getCount());
        assertFalse(shown(b, R.id.pbLogin));
    }

    /**
     * A wrong password keeps the form, shows the denial toast and stores no client. The right
     * password starts IniciActivity, finishes the login screen, signs in to Firebase, stores the
     * fields of the portal's row, sets the analytics user and saves the client logo.
     */
    @Test
    public void logInWrongPasswordThenRightOpensInici() throws Exception {
        app.set_idioma("esp");
        LoginActivity a = login(1);
        waitFor(() -> shown(a, R.id.lnLogin) && "Entrar".equals(((Button) a.findViewById(R.id.button)).getText().toString()));
        entrar(a, "anna@granja.example", "porc2023");
        // Checked right after the click, before the looper runs, so the button is disabled in the
        // click handler itself and not on the reply.
        assertFalse(a.findViewById(R.id.button).isEnabled());
        waitFor(() -> a.findViewById(R.id.button).isEnabled());
        assertEquals("Access denied\nWrong email or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.lnLogin));
        // After a refused login, "client" still reads as the empty string, which is how the tests
        // tell that no client was stored.
        assertEquals("", app.getValor("client"));
        entrar(a, "anna@granja.example", "porc2024");
        waitFor(() -> started(a) != null);
        assertEquals(IniciActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
        assertEquals("uidAnna101", app.mAuth.getUid());
        assertEquals("anna@granja.example", app.getValor("email"));
        assertEquals("porc2024", app.getValor("pass"));
        assertEquals(101, (int) app.getValorInt("id_user"));
        assertEquals("agrovet", app.getValor("client"));
        assertEquals("AgroVet Nord", app.getValor("client_name"));
        assertEquals("#2E7D32", app.getValor("primaryColor"));
        assertEquals("#60AD5E", app.getValor("primaryLightColor"));
        assertEquals("#005005", app.getValor("primaryDarkColor"));
        assertEquals("#FFFFFF", app.getValor("primaryTextColor"));
        assertEquals("veterinari", app.getValor("activity"));
        // Only the uid prefix of the token is checked.
        assertTrue(app.getValor("userToken").startsWith("uidAnna101."));
        assertEquals("101", app.mFirebaseAnalytics.userId);
        assertEquals("veterinari", app.mFirebaseAnalytics.userProperties.get("activity"));
        // A non-zero length shows the logo file was written into the app-private "logos"
        // directory.
        assertTrue(new File(app.getDir("logos", Context.MODE_PRIVATE), "logo.png").length() > 0);
    }

    /**
     * Opened from the config menu (1), stored credentials only prefill the email: no activity
     * starts and no client is stored. Opened at start (0), the same credentials log in, store the
     * client and reach IniciActivity with the Firebase uid set.
     */
    @Test
    public void storedUserLogsInAtStartButNotFromConfigMenu() throws Exception {
        app.setValor("email", "jordi@pinsos.example");
        app.setValor("pass", "truja77");
        LoginActivity c = login(1);
        // Waits for any non-empty button text, since no language is set in this test and the
        // labels arrive only after the texts load.
        waitFor(() -> shown(c, R.id.lnLogin) && ((Button) c.findViewById(R.id.button)).getText().length() > 0);
        assertEquals("jordi@pinsos.example", ((EditText) c.findViewById(R.id.etUser)).getText().toString());
        assertNull(started(c));
        assertEquals("", app.getValor("client"));
        LoginActivity a = login(0);
        waitFor(() -> started(a) != null);
        assertEquals(IniciActivity.class.getName(), started(a));
        assertEquals("pinsos", app.getValor("client"));
        assertEquals("uidJordi102", app.mAuth.getUid());
    }

    /**
     * A preferences listener replaces every userToken the app stores with one the portal did not
     * issue, so the Firebase sign-in fails. The client from the row is still stored, but no uid is
     * set, no activity starts and the form returns with the progress bar hidden, also after a
     * manual retry.
     */
    @Test
    public void tokenNotIssuedByPortalShowsFormAgain() throws Exception {
        app.setValor("email", "anna@granja.example");
        app.setValor("pass", "porc2024");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.OnSharedPreferenceChangeListener forjar = (p, k) -> {
            // The value check stops the listener from looping: its own write fires it again, and
            // that second call sees the replaced value and does nothing.
            if ("userToken".equals(k) && !"uidAnna101.forjat".equals(p.getString(k, ""))) {
                p.edit().putString(k, "uidAnna101.forjat").apply();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(forjar);
        LoginActivity a = login(0);
        waitFor(() -> "agrovet".equals(app.getValor("client")) && shown(a, R.id.lnLogin));
        assertEquals("uidAnna101.forjat", app.getValor("userToken"));
        assertNull(app.mAuth.getUid());
        assertNull(started(a));
        assertFalse(shown(a, R.id.pbLogin));
        entrar(a, "anna@granja.example", "porc2024");
        waitFor(() -> a.findViewById(R.id.button).isEnabled());
        assertNull(started(a));
        prefs.unregisterOnSharedPreferenceChangeListener(forjar);
    }

    /**
     * With the login URL giving an empty reply, the start-up run falls back to the form without
     * the progress bar. A manual login then shows the "wrong email or password" text, offline it
     * shows the no-connection text, and a reply that is not JSON starts nothing.
     */
    @Test
    public void emptyReplyShowsErrorLoginOnlineAndNoConexioOffline() throws Exception {
        app.set_idioma("esp");
        urlLoginSenseResposta();
        LoginActivity inici = login(0);
        waitFor(() -> shown(inici, R.id.lnLogin));
        assertFalse(shown(inici, R.id.pbLogin));
        LoginActivity a = login(1);
        waitFor(() -> shown(a, R.id.lnLogin) && "Entrar".equals(((Button) a.findViewById(R.id.button)).getText().toString()));
        entrar(a, "anna@granja.example", "porc2024");
        waitFor(() -> a.findViewById(R.id.button).isEnabled());
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        offline();
        entrar(a, "anna@granja.example", "porc2024");
        waitFor(() -> a.findViewById(R.id.button).isEnabled());
        // The URL is the same as for the click above; only the network state differs, which
        // changes the toast.
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        // An image under urlClients, so the reply cannot be parsed as JSON.
        urlLogin(app.urlClients + "agrovet.png?"); // a reply that is no JSON
        entrar(a, "anna@granja.example", "porc2024");
        waitFor(() -> a.findViewById(R.id.button).isEnabled());
        assertNull(started(a));
    }

    /**
     * Offline with no stored client, the start-up run shows only the "Offline" notice, with no
     * form, no progress bar and no started activity. Once a client is stored, the next run goes
     * straight to IniciActivity and finishes.
     */
    @Test
    public void offlineStartOpensIniciWithStoredClientElseOfflineNotice() throws Exception {
        offline();
        LoginActivity a = login(0);
        waitFor(() -> shown(a, R.id.tvOffline));
        assertFalse(shown(a, R.id.pbLogin));
        assertEquals("Offline", ((TextView) a.findViewById(R.id.tvOffline)).getText().toString());
        assertFalse(shown(a, R.id.lnLogin));
        assertNull(started(a));
        app.setValor("client", "agrovet");
        LoginActivity b = login(0);
        // Checked without any waitFor: offline with a stored client, the redirect happens during
        // setup itself.
        assertEquals(IniciActivity.class.getName(), started(b));
        assertTrue(b.isFinishing());
    }

    /**
     * Registers an activity that handles https VIEW intents, then checks that each of the three
     * links opens its English URL.
     */
    @Test
    public void portalLinksOpenTheirUrls() throws Exception {
        ComponentName navegador = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Gives the package manager an activity matching the filter below, so an https VIEW intent
        // has something to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navegador);
        IntentFilter filtre = new IntentFilter(Intent.ACTION_VIEW);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        filtre.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navegador, filtre);
        app.set_idioma("eng");
        LoginActivity a = login(1);
        waitFor(() -> "Sign in".equals(((Button) a.findViewById(R.id.button)).getText().toString()));
        int[] ids = {R.id.btnRegistre, R.id.btnPassword, R.id.tvTerms};
        String[] urls = {"https://www.vendor.example/en/register", "https://www.vendor.example/en/password",
                "https://www.vendor.example/en/terms"};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // one its own click started.
            Intent obert = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, obert.getAction());
            assertEquals(Uri.parse(urls[i]), obert.getData());
        }
    }

    /**
     * Built with an explicit intent, since the launch intent resolves to LoginActivity.
     */
    private ClientActivity client() {
        return Robolectric.buildActivity(ClientActivity.class, new Intent(app, ClientActivity.class)).setup().get();
    }

    /**
     * Loads a language's texts into app.textes the same way logIn does, but without logging in.
     * The wait ends once at least one text has been put into the map.
     */
    private void textes(String idioma) {
        app.dbf.collection("textes").document(idioma).get().addOnSuccessListener(d -> {
            for (Map.Entry<String, Object> e : d.getData().entrySet()) {
                app.textes.put(e.getKey(), e.getValue().toString());
            }
        });
        waitFor(() -> !app.textes.isEmpty());
    }

    /**
     * Types the code and clicks validate; validate stays disabled until the reply has been
     * handled, which callers wait on.
     */
    private static void codi(ClientActivity c, String codi) {
        ((EditText) c.findViewById(R.id.etClient)).setText(codi);
        c.findViewById(R.id.btnValidate).performClick();
    }

    /**
     * An unknown code shows a red error and stores no client; a known code is stored and opens
     * IniciActivity. After that, a new ClientActivity redirects during setup and finishes, because
     * a client is already stored.
     */
    @Test
    public void clientCodeRefusedThenAcceptedAndStoredSkipsScreen() throws Exception {
        textes("esp");
        ClientActivity c = client();
        codi(c, "agrovett");
        assertFalse(c.findViewById(R.id.btnValidate).isEnabled());
        waitFor(() -> c.findViewById(R.id.btnValidate).isEnabled());
        TextView res = c.findViewById(R.id.tvResultat);
        assertEquals("Unknown client code\nCheck the code and try again.", res.getText().toString());
        assertEquals(Color.RED, res.getCurrentTextColor());
        assertEquals("", app.getValor("client"));
        codi(c, "demo333");
        waitFor(() -> started(c) != null);
        assertEquals(IniciActivity.class.getName(), started(c));
        assertEquals("demo333", app.getValor("client"));
        ClientActivity d = client();
        assertEquals(IniciActivity.class.getName(), started(d));
        assertTrue(d.isFinishing());
    }

    /**
     * Empty and non-JSON replies both give the red "wrong email or password" text, and offline
     * gives the red no-connection text; none of the three stores a client.
     */
    @Test
    public void clientEmptyReplyShowsErrorLoginOrNoConexio() throws Exception {
        textes("esp");
        urlLoginSenseResposta();
        ClientActivity c = client();
        TextView res = c.findViewById(R.id.tvResultat);
        codi(c, "pinsos");
        waitFor(() -> c.findViewById(R.id.btnValidate).isEnabled());
        assertEquals("Usuario o contraseña incorrectos", res.getText().toString());
        assertEquals(Color.RED, res.getCurrentTextColor());
        urlLogin(app.urlClients + "pinsos.png"); // a reply that is no JSON
        codi(c, "pinsos");
        waitFor(() -> c.findViewById(R.id.btnValidate).isEnabled());
        assertEquals("Usuario o contraseña incorrectos", res.getText().toString());
        offline();
        codi(c, "pinsos");
        // The text is part of the condition because the button may already be enabled when the
        // wait starts.
        waitFor(() -> c.findViewById(R.id.btnValidate).isEnabled() && "Sin conexión a internet".equals(res.getText().toString()));
        assertEquals(Color.RED, res.getCurrentTextColor());
        assertEquals("", app.getValor("client"));
    }
}
