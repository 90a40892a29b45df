/*
 * Drives the clipboard channel end to end under Robolectric. Each test builds MainActivity, which
 * creates the ClipboardBridge, and calls methods as Dart would through the stub messenger, then
 * checks the reply and the system clipboard. Text and early refusals are answered at once. Image
 * decoding runs on the bridge's ioExecutor and posts its reply to the main looper, so those tests
 * call drain before reading the reply. The setup seeds the image cache folder so that start-up
 * pruning can be checked.
 */
package app.clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.example.amazing_remote.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The clipboard channel, called as the Dart side calls it through MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardBridgeTest {
    private static final String CHANNEL = "amazing/clipboard";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;
    private ClipboardManager clipboard;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has a cache folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Images an earlier run left in the cache, and a file of another kind.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clipboard_images");
        cache.mkdirs();
        new File(cache, "clip-1.png").createNewFile();
        new File(cache, "notes.txt").createNewFile();
        // The activity is built only after the cache is seeded, because the prune test expects the
        // start-up work to have already seen these files.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        clipboard = activity.getSystemService(ClipboardManager.class);
        // Flushes the start-up work the bridge queued, so each test starts with an idle executor
        // and main looper.
        drain();
    }

    @Test
    public void getClipboardAnswersText() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "héllo"));
        // Text is answered synchronously, so the value is read with no drain, and the non-ASCII
        // character comes back as it was.
        assertEquals(Map.of("format", "text", "text", "héllo"), get(null).value);
    }

    @Test
    public void getClipboardAnswersNullForNoClipEmptyOrOversizedText() {
        BinaryMessenger.Reply reply = get(null);
        assertTrue(reply.answered);
        assertNull(reply.value);
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        assertNull(get(null).value);
        // Text this long must still get an answer, but the answer is null.
        char[] text = new char[8387585];
        Arrays.fill(text, 'a');
        clipboard.setPrimaryClip(ClipData.newPlainText("", new String(text)));
        // These are two separate calls: the first checks that an answer came, the second that it
        // is null.
        assertTrue(get(null).answered);
        assertNull(get(null).value);
    }

    @Test
    public void getClipboardReadsAnotherAppsImageAsPng() throws Exception {
        Uri uri = otherAppsImage(3, 2);
        BinaryMessenger.Reply reply = get(null);
        // An image clip is read on the I/O thread, so nothing is answered until drain runs that
        // work and its posted reply.
        assertFalse(reply.answered);
        drain();
        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals("image", answer.get("format"));
        byte[] png = (byte[]) answer.get("png");
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());

        // A second plain read of the same clip answers unchanged instead of resending the bytes.
        assertEquals(Map.of("format", "unchanged"), get(null).value);
        // assertEquals on arrays compares identity. This checks that the forced read hands back
        // the very array cached by the first read, and that it answers without a drain.
        assertEquals(png, ((Map<?, ?>) get(Map.of("force", true)).value).get("png"));

        // After a text write, the same image clip put back is read afresh.
        assertEquals(Boolean.TRUE, dart.callFromDart(CHANNEL, "setClipboardText", Map.of("text", "x")).value);
        clipboard.setPrimaryClip(ClipData.newRawUri("", uri));
        reply = get(null);
        // A drain is needed here because the clip counts as new, so the image is fetched again on
        // the I/O thread.
        drain();
        assertEquals("image", ((Map<?, ?>) reply.value).get("format"));
    }

    @Test
    public void getClipboardRefusesNonImagesAndImagesOverThePixelCap() throws Exception {
        // The app's own provider serves notes.txt as text/plain.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse(
                "content://com.example.amazing_remote.clipboard/clipboard_images/notes.txt")));
        BinaryMessenger.Reply reply = get(null);
        // A URI that is not an image is refused at once, before any I/O work is queued.
        assertTrue(reply.answered);
        assertNull(reply.value);

        otherAppsImage(3841, 2160);
        reply = get(null);
        // The size check comes after the image is read, so this refusal only arrives after drain.
        drain();
        assertTrue(reply.answered);
        assertNull(reply.value);
    }

    @Test
    public void setClipboardTextWritesTheClipboard() {
        assertEquals(Boolean.TRUE, dart.callFromDart(CHANNEL, "setClipboardText", Map.of("text", "copied")).value);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty text and a missing text argument are both answered false, not with an error.
        assertEquals(Boolean.FALSE, dart.callFromDart(CHANNEL, "setClipboardText", Map.of("text", "")).value);
        assertEquals(Boolean.FALSE, dart.callFromDart(CHANNEL, "setClipboardText", Map.of()).value);
    }

    @Test
    public void setClipboardImageCachesThePngAndServesItFromTheAppsProvider() throws Exception {
        byte[] png = png(4, 4);
        BinaryMessenger.Reply reply = dart.callFromDart(CHANNEL, "setClipboardImage", Map.of("png", png));
        drain();
        // Setting an image is answered only after its I/O work, hence the drain.
        assertEquals(Boolean.TRUE, reply.value);
        Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
        // The clip points at the app's own provider authority, with a clip-N.png name under
        // clipboard_images.
        assertEquals("com.example.amazing_remote.clipboard", uri.getAuthority());
        String name = uri.getLastPathSegment();
        assertTrue(name, name.matches("clip-\\d+\\.png"));
        // The cached file, not the input bytes, is what a later read must return, so the assertion
        // below compares against it.
        byte[] cached = Files.readAllBytes(new File(activity.getCacheDir(), "clipboard_images/" + name).toPath());

        reply = get(null);
        drain();
        assertEquals("image", ((Map<?, ?>) reply.value).get("format"));
        assertArrayEquals(cached, (byte[]) ((Map<?, ?>) reply.value).get("png"));
    }

    @Test
    public void setClipboardImageRefusesNonImagesAndOversizedBytes() throws Exception {
        BinaryMessenger.Reply reply = dart.callFromDart(CHANNEL, "setClipboardImage",
                Map.of("png", "no image".getBytes()));
        // Bytes that do not decode as an image are refused after the I/O step.
        drain();
        assertTrue(reply.answered);
        assertNull(reply.value);
        reply = dart.callFromDart(CHANNEL, "setClipboardImage", Map.of("png", new byte[6290689]));
        // An oversized array is refused at once, with no drain.
        assertTrue(reply.answered);
        assertNull(reply.value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method name the bridge does not handle is answered notImplemented.
        assertTrue(dart.callFromDart(CHANNEL, "clearClipboard", null).notImplemented);
    }

    @Test
    public void startPrunesCachedImagesAndCloseDropsLaterAnswers() throws Exception {
        File cache = new File(activity.getCacheDir(), "clipboard_images");
        // Start-up removed the stale clip-1.png but kept notes.txt.
        assertFalse(new File(cache, "clip-1.png").exists());
        assertTrue(new File(cache, "notes.txt").exists());

        otherAppsImage(2, 2);
        get(null);
        drain();
        // A completed image read leaves imageSlot holding a value, which the end of this test
        // expects close to clear.
        assertNotNull(activity.clipboardBridge.imageSlot.value);

        // The I/O thread is held, so the next read finishes only after close.
        CountDownLatch hold = new CountDownLatch(1);
        activity.clipboardBridge.ioExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
        otherAppsImage(2, 3);
        BinaryMessenger.Reply reply = get(null);
        // This read is queued behind the held task. Destroying the activity then closes the bridge
        // while the read is still pending.
        controller.pause().stop().destroy();
        hold.countDown();
        // awaitTermination returns true only after a shutdown, so this also shows that close shut
        // the executor down and that the held read then finished.
        assertTrue(activity.clipboardBridge.ioExecutor.awaitTermination(5, TimeUnit.SECONDS));
        // This runs anything the late read posted to the main looper. No answer may reach Dart,
        // and imageSlot must stay cleared.
        ShadowLooper.idleMainLooper();
        assertFalse(reply.answered);
        assertNull(activity.clipboardBridge.imageSlot.value);
    }

    private BinaryMessenger.Reply get(Map<String, Object> arguments) {
        // Null arguments make a plain, non-forced read.
        return dart.callFromDart(CHANNEL, "getClipboard", arguments);
    }

    /** Puts on the clipboard an image that another app serves under its own authority. */
    private Uri otherAppsImage(int width, int height) {
        byte[] png = png(width, height);
        // Each size gets its own URI, so a second call changes the clip and is not answered
        // unchanged.
        Uri uri = Uri.parse("content://com.other.app/image-" + width + "x" + height);
        // Robolectric's shadow resolver serves these bytes for the URI in place of another app's
        // provider. The supplier gives a fresh stream on each open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        clipboard.setPrimaryClip(ClipData.newRawUri("", uri));
        return uri;
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /** Waits for the I/O thread's queued work, then runs what it posted to the main thread. */
    private void drain() throws Exception {
        // Submitting a no-op and waiting on it flushes the tasks queued before it. The 10-second
        // limit makes a stuck task fail the test instead of hanging it.
        activity.clipboardBridge.ioExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // This delivers the replies that the flushed work posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
