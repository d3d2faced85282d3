package com.fenbelix.ediagnostico;

import android.os.Looper;
import android.util.Pair;

import com.fenbelix.ediagnostico.utils.HttpUtil;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.firestore.DocumentSnapshot;

import com.fenbelix.portal.PortalStub;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: the portal stand-in on this machine (its address
 * set before AppController is built), the manifest's Picasso provider, and fresh stand-in singletons
 * for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    @BeforeClass
    public static void startPortal() {
        PortalStub.start();
    }

    protected AppController app;

    @Before
    public void setUpHost() {
        app = AppController.getInstance();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenbelix.ediagnostico.com.squareup.picasso");
    }

    @After
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{FirebaseFirestore.class, FirebaseAuth.class, FirebaseAnalytics.class, Picasso.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Logs in as the login screen does (the portal's appLogin, the settings it stores, the Firebase sign-in with the
     * custom token) and loads the texts of the given language into the app, as the login screen leaves them.
     */
    protected void logIn(String email, String pass, String idioma) throws Exception {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("email", email));
        params.add(new Pair<>("pass", pass));
        HttpUtil.sendPostRequest(app.getUrlLogin() + "&l=" + idioma, params);
        JSONObject row = new JSONObject(HttpUtil.readSingleLineRespone()).getJSONObject("row");
        HttpUtil.disconnect();
        app.setValor("email", email);
        app.setValor("pass", pass);
        app.setValor("id_user", row.getInt("id_user"));
        for (String clau : new String[]{"client", "client_name", "primaryColor", "primaryLightColor",
                "primaryDarkColor", "primaryTextColor", "activity", "userToken"}) {
            app.setValor(clau, row.getString(clau));
        }
        app.set_idioma(idioma);
        Task<AuthResult> signIn = app.mAuth.signInWithCustomToken(row.getString("userToken"));
        Task<DocumentSnapshot> textes = app.dbf.collection("textes").document(idioma).get();
        waitFor(() -> signIn.isComplete() && textes.isComplete());
        for (Map.Entry<String, Object> e : textes.getResult().getData().entrySet()) {
            app.textes.put(e.getKey(), e.getValue().toString());
        }
    }

    protected void logIn() throws Exception {
        logIn("anna@granja.example", "porc2024", "esp");
    }

    /** Runs the main looper, letting background work (AsyncTasks, the portal) finish, until cond holds. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
