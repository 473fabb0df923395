/*
 * Checks how the patient screen sends raw data files to a local UploadServer. Each test writes
 * small JSON files under rawData/<folder>/ in the app's external files directory, stores the
 * upload address and ping host in AppPreferences, starts MainActivity and then polls until the
 * files disappear. A sent file is deleted locally and appears in the server's store under
 * BMonitor_<folder>/<name>. start() and stop() give every test a fresh temporary store and a
 * running server, whose address start() returns.
 */
package app.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mimero.bmonitor.MainActivity;
import com.mimero.bmonitor.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import config.AppPreferences;
import upload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    Context app;
    File store;
    UploadServer server;
    String url;

    @Before
    public void start() throws Exception {
        // Runs first so that singletons and poll threads left by an earlier test do not act on
        // this one.
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        store = Files.createTempDirectory("upload").toFile();
        server = new UploadServer(store);
        url = server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Writes a file whose body names itself. For example, raw("image0", "a.txt") creates
     * rawData/image0/a.txt holding {"PID":"a.txt"}, and mkdirs creates the folder on first use.
     */
    File raw(String folder, String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "rawData/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"PID\":\"" + name + "\"}").getBytes());
        return file;
    }

    /** The patient screen resumes with the upload address and ping host set. */
    void resume(String uploadUrl, String pingHost) {
        // commit writes synchronously, so both values are stored before the activity is built on
        // the next line.
        AppPreferences.getInstance(app).prefs.edit().putString("upload_url", uploadUrl).putString("ping_host", pingHost).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Polls every 100 ms. The result is true if the file was gone before the deadline and false if
     * it still existed when time ran out.
     */
    static boolean waitFor(File file, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return !file.exists();
    }

    @Test
    public void eachRawFileIsPostedUnderItsFolderAndRemoved() throws Exception {
        File first = raw("image0", "a.txt");
        File second = raw("image1", "b.txt");
        resume(url, "127.0.0.1");
        assertTrue(waitFor(first, 15000));
        // The waits are cumulative: the 5 s for the second file start only after the first file is
        // gone.
        assertTrue(waitFor(second, 5000));
        assertEquals("{\"PID\":\"a.txt\"}", new String(Files.readAllBytes(new File(store, "BMonitor_image0/a.txt").toPath())));
        assertTrue(new File(store, "BMonitor_image1/b.txt").exists());
    }

    @Test
    public void withoutNetworkNothingIsSentAndARefusedFileStays() throws Exception {
        File file = raw("image0", "a.txt");
        resume(url, "no-such-host.invalid");
        // With a ping host that cannot be resolved, the file must still be present after 4 s.
        assertTrue(!waitFor(file, 4000));

        TestApp.reset();
        // Second start with only the path changed: the file must survive 10 s and the store must
        // stay empty, so the server took nothing.
        resume(url.replace("/api/raw/", "/api/other/"), "127.0.0.1");
        assertTrue(!waitFor(file, 10000));
        assertEquals(0, store.list().length);
    }
}
