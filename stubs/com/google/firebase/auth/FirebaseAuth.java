// Stand-in for Firebase Auth's FirebaseAuth: sign-in for one FirebaseApp, kept in memory. A Google or Facebook
// credential signs in the user its token names (the same token gives the same uid). Email/password sign-in
// succeeds only for an account in this stand-in's own account store, to which nothing adds one, so it is refused.
// Auth-state listeners are told on the main looper when added and after each sign-in and sign-out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {

        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Map<FirebaseApp, FirebaseAuth> instances = new HashMap<>();

    private final Map<String, String> passwordsByEmail = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseAuth auth = instances.get(app);
            if (auth == null) {
                auth = new FirebaseAuth();
                instances.put(app, auth);
            }
            return auth;
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String stored;
        synchronized (passwordsByEmail) {
            stored = passwordsByEmail.get(email);
        }
        if (stored == null || !stored.equals(password))
            return failed(new Exception("No account with this email and password"));
        return signedIn(new FirebaseUser(uidOf("password", email)));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.getToken();
        if (token == null || token.isEmpty())
            return failed(new IllegalArgumentException("The credential holds no token"));
        return signedIn(new FirebaseUser(uidOf(credential.getProvider(), token)));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener))
                listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hashing provider and token means a new token for the same account gives a new uid; in the
     * SDK the uid stays with the account.
     */
    private static String uidOf(String provider, String id) {
        return UUID.nameUUIDFromBytes((provider + ":" + id).getBytes(StandardCharsets.UTF_8)).toString()
                .replace("-", "").substring(0, 28);
    }

    /**
     * Sets currentUser at once, where the SDK waits for the server; the task comes back already
     * complete, and its listeners are still posted to the main looper.
     */
    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(() -> user);
        return source.getTask();
    }

    private static Task<AuthResult> failed(Exception e) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    private void notifyListeners() {
        for (final AuthStateListener listener : listeners) {
            post(() -> {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(this);
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
