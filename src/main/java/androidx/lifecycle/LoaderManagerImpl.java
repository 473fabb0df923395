/*
 * Implements LoaderManager by keeping the loader table in a LoaderViewModel held in the owner's
 * ViewModelStore, so the table outlives one manager and managers built on the same store share it.
 * The constructor resolves the shared factory, reads the store under a fixed key, and creates and
 * stores a model only when none is there. LoaderInfo wraps a loader's data as MutableLiveData, and
 * dump and toString write debug text from the table and the owner.
 */
package androidx.lifecycle;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.DebugUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import loader.LoaderManager;

public class LoaderManagerImpl extends LoaderManager {

    /**
     * LiveData entry for one loader; removeObserver and setValue pass straight to MutableLiveData.
     */
    public static class LoaderInfo<D> extends MutableLiveData<D> {
        @Override
        public void onActive() {
            throw null;
        }

        @Override
        public void onInactive() {
            throw null;
        }

        @Override
        public void removeObserver(Observer<? super D> owner) {
            super.removeObserver(owner);
        }

        @Override
        public void setValue(D value) {
            super.setValue(value);
        }

        @Override
        public String toString() {
            // Yields text such as "LoaderInfo{1a2b #0 : ...}}", with the hex identity hash and a
            // fixed id of 0; 64 is only the starting capacity.
            StringBuilder sb = new StringBuilder(64);
            sb.append("LoaderInfo{");
            sb.append(Integer.toHexString(System.identityHashCode(this)));
            sb.append(" #");
            sb.append(0);
            sb.append(" : ");
            DebugUtils.buildShortClassTag(null, sb);
            sb.append("}}");
            return sb.toString();
        }
    }

    public final LifecycleOwner lifecycleOwner;

    // 内部类静态
    public static class LoaderViewModel extends ViewModel {

        public static final ViewModelProvider.Factory FACTORY = new ViewModelFactory();

        /**
         * Loaders keyed by int id; dump reads the key and value at index 0.
         */
        public SparseArrayCompat<LoaderInfo> loaders = new SparseArrayCompat<>();  // SparseArray<LoaderInfo> loaders

        /**
         * Called when the store discards this model; with no loaders it just empties the table.
         */
        @Override
        public void onCleared() {
            SparseArrayCompat<LoaderInfo> loaders = this.loaders;
            int size = loaders.size();
            if (size > 0) {
                ((LoaderInfo) loaders.valueAt(0)).getClass();
                throw null;
            }
            loaders.clear();
        }

        /**
         * modelClass is ignored: each call returns a new LoaderViewModel, which the unchecked cast
         * hands back as T.
         */
        public static class ViewModelFactory implements ViewModelProvider.Factory {
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(Class<T> modelClass) {
                //noinspection unchecked
                return (T) new LoaderViewModel();
            }
        }
    }

    public final LoaderViewModel viewModel;

    @SuppressWarnings("unchecked")
    public LoaderManagerImpl(
            LifecycleOwner lifecycleOwner, ViewModelStore store) {
        this.lifecycleOwner = lifecycleOwner;

        // factory starts null and the block below sets it to FACTORY, so it is never null when
        // used.
        ViewModelProvider.Factory factory = null;

        {
            ViewModelProvider.Factory queryFactory = LoaderViewModel.FACTORY;
            if (factory == null) {
                factory = queryFactory;
            }
        }

        // LoaderViewModel is a static nested class, so it has a canonical name and the key can be
        // built.
        String canonicalName = LoaderViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Example key:
        // "androidx.lifecycle.ViewModelProvider.DefaultKey:androidx.lifecycle.LoaderManagerImpl.LoaderViewModel".
        // Every manager on the same store resolves to this one entry.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:"
                + canonicalName;
        ViewModel viewModel = store.get(key);

        // A model already under the key is reused with its loaders; only a missing or other-typed
        // entry leads to creation.
        if (LoaderViewModel.class.isInstance(viewModel)) {
            if (factory instanceof ViewModelProvider.OnRequeryFactory) {
                ViewModelProvider.OnRequeryFactory requeryFactory = (ViewModelProvider.OnRequeryFactory) factory;
            }
        } else {
            // FACTORY implements only Factory, not KeyedFactory, so the plain create in the else
            // branch is the one that runs.
            if (factory instanceof ViewModelProvider.KeyedFactory) {
                viewModel = ((ViewModelProvider.KeyedFactory) factory).create(key, LoaderViewModel.class);
            } else {
                viewModel = ((LoaderViewModel.ViewModelFactory) factory).create(LoaderViewModel.class);
            }
            // put calls onCleared() on the model it replaces, so its loaders are cleared before it
            // is dropped.
            store.put(key, viewModel);
        }
        // Either branch leaves a LoaderViewModel here, so the cast holds.
        this.viewModel = (LoaderViewModel) viewModel;
    }

    @Deprecated
    @Override
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void dump(String prefix, FileDescriptor fd,
                     PrintWriter writer, String[] args) {
        // Prints a "Loaders:" header only when the table has entries; entry lines use the prefix
        // plus two spaces, and detail lines use the prefix plus four.
        if (viewModel.loaders.size() > 0) {
            writer.print(prefix); writer.println("Loaders:");
            String innerPrefix = prefix + "    ";

            SparseArrayCompat<LoaderInfo> loaders = viewModel.loaders;
            if (loaders.size() > 0) {
                LoaderInfo li = (LoaderInfo) loaders.valueAt(0);
                writer.print(prefix); writer.print("  #"); writer.print(viewModel.loaders.keyAt(0)); writer.print(": ");
                writer.println(li.toString());

                writer.print(innerPrefix); writer.print("mId="); writer.print(0); writer.print(" mArgs="); writer.println((Object) null);
                writer.print(innerPrefix); writer.print("mLoader="); writer.println((Object) null);
                throw null;
            }

        }
    }

    @Override
    public String toString() {
        // Output looks like "LoaderManager{1a2b in ...}}", with the owner's tag appended by
        // DebugUtils.
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager");
        sb.append("{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        DebugUtils.buildShortClassTag(lifecycleOwner, sb);
        sb.append("}}");
        return sb.toString();
    }
}
