package loader;

import androidx.lifecycle.f;
import androidx.lifecycle.g_2;
import androidx.lifecycle.k_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.r_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import collection.IntKeyedArray;

import debug.ValueFormatter;

public class LoaderManagerImpl extends LoaderManager {

    public static class LoaderInfo<D> extends k_2<D> {
        @Override
        public void e() {
            throw null;
        }

        @Override
        public void f() {
            throw null;
        }

        @Override
        public void g(f owner) {
            super.g(owner);
        }

        @Override
        public void h(D value) {
            super.h(value);
        }

        @Override
        public String toString() {
            // Output looks like "LoaderInfo{1a2b #0 : ...}}", where the hex part is the identity
            // hash.
            StringBuilder sb = new StringBuilder(64);
            sb.append("LoaderInfo{");
            sb.append(Integer.toHexString(System.identityHashCode(this)));
            sb.append(" #");
            sb.append(0);
            sb.append(" : ");
            ValueFormatter.appendClassTag(null, sb);
            sb.append("}}");
            return sb.toString();
        }
    }

    public final g_2 lifecycleOwner;

    // 内部类静态
    public static class LoaderViewModel extends o_2 {

        /**
         * One shared factory, and the constructor always uses it.
         */
        public static final f FACTORY = new ViewModelFactory();

        public IntKeyedArray<LoaderInfo> loaders = new IntKeyedArray<>();  // SparseArray<LoaderInfo> loaders

        @Override
        public void a() {
            IntKeyedArray<LoaderInfo> loaders = this.loaders;
            int size = loaders.size;
            if (size > 0) {
                ((LoaderInfo) loaders.values[0]).getClass();
                throw null;
            }
            // Used slots are nulled so the backing array keeps no references to them, then the
            // size is reset.
            Object[] values = loaders.values;
            for (int i = 0; i < size; i++) {
                values[i] = null;
            }
            loaders.size = 0;
        }

        public static class ViewModelFactory implements f {
            @SuppressWarnings("unchecked")
            public <T extends o_2> T create(Class<T> modelClass) {
                //noinspection unchecked
                return (T) new LoaderViewModel();
            }
        }
    }

    public final LoaderViewModel viewModel;

    @SuppressWarnings("unchecked")
    public LoaderManagerImpl(
            g_2 lifecycleOwner, r_2 store) {
        this.lifecycleOwner = lifecycleOwner;

        // factory starts null, so this block always picks FACTORY and the branches below always
        // see a ViewModelFactory.
        f factory = null;

        {
            f queryFactory = LoaderViewModel.FACTORY;
            if (factory == null) {
                factory = queryFactory;
            }
        }

        // getCanonicalName returns null for local and anonymous classes, and the key cannot be
        // built without it.
        String canonicalName = LoaderViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Example key:
        // "androidx.lifecycle.ViewModelProvider.DefaultKey:loader.LoaderManagerImpl.LoaderViewModel".
        // Every manager on the same store resolves to this one entry.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:"
                + canonicalName;
        o_2 viewModel = store.a.get(key);

        // An existing LoaderViewModel under the key is reused as is. A new one is created only
        // when the slot is empty or holds another type.
        if (LoaderViewModel.class.isInstance(viewModel)) {
            if (factory instanceof q_2) {
                q_2 requeryFactory = (q_2) factory;
            }
        } else {
            if (factory instanceof p_2) {
                viewModel = ((p_2) factory).a(key, LoaderViewModel.class);
            } else {
                viewModel = ((LoaderViewModel.ViewModelFactory) factory).create(LoaderViewModel.class);
            }
            // put returns the model it replaced, and a() is called on that one so its loaders are
            // cleared before it is dropped.
            o_2 oldViewModel = store.a.put(key, viewModel);
            if (oldViewModel != null) {
                oldViewModel.a();
            }
        }
        // Both branches leave a LoaderViewModel here, so the cast holds.
        this.viewModel = (LoaderViewModel) viewModel;
    }

    @Deprecated
    @Override
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void dump(String prefix, FileDescriptor fd,
                     PrintWriter writer, String[] args) {
        // With no loaders, dump writes nothing at all.
        if (viewModel.loaders.size > 0) {
            writer.print(prefix); writer.println("Loaders:");
            // Entry lines use the prefix plus two spaces and detail lines the prefix plus four.
            // With prefix "  ", an entry starts "    #" and details start six spaces in.
            String innerPrefix = prefix + "    ";

            IntKeyedArray<LoaderInfo> loaders = viewModel.loaders;
            if (loaders.size > 0) {
                LoaderInfo li = (LoaderInfo) loaders.values[0];
                writer.print(prefix); writer.print("  #"); writer.print(viewModel.loaders.keys[0]); writer.print(": ");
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
        // ValueFormatter.
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager");
        sb.append("{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        ValueFormatter.appendClassTag(lifecycleOwner, sb);
        sb.append("}}");
        return sb.toString();
    }
}
