/*
 * Keeps the app's settings in one private SharedPreferences file: an API token encrypted with an
 * AES-GCM key held in the Android Keystore, the sharing mode and chip selection, the default
 * account, the sync state, and per-widget choices keyed by appWidgetId. Writing the token runs
 * setToken, then encrypt, then key(), and reading it runs token(), then decrypt, then key(). key()
 * creates the Keystore key on first use and reuses it after that. Getters that check strings fall
 * back to a default on unknown values, so callers only see the listed modes. Every setter uses
 * apply(), which updates memory at once and writes to disk asynchronously.
 */
package fr.ixtedor.budget;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Préférences : token chiffré (Android Keystore), partage, compte par défaut…
 */
public final class Prefs {

    public static final String HOST_PROD = "demo-server.example";
    public static final String SERVER_URL = "https://" + HOST_PROD;

    /**
     * Sentinel for no specific account, used as the fallback for both the default account and each
     * widget's account.
     */
    public static final long GLOBAL = 0;
    /** Valeurs de partage : "couple", "foyer" ou {@link #SHARE_PRIVATE} (comptes privés). */
    public static final String SHARE_COUPLE = "couple";
    public static final String SHARE_FOYER = "foyer";
    public static final String SHARE_PRIVATE = "private";

    /** Action déclenchée par un tap sur le widget. */
    public static final int CLICK_OPS = 0;
    public static final int CLICK_ADD = 1;
    public static final int CLICK_APP = 2;
    public static final int CLICK_REFRESH = 3;

    /**
     * Every stored token depends on the key under this alias, so changing it makes decrypt fail
     * and token() return null.
     */
    private static final String KEY_ALIAS = "ixtedor_budget_secret";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // The application context keeps this object from holding an Activity, and every instance
        // reads the same named file.
        sp = ctx.getApplicationContext().getSharedPreferences("ixtedor_budget", Context.MODE_PRIVATE);
    }

    public String apiUrl() { return server() + "/budget/api_mobile_budget.php"; }

    /**
     * Base of every server address the app builds: the JVM property budget.server when set (the
     * start and the tests point it at the local stand-in), else SERVER_URL.
     */
    public static String server() { return System.getProperty("budget.server", SERVER_URL); }

    // ---- Token (chiffré) ----

    public String token() {
        // Returns null when nothing is stored and also when decryption fails, so callers cannot
        // tell the two cases apart.
        return decrypt(sp.getString("token_enc", null));
    }

    public void setToken(String token) {
        // encrypt yields null for null, empty or failed input, and putString with null removes the
        // key, so this also clears the token.
        sp.edit().putString("token_enc", encrypt(token)).apply();
    }

    public boolean hasToken() {
        String t = token();
        // A token only counts if it decrypts and carries the pbg_ prefix, so a garbled value reads
        // as logged out.
        return t != null && t.startsWith("pbg_");
    }

    public void forgetToken() {
        // The account name goes with the token, so no user label is left after logout.
        sp.edit().remove("token_enc").remove("account").apply();
    }

    // ---- Préférences non sensibles ----

    /** Partage courant : couple / foyer, sinon privé. */
    public String share() {
        String s = sp.getString("share", SHARE_PRIVATE);

        // Any other stored value, for example a stale "ami", reads back as "private".
        return (SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s)) ? s : SHARE_PRIVATE;
    }

    public void setShare(String s) { sp.edit().putString("share", s).apply(); }

    // ---- Comptes actuellement sélectionnés (chips multi-sélection) ----

    /** Ensemble des chips actifs ; « private » par défaut. */
    public java.util.Set<String> shareOptions() {
        java.util.Set<String> defaults = new java.util.HashSet<>();
        defaults.add(SHARE_PRIVATE);

        // The set returned by getStringSet must not be modified, so a mutable copy is handed out.
        return new java.util.HashSet<>(sp.getStringSet("share_options", defaults));
    }

    public void setShareOptions(java.util.Set<String> s) {
        // La chip « private » est toujours incluse.
        s.add(SHARE_PRIVATE);

        // The caller's set itself gains "private", and a separate copy is stored so later edits to
        // it do not touch the preference.
        sp.edit().putStringSet("share_options", new java.util.HashSet<>(s)).apply();
    }

    public String accountName() { return sp.getString("account", ""); }

    public void setAccountName(String n) { sp.edit().putString("account", n).apply(); }

    /** Compte utilisé par défaut ; 0 = global. */
    public long defaultAccount() { return sp.getLong("default_account", GLOBAL); }

    public void setDefaultAccount(long id) { sp.edit().putLong("default_account", id).apply(); }

    /** Afficher les comptes partagés (vrai par défaut). */
    public boolean showShared() { return sp.getBoolean("show_shared", true); }

    public void setShowShared(boolean b) { sp.edit().putBoolean("show_shared", b).apply(); }

    /** État par défaut d'une nouvelle opé : attente / pointe / previsionnel. */
    public String newStatus() {
        String s = sp.getString("new_status", "attente");

        // Same fallback pattern: anything other than "pointe" or "previsionnel" becomes "attente".
        return ("pointe".equals(s) || "previsionnel".equals(s)) ? s : "attente";
    }

    public void setNewStatus(String s) { sp.edit().putString("new_status", s).apply(); }

    public long lastSync() { return sp.getLong("last_sync", 0L); }

    public void setLastSync(long t) { sp.edit().putLong("last_sync", t).apply(); }

    public String lastSyncError() { return sp.getString("last_sync_error", ""); }

    public void setLastSyncError(String e) {
        // Null is stored as an empty string, so lastSyncError() never returns null.
        sp.edit().putString("last_sync_error", e == null ? "" : e).apply();
    }

    /** Rafraîchissement en tâche de fond (activé par défaut). */
    public boolean backgroundSync() { return sp.getBoolean("bg_sync", true); }

    public void setBackgroundSync(boolean on) { sp.edit().putBoolean("bg_sync", on).apply(); }

    // ---- Widget : un compte choisi par instance (appWidgetId) ----

    /** Vrai si ce widget a un compte réglé. */
    public boolean widgetConfigured(int appWidgetId) {
        // Needed because widgetAccount returns 0 both for a widget that was never configured and
        // for one set to GLOBAL.
        return sp.contains("w" + appWidgetId + "_account");
    }

    public long widgetAccount(int appWidgetId) {
        // Keys embed the widget id, for example id 42 gives "w42_account".
        return sp.getLong("w" + appWidgetId + "_account", GLOBAL);
    }

    public void setWidgetAccount(int appWidgetId, long accountId) {
        sp.edit().putLong("w" + appWidgetId + "_account", accountId).apply();
    }

    public void forgetWidget(int appWidgetId) {
        // All four per-widget keys are removed, so a reused widget id starts from the defaults.
        sp.edit().remove("w" + appWidgetId + "_account")
                .remove("w" + appWidgetId + "_click")
                .remove("w" + appWidgetId + "_theme")
                .remove("w" + appWidgetId + "_transp").apply();
    }

    // Style du widget par instance : ce que le tap déclenche, le thème, et la transparence du fond.

    public int widgetClick(int appWidgetId) { return sp.getInt("w" + appWidgetId + "_click", CLICK_OPS); }

    public int widgetTheme(int appWidgetId) { return sp.getInt("w" + appWidgetId + "_theme", 0); }

    public int widgetTransparency(int appWidgetId) { return sp.getInt("w" + appWidgetId + "_transp", 0); }

    /**
     * The three style values go into one editor, so they are saved together.
     */
    public void setWidgetStyle(int appWidgetId, int click, int theme, int transparencyPercent) {
        sp.edit()
                .putInt("w" + appWidgetId + "_click", click)
                .putInt("w" + appWidgetId + "_theme", theme)
                .putInt("w" + appWidgetId + "_transp", transparencyPercent)
                .apply();
    }

    // ---- Chiffrement via Android Keystore (AES-GCM) ----

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded, with null parameters, before aliases can be queried.
        ks.load(null);

        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }

        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to AES-GCM with no padding, 256 bits, for encrypt and decrypt,
        // matching the transformation used by encrypt and decrypt.
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());

        return kg.generateKey();
    }

    private static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) {
            return null;
        }

        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The cipher creates a fresh IV at init, and it must be kept next to the ciphertext
            // because decryption needs it.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));

            // Stored form is base64(IV) + ":" + base64(ciphertext with GCM tag), both without line
            // wraps.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure returns null, which setToken then stores as a removal.
            return null;
        }
    }

    private static String decrypt(String stored) {
        // A value without the separator cannot be split into IV and ciphertext, so it is rejected
        // up front.
        if (stored == null || !stored.contains(":")) {
            return null;
        }

        try {
            // Limit 2 splits at the first colon only, and the base64 alphabet contains no colon.
            String[] p = stored.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length is assumed, and the IV comes from the part before the colon.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            // doFinal checks the GCM tag, so altered data throws and ends as null.
            byte[] pt = c.doFinal(Base64.decode(p[1], Base64.NO_WRAP));

            return new String(pt, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
