/*
 * Talks JSON to the budget server over HTTP. Each call goes to Prefs.apiUrl() with the action (and
 * an optional query) in the URL, sends the stored token as a Bearer header, and reads a JSON object
 * back. A server that answers turns every failure into an ApiException with a text fit to show: its
 * own "error" message when the reply carries one, else the app's text for refused access, another
 * HTTP error, a reply that isn't JSON or a secure connection that fails. A server that can't be
 * reached throws the plain IOException, so callers show their offline texts.
 */
package fr.ixtedor.budget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Client de l'API budget du serveur. */
final class Api {

    /** Erreur renvoyée par le serveur, avec son code HTTP et un message affichable. */
    static final class ApiException extends Exception {
        /** HTTP status of the reply; 0 when the secure connection itself failed. */
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Prefs prefs;

    Api(Prefs prefs) {
        this.prefs = prefs;
    }

    /** Encode une valeur pour l'URL. */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject get(String action) throws Exception {
        return call(action, null, null);
    }

    /** GET avec des paramètres déjà encodés, par exemple "month=2026-05". */
    JSONObject query(String action, String query) throws Exception {
        return call(action, query, null);
    }

    JSONObject post(String action, JSONObject body) throws Exception {
        return call(action, null, body);
    }

    private JSONObject call(String action, String query, JSONObject body) throws Exception {
        URL url = new URL(prefs.apiUrl() + "?action=" + enc(action) + (query == null ? "" : "&" + query));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("Accept", "application/json");
            String token = prefs.token();
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code;
            String text;
            try {
                code = c.getResponseCode();
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                text = in == null ? "" : read(in);
            } catch (SSLException e) {
                throw new ApiException(0, S.t(R.string.s_connexion_securisee_impossible_certi));
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception notJson) {
                json = null;
            }
            // The server's own message wins over the app's generic texts.
            if (json != null && json.optString("error", "").length() > 0)
                throw new ApiException(code, json.optString("error"));
            if (code == 401 || code == 403)
                throw new ApiException(code, S.t(R.string.s_acces_refuse_par_le_serveur));
            if (code < 200 || code >= 300)
                throw new ApiException(code, S.t(R.string.s_erreur_http) + code);
            if (json == null)
                throw new ApiException(code, S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")");
            return json;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = s.read(b)) >= 0; ) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
