// Stand-in for Firebase Auth: a plain sign-in service. signInWithCustomToken accepts only a token
// issued by the portal stand-in (com.fenbelix.portal.PortalStub): "<uid>.<signature of uid>".
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.fenbelix.portal.PortalStub;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private String uid;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user's id, null before a sign-in succeeds. */
    public String getUid() {
        return uid;
    }

    /** Completes on the main thread; fails for a token the portal did not sign. */
    public Task<AuthResult> signInWithCustomToken(final String token) {
        final TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int i = token == null ? -1 : token.lastIndexOf('.');
                if (i > 0 && token.equals(token.substring(0, i) + "." + PortalStub.signatura(token.substring(0, i)))) {
                    uid = token.substring(0, i);
                    tcs.setResult(new AuthResult() {});
                } else {
                    tcs.setException(new Exception("The custom token format is incorrect."));
                }
            }
        });
        return tcs.getTask();
    }
}
