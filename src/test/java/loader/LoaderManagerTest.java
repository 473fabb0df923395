/*
 * Creates two loader managers for one resumed ComponentActivity. They must share one view model,
 * dump must write nothing while no loader exists, and toString must start with LoaderManager{ and
 * name the owner's class.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LoaderManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class LoaderManagerTest {

    @Test
    public void oneViewModelPerOwnerNoDumpWithoutLoadersAndOwnerInName() {
        // setup takes the owner through create, start and resume.
        ComponentActivity owner = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        LoaderManagerImpl first = (LoaderManagerImpl) LoaderManager.create(owner);
        LoaderManagerImpl second = (LoaderManagerImpl) LoaderManager.create(owner);
        assertSame(first.viewModel, second.viewModel);

        StringWriter out = new StringWriter();
        first.dump("  ", null, new PrintWriter(out), null);
        assertEquals("", out.toString());
        assertTrue(first.toString().startsWith("LoaderManager{"));
        assertTrue(first.toString().contains(" in ComponentActivity{"));
    }
}
