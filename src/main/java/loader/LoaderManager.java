package loader;

import androidx.lifecycle.g_2;
import androidx.lifecycle.s_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager {

    /**
     * The owner must be both g_2 and s_2; its i() result is the store that holds the view model.
     */
    public static <T extends g_2 & s_2> LoaderManager create(T lifecycleOwner) {
        return new LoaderManagerImpl(lifecycleOwner, lifecycleOwner.i());
    }

    @Deprecated
    public abstract void dump(
            String prefix,
            FileDescriptor fd,
            PrintWriter writer,
            String[] args
    );
}
