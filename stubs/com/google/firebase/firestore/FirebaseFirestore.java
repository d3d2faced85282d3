// Stand-in for Firebase Firestore: a small in-memory document database (the "server", filled from
// firestore-seed.json on the class path) with a local cache of what was read or written online.
// While the network is disabled, reads come from that cache only and writes wait in it until the
// network is enabled again. Tasks complete on the main thread, as the real client's do.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    // path "col/doc/col/doc" -> fields; in the cache a null value is a document known to be missing
    private final TreeMap<String, Map<String, Object>> servidor = new TreeMap<>();
    private final TreeMap<String, Map<String, Object>> cache = new TreeMap<>();
    private final List<Object[]> pendents = new ArrayList<>();
    private boolean xarxa = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    private FirebaseFirestore() {
        try {
            InputStream in = FirebaseFirestore.class.getClassLoader().getResourceAsStream("firestore-seed.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            JSONObject seed = new JSONObject(out.toString("UTF-8"));
            for (java.util.Iterator<String> c = seed.keys(); c.hasNext(); ) {
                String col = c.next();
                JSONObject docs = seed.getJSONObject(col);
                for (java.util.Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String doc = d.next();
                    servidor.put(col + "/" + doc, (Map<String, Object>) desDeJson(docs.get(doc)));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("firestore-seed.json", e);
        }
    }

    private static Object desDeJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            JSONObject o = (JSONObject) v;
            for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, desDeJson(o.get(key)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            ArrayList<Object> l = new ArrayList<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) l.add(desDeJson(a.get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : copia(v);
    }

    /** Deep copy as Firestore gives values back: whole numbers as Long, others as Double. */
    static Object copia(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey().toString(), copia(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copia(o));
            return l;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        // A Date is copied and given back as a Date in this stub, whereas the real client stores
        // it as a Timestamp and gives a Timestamp back when read.
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public Task<Void> enableNetwork() {
        xarxa = true;
        for (Object[] p : pendents) posar(servidor, (String) p[0], (Map<String, Object>) p[1]);
        pendents.clear();
        return acabar(null, null);
    }

    public Task<Void> disableNetwork() {
        xarxa = false;
        return acabar(null, null);
    }

    <T> Task<T> acabar(final T resultat, final Exception error) {
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) tcs.setException(error);
                else tcs.setResult(resultat);
            }
        });
        return tcs.getTask();
    }

    private static void posar(Map<String, Map<String, Object>> on, String path, Map<String, Object> dades) {
        if (dades == null) on.remove(path);
        else on.put(path, dades);
    }

    Task<DocumentSnapshot> llegir(DocumentReference ref) {
        if (xarxa) {
            Map<String, Object> d = servidor.get(ref.path);
            cache.put(ref.path, (Map<String, Object>) copia(d));
            return acabar(new DocumentSnapshot(ref, (Map<String, Object>) copia(d)), null);
        }
        if (!cache.containsKey(ref.path)) {
            return acabar(null, new Exception("Failed to get document because the client is offline."));
        }
        return acabar(new DocumentSnapshot(ref, (Map<String, Object>) copia(cache.get(ref.path))), null);
    }

    Task<QuerySnapshot> llegir(CollectionReference col) {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        String prefix = col.path + "/";
        for (Map.Entry<String, Map<String, Object>> e : (xarxa ? servidor : cache).tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String id = e.getKey().substring(prefix.length());
            if (id.contains("/") || e.getValue() == null) continue;
            if (xarxa) cache.put(e.getKey(), (Map<String, Object>) copia(e.getValue()));
            docs.add(new QueryDocumentSnapshot(col.document(id), (Map<String, Object>) copia(e.getValue())));
        }
        return acabar(new QuerySnapshot(docs), null);
    }

    /** dades null deletes the document. */
    Task<Void> escriure(String path, Map<String, Object> dades) {
        cache.put(path, (Map<String, Object>) copia(dades));
        if (xarxa) posar(servidor, path, (Map<String, Object>) copia(dades));
        else pendents.add(new Object[]{path, copia(dades)});
        // The write task succeeds on the main thread even while the network is disabled and the
        // write is only queued in pendents. The real client's write task does not complete until
        // the backend has acknowledged the write, so offline it stays pending until the network is
        // enabled again.
        return acabar(null, null);
    }
}
