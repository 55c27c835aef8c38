/*
 * Runs NewVersionUpdateControl's version check and download against a local HTTPS UpdateServer and
 * records every state and progress callback for the assertions. The server, a temporary home
 * folder with a Downloads subfolder, and the file-name prefix read from the control's source are
 * set up once for the class. Each test calls serve to pick the Linux item's file before acting.
 * Downloads end on another thread, so waitForEnd polls the recorded states.
 */
package EvriVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.UpdateServer;

/**
 * The new-version check and download against the update server stand-in, which the build's
 * settings (pom.xml) point the update host at.
 */
public class NewVersionUpdateControlTest {

    /**
     * Maps item id to served file; the server reads it on each request, so serve can swap the file
     * between tests.
     */
    private static Map<Integer, File> files = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static Path folder;
    private static String prefix;

    /**
     * Callbacks come from the download thread, hence synchronized lists; a state is recorded as
     * "N" or "N message".
     */
    private List<String> states = Collections.synchronizedList(new ArrayList<>());
    private List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    /**
     * When set, every progress callback asks the control to cancel.
     */
    private boolean isCancelAsked = false;
    private NewVersionUpdateControl control = new NewVersionUpdateControl(new NewVersionUpdateInterface() {

        @Override
        public void updateState(int state) {
            states.add(String.valueOf(state));
        }

        @Override
        public void updateState(int state, String message) {
            states.add(state + " " + message);
        }

        @Override
        public void updateProgress(int percent) {
            progress.add(percent);
            if (isCancelAsked) {
                control.setDownloadTaskCancel();
            }
        }
    });

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's key store is made only if missing under target/update-server, so later runs
        // reuse it.
        server = UpdateServer.start(new File("target/update-server"), files);
        folder = Files.createTempDirectory("update-test");
        Files.createDirectory(folder.resolve("Downloads"));
        // Downloads then land in the temp folder's Downloads subfolder, where the tests look for
        // them.
        System.setProperty("user.home", folder.toString());
        // Served file names start with the prefix that getLatestVersion looks for.
        Matcher matcher = Pattern.compile("prefix = \"(.*?)\"")
                .matcher(Files.readString(Path.of("src/main/java/EvriVex/NewVersionUpdateControl.java")));
        // Fails at once if the source no longer declares prefix in this form.
        assertTrue(matcher.find());
        prefix = matcher.group(1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void checkComparesTheServedBuild() throws Exception {
        // Version 2.99.0 build 999999 must count as new, and 1.0.0 build 100000 must not.
        serve("2.99.0", 999999, 10);
        assertTrue(control.isNewVersionExists(false));
        assertEquals("2.99.0", control.getFileVersion());
        serve("1.0.0", 100000, 10);
        assertFalse(control.isNewVersionExists(false));
    }

    @Test
    public void downloadArrivesWhole() throws Exception {
        File served = serve("2.99.0", 999999, 300000);
        control.download(false);
        String done = waitForEnd();
        File downloaded = folder.resolve("Downloads").resolve(served.getName()).toFile();
        // State 0 with the saved path marks success; the copy must match the served bytes byte for
        // byte.
        assertEquals("0 " + downloaded.getPath(), done);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(states.containsAll(List.of("1 0", "1 1", "1 2")));
    }

    @Test
    public void cancelStopsAndRemovesThePartialFile() throws Exception {
        // Five million bytes leave the cancel, asked for from the first progress callback, time to
        // act before the end.
        File served = serve("2.99.0", 999999, 5000000);
        isCancelAsked = true;
        control.download(false);
        assertEquals("5", waitForEnd());
        assertTrue(progress.get(progress.size() - 1) < 100);
        File partial = folder.resolve("Downloads").resolve(served.getName()).toFile();
        // The partial file may go after the state is reported, so this waits up to about five
        // seconds (50 × 100 ms).
        for (int i = 0; i < 50 && partial.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(partial.exists());
    }

    @Test
    public void downloadWithNoDownloadsFolderFails() throws Exception {
        serve("2.99.0", 999999, 10);
        // With user.home set to Downloads itself, no Downloads subfolder exists under it, so the
        // download must end in state 2; finally restores the home for later tests.
        System.setProperty("user.home", folder.resolve("Downloads").toString());
        try {
            control.download(false);
            assertEquals("2", waitForEnd());
        } finally {
            System.setProperty("user.home", folder.toString());
        }
    }

    /**
     * Serves a file of this version, build and size as the Linux item.
     */
    private File serve(String version, int build, int size) throws Exception {
        // The name is prefix + version + "_build." + build + "_bundleJRE.bin", for example
        // prefix2.99.0_build.999999_bundleJRE.bin.
        File file = new File("target", prefix + version + "_build." + build + "_bundleJRE.bin");
        byte[] content = new byte[size];
        // Seeding with the build gives the same bytes for the same build.
        new Random(build).nextBytes(content);
        Files.write(file.toPath(), content);
        files.put(NewVersionUpdateControl.ITEM_ID_LINUX, file);
        return file;
    }

    /**
     * Polls for about ten seconds (100 × 100 ms) for the first state not starting with "1 ",
     * holding the list's lock while iterating because the download thread keeps adding to it.
     */
    private String waitForEnd() throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (states) {
                for (String state : states) {
                    if (!state.startsWith("1 ")) {
                        return state;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the download did not end: " + states);
    }
}
