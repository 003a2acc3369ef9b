/*
 * Stand-in for SDL's Android Java glue (org.libsdl.app.SDLActivity), which no registry serves.
 * It keeps only what GameActivity uses: the libraries are loaded in getLibraries() order, a failure
 * sets mBrokenLibraries, and otherwise a plain surface is shown for the game, setOrientationBis is
 * asked for and getArguments() is handed to the engine's entry point, as SDL starts a game's main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    public static boolean mBrokenLibraries = true;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    public void loadLibraries() {
        for (String library : getLibraries()) {
            loadLibrary(library);
        }
    }

    public static void loadLibrary(String library) {
        System.loadLibrary(library);
    }

    /** The engine's entry point: runs the function of the main library with the arguments. */
    public static native int nativeRunMain(String library, String function, Object arguments);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = true;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException error) {
            Log.e("SDL", "Failed to load the libraries", error);
        }
        if (mBrokenLibraries) {
            return;
        }
        setContentView(new SurfaceView(this));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setOrientationBis(metrics.widthPixels, metrics.heightPixels, false, "");
        String[] libraries = getLibraries();
        nativeRunMain("lib" + libraries[libraries.length - 1] + ".so", "SDL_main", getArguments());
    }
}
