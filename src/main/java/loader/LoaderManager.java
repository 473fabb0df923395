package loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LoaderManagerImpl;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager {

    /**
     * The owner must be both LifecycleOwner and ViewModelStoreOwner; its getViewModelStore() result is the store that holds the view model.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager create(T lifecycleOwner) {
        return new LoaderManagerImpl(lifecycleOwner, lifecycleOwner.getViewModelStore());
    }

    @Deprecated
    public abstract void dump(
            String prefix,
            FileDescriptor fd,
            PrintWriter writer,
            String[] args
    );
}
