/*
 * Gives the text of a string resource from any class and thread. The context is the application's,
 * set once by App.onCreate before any screen, widget, service or job of the app runs.
 */
package fr.ixtedor.budget;

import android.content.Context;

/** Textes de l'application, lus depuis les ressources. */
final class S {

    /** The application context; written once by App.onCreate, read from any thread. */
    static volatile Context app;

    private S() {}

    /** Texte d'une ressource chaîne. */
    static String t(int id) {
        return app.getString(id);
    }
}
