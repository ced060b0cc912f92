// Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), the host of the native game, which
// is not on Maven Central. Only what NarutoActivity uses. The native game is not here: no library
// is loaded, the surface stays empty.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static RelativeLayout mLayout;
    protected static SurfaceView mSurface;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLibraries();
        getArguments();
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }
}
