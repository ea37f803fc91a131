/*
 * Drives BetaMediaBridge through MainActivity's own hooks under Robolectric, with the test acting
 * as page and WebView. Files are written under the cache folder "media-share/picked" and handed in
 * through the chrome client's chooser and a simulated activity result. Page messages go straight
 * to the bridge's listener, and its JSON replies are collected by a fake reply proxy. Resource
 * requests pass through the activity's WebViewClient. Replies are matched by id, skipping progress
 * updates. Because the bridge works on a real background thread, await pumps the main looper and
 * sleeps until a condition holds. Folder counts under media-share show whether an export's working
 * folder is added and later removed.
 */
package org.dorrenia.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2 to 8, each through MainActivity: the test plays the page and the WebView. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * A full-frame crop with no rotation, written with single quotes, which org.json accepts.
     */
    private static final String EDITS = "{'crop':{'x':0,'y':0,'w':1,'h':1},'rotation':0}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File shared;
    /**
     * Filled by the page proxy; answer removes each reply it returns, so a later lookup of the
     * same id finds a newer one.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) {
            // A reply that is not JSON, or any binary reply, fails the test.
            try { replies.add(new JSONObject(message)); } catch (Exception error) { throw new AssertionError(error); }
        }
        @Override public void postMessage(byte[] message) { throw new AssertionError("binary reply"); }
    };

    @Before public void launch() throws Exception {
        // FileProvider caches its roots for the process, but each Robolectric test has its own cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs the activity through create, start and resume, so onCreate has loaded the
        // page and built the bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // picked() writes into this folder's "picked" child, and copy() looks up the bridge's
        // copies here.
        shared = new File(activity.getCacheDir(), "media-share");
    }

    @Test public void attachesPickedFiles() throws Exception {
        // Two files in one ClipData: the first comes back as a copy under the app's provider
        // authority, and the second keeps its name.
        Uri[] picked = choose(picked("clip.mp4", 3000), picked("notes.txt", 10));
        assertEquals(2, picked.length);
        assertEquals("org.dorrenia.beta.media", picked[0].getAuthority());
        assertArrayEquals(new byte[3000], Files.readAllBytes(copy(picked[0]).toPath()));
        assertTrue(picked[1].getPath().endsWith("/notes.txt"));

        assertNull(choose(Uri.fromFile(new File(activity.getCacheDir(), "clip.mp4"))));
        assertEquals("Choose a file from the document picker.", ShadowToast.getTextOfLatestToast());
        assertNull(choose(picked("empty.mp4", 0)));
        assertEquals("The selected file is empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void findsAPickedVideoAgain() throws Exception {
        File copy = copy(choose(picked("clip.mp4", 3000))[0]);
        String request = "{'id':'s','action':'source','name':'clip.mp4','size':3000,'fingerprint':'%s'}";
        // The fingerprint is taken of the copy, so the bridge can find it again and answers with
        // the copy's folder name as its token; fingerprint "0" finds nothing.
        send(String.format(request, BetaMediaBridge.fingerprint(copy)));
        assertEquals(copy.getParentFile().getName(), answer("s").getJSONObject("result").getString("token"));
        send(String.format(request, "0"));
        assertEquals("Reselect this video from your files to edit it.", answer("s").getString("error"));
    }

    @Test public void exportsOneVideoAtATime() throws Exception {
        String token = video();
        send("{'id':'q','action':'export','token':'" + token + "','quality':500,'edits':" + EDITS + "}");
        assertEquals("Invalid video quality.", answer("q").getString("error"));
        // The crop reaches past the frame, since x 0.5 plus w 0.6 is 1.1.
        send("{'id':'c','action':'export','token':'" + token + "','quality':720,'edits':{'crop':{'x':0.5,'y':0,'w':0.6,'h':1},'rotation':0}}");
        assertEquals("Invalid crop.", answer("c").getString("error"));

        int folders = shared.list().length;
        export("e1", token);
        // Sent while e1 still runs, so it is refused at once; its answer arrives before e1's
        // failure.
        export("e2", token);
        assertEquals("Another video is being prepared.", answer("e2").getString("error"));
        // Robolectric has no codecs, so Transformer's work ends in the bridge's error reply.
        assertTrue(answer("e1").getString("error").startsWith("This video could not be edited on your device."));
        // The failed export leaves no working folder behind.
        assertEquals(folders, shared.list().length);
    }

    @Test public void cancelsTheRunningExport() throws Exception {
        String token = video();
        int folders = shared.list().length;
        export("e1", token);
        // Checked right after sending, with no await, so the export's folder exists as soon as the
        // message is handled.
        assertEquals(folders + 1, shared.list().length);
        send("{'id':'x','action':'cancel','exportId':'e1'}");
        // Cancel answers with an empty result object, and the cancelled export then answers with
        // its own error.
        assertEquals(0, answer("x").getJSONObject("result").length());
        assertEquals("Media preparation cancelled.", answer("e1").getString("error"));
        // The folder goes on the background thread, hence the wait.
        await(() -> shared.list().length == folders);
    }

    @Test public void releasesAFile() throws Exception {
        File copy = copy(choose(picked("clip.mp4", 3000))[0]);
        String token = copy.getParentFile().getName();
        assertEquals(200, request("GET", MainActivity.ORIGIN + BetaMediaBridge.PREFIX + token).getStatusCode());
        send("{'id':'r','action':'release','token':'" + token + "'}");
        // Once released, the same URL is refused while the copy's folder is deleted in the
        // background.
        assertEquals(403, request("GET", MainActivity.ORIGIN + BetaMediaBridge.PREFIX + token).getStatusCode());
        await(() -> !copy.getParentFile().exists());
    }

    @Test public void streamsMediaToTheChatOriginOnly() throws Exception {
        File copy = copy(choose(picked("clip.mp4", 3000))[0]);
        String path = BetaMediaBridge.PREFIX + copy.getParentFile().getName();
        // An explicit port 443 is still accepted as the chat origin.
        WebResourceResponse served = request("GET", MainActivity.ORIGIN + ":443" + path);
        assertEquals(200, served.getStatusCode());
        assertEquals("video/mp4", served.getMimeType());
        assertEquals(3000, served.getData().readAllBytes().length);
        // Another host, plain http, a POST and an unknown token are each refused with 403.
        assertEquals(403, request("GET", "https://other.example" + path).getStatusCode());
        assertEquals(403, request("GET", "http://chat.dorrenia.org" + path).getStatusCode());
        assertEquals(403, request("POST", MainActivity.ORIGIN + path).getStatusCode());
        assertEquals(403, request("GET", MainActivity.ORIGIN + BetaMediaBridge.PREFIX + "unknown").getStatusCode());
        // A path outside PREFIX is not intercepted, so the WebView would load it itself.
        assertNull(request("GET", MainActivity.ORIGIN + "/index.html"));
    }

    @Test public void pageLoadsAndDestroyCancelAndOldCopiesGo() throws Exception {
        File old = new File(shared, "old"), fresh = new File(shared, "fresh");
        assertTrue(old.mkdirs() && fresh.mkdirs());
        // Aged two days, so the second launch below removes it while the fresh folder stays.
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        Robolectric.setupActivity(MainActivity.class);
        await(() -> !old.exists());
        assertTrue(fresh.exists());

        String token = video();
        export("e1", token);
        // Called directly, as a navigation would, to show that a page start cancels the running
        // export.
        activity.web.getWebViewClient().onPageStarted(activity.web, MainActivity.ORIGIN + "/", null);
        assertEquals("Media preparation cancelled.", answer("e1").getString("error"));
        export("e2", token);
        // onDestroy closes the bridge, which cancels e2.
        controller.destroy();
        assertEquals("Media preparation cancelled.", answer("e2").getString("error"));
    }

    /**
     * Writes size zero bytes under media-share/picked and returns its content Uri from the app's
     * FileProvider.
     */
    private Uri picked(String name, int size) throws Exception {
        File file = new File(shared, "picked/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[size]); }
        return FileProvider.getUriForFile(activity, "org.dorrenia.beta.media", file);
    }

    /** Opens the page's file input, picks the files and waits for what the page is handed. */
    private Uri[] choose(Uri... files) throws Exception {
        AtomicReference<Uri[]> handed = new AtomicReference<>();
        boolean[] answered = {false};
        activity.web.getWebChromeClient().onShowFileChooser(activity.web, value -> { handed.set(value); answered[0] = true; }, new Params());
        // The chooser's intent is taken back from the shadow so the result can be matched to it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // All files go in one ClipData, the first via newRawUri, since onActivityResult reads
        // ClipData before getData.
        ClipData clip = ClipData.newRawUri(null, files[0]);
        for (int index = 1; index < files.length; index++) clip.addItem(new ClipData.Item(files[index]));
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the result to onActivityResult with the request code the activity used.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // The import ends off the main thread, so this waits for the callback, whose value may be
        // null.
        await(() -> answered[0]);
        return handed.get();
    }

    private File copy(Uri handed) {
        List<String> segments = handed.getPathSegments();
        // Maps a handed Uri to its copy: path segment 1 is the token folder and segment 2 the file
        // name, so /x/tok/clip.mp4 gives media-share/tok/clip.mp4.
        return new File(shared, segments.get(1) + "/" + segments.get(2));
    }

    /** Imports a video whose width and height the metadata retriever reports, and returns its token. */
    private String video() throws Exception {
        File copy = copy(choose(picked("clip.mp4", 3000))[0]);
        // The shadow retriever reports only metadata registered for a data source, so a 1920 by
        // 1080 size is added for the copy's path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(copy.getPath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(copy.getPath()), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        return copy.getParentFile().getName();
    }

    private void export(String id, String token) {
        send("{'id':'" + id + "','action':'export','token':'" + token + "','quality':720,'edits':" + EDITS + "}");
    }

    private void send(String message) {
        // Sent with ORIGIN as source and as the main frame, the same as a message from the chat
        // page.
        activity.media.onPostMessage(activity.web, new WebMessageCompat(message), Uri.parse(MainActivity.ORIGIN), true, page);
    }

    /** Waits for the answer to a message, and takes it out of the replies. */
    private JSONObject answer(String id) throws Exception {
        // Progress updates carry the export's id, so they are skipped to reach the final answer.
        Predicate<JSONObject> answers = reply -> id.equals(reply.optString("id")) && !reply.has("progress");
        await(() -> replies.stream().anyMatch(answers));
        JSONObject found = replies.stream().filter(answers).findFirst().get();
        replies.remove(found);
        return found;
    }

    private WebResourceResponse request(String method, String url) {
        // A minimal request: only the URL and method are read by MainActivity's client.
        return activity.web.getWebViewClient().shouldInterceptRequest(activity.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Runs the main looper, and Media3's with the clock, until done: the io thread is real. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            // Over 300 tries, each with 100 ms of looper time and 10 ms of real sleep, it gives up
            // after about 3 s real and 30 s of clock time.
            if (tries > 300) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Allows several files of any type; createIntent gives the GET_CONTENT intent that choose()
     * reads back.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
