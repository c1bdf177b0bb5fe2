/*
 * Serves the one downloaded update package, read-only, under a content URI, since Android's
 * installer may not read a file:// address of another app. The provider is not exported: Installer
 * grants the installer read access to this URI for the one install intent.
 */
package fr.ixtedor.budget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Fournit le paquet de mise à jour téléchargé à l'installateur du système. */
public class UpdateFileProvider extends ContentProvider {

    /** Adresse du paquet téléchargé (autorité déclarée dans le manifeste). */
    static final Uri URI = Uri.parse("content://fr.ixtedor.budget.update/update.apk");

    /** Fichier du paquet téléchargé, dans le cache de l'application. */
    static File file(Context c) {
        return new File(c.getCacheDir(), "update.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Whatever the path asked for, only the package file is served, and only for reading.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }

    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
