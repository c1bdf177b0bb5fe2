/*
 * The application class that Android creates before any component of the app: it hands its context
 * to S so that every screen, widget, service and job can read its texts.
 */
package fr.ixtedor.budget;

import android.app.Application;

/** Application Budget : prépare les textes avant tout composant. */
public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        S.app = this;
    }
}
