// Stand-in for the RenderScript runtime, which can't run here: a context object only. The
// allocations hold plain Java arrays and the app's script runs its kernels in Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
