/*
 * Exposes the Android clipboard to Flutter over the "amazing/clipboard" method channel. Text is
 * read and written on the calling thread. Image reads and writes run on one I/O thread, which
 * posts the answer back through mainHandler. imageSlot remembers the URI, clip timestamp and PNG
 * of the last image answered, so a repeated read can reply "unchanged" without decoding again.
 * Images written to the clipboard are stored as PNG files under the cache directory, exposed
 * through this app's ".clipboard" FileProvider authority and pruned as newer ones replace them;
 * close() stops the channel and the worker.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ClipboardBridge implements AutoCloseable {
    /**
     * Cache files are named "clip-<nanoTime>.png"; pruneCache deletes only names of this shape.
     */
    private static final String CACHE_DIRECTORY = "clipboard_images";
    private static final String CACHE_FILE_PREFIX = "clip-";
    private static final String CACHE_FILE_SUFFIX = ".png";

    /** Largest PNG accepted or sent, in bytes. */
    private static final int MAX_IMAGE_BYTES = 6290688;

    /** Images with more pixels than this are rejected. */
    private static final long MAX_IMAGE_PIXELS = 8294400L;

    /** Clipboard text must encode to fewer UTF-8 bytes than this. */
    private static final int MAX_TEXT_MESSAGE_BYTES = 8387585;

    /** Set once by {@link #close()}. */
    public volatile boolean closed;
    public final Context context;
    public final Handler mainHandler;

    /** Single worker for decoding and cache file I/O. */
    public final ExecutorService ioExecutor;
    public final ClipboardImageSlot imageSlot;
    public final MethodChannel channel;

    public ClipboardBridge(FlutterEngine flutterEngine, Context context) {
        // Clipboard service, content resolver and cache directory are all taken from the
        // application context, not from the context passed in.
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread runs decode and file work in submission order, so the startup prune
        // finishes before any later image task starts.
        ioExecutor = Executors.newSingleThreadExecutor(new ClipboardThreadFactory());
        imageSlot = new ClipboardImageSlot();
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "amazing/clipboard");
        // Unknown method names get notImplemented rather than an error.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getClipboard":
                    getClipboard(call, result);
                    break;
                case "setClipboardText":
                    setClipboardText(call, result);
                    break;
                case "setClipboardImage":
                    setClipboardImage(call, result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        // Remove images cached by earlier runs.
        ioExecutor.execute(() -> pruneCache(null));
    }

    // region GET CLIPBOARD

    public void getClipboard(MethodCall call, MethodChannel.Result result) {
        // A missing "force" argument counts as false.
        Boolean forceArgument = call.argument("force");
        boolean force = forceArgument != null ? forceArgument : false;
        Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardManager clipboardManager = service instanceof ClipboardManager ? (ClipboardManager) service : null;
        if (clipboardManager == null) {
            result.success(null);
            return;
        }
        ClipData clip;
        try {
            clip = clipboardManager.getPrimaryClip();
        } catch (Throwable t) {
            Log.w("AmazingClipboard", "Reading primary clip failed", t);
            clip = null;
        }
        if (clip == null || clip.getItemCount() == 0) {
            result.success(null);
            return;
        }
        ClipDescription description = clip.getDescription();
        long stamp;
        // ClipDescription.getTimestamp needs API 26; older devices use 0, so their unchanged check
        // rests on the URI alone.
        if (description == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stamp = 0L;
        } else {
            stamp = description.getTimestamp();
        }
        ClipData.Item item = clip.getItemAt(0);
        CharSequence itemText = item.getText();
        String text = itemText != null ? itemText.toString() : null;
        Uri uri = item.getUri();
        String uriString = uri != null ? uri.toString() : null;

        // The same image clip as last time: answer from the held PNG or report it unchanged.
        if (uriString != null) {
            byte[] cached = null;
            synchronized (imageSlot) {
                // A hit needs held bytes, the same URI string and the same timestamp; the slot is
                // read under its own lock because the I/O thread also clears it.
                if (imageSlot.value != null && uriString.equals(imageSlot.key) && stamp == imageSlot.generation) {
                    cached = (byte[]) imageSlot.value;
                }
            }
            if (cached != null) {
                Map<String, Object> map;
                // With force the held PNG is sent again; otherwise "unchanged" tells the caller to
                // keep its previous copy.
                if (force) {
                    map = MapsKt.mapOf(
                            new Pair<String, Object>("format", "image"),
                            new Pair<String, Object>("png", cached));
                } else {
                    map = Collections.singletonMap("format", "unchanged");
                }
                result.success(map);
                return;
            }
        }
        String mime;
        if (uri != null) {
            try {
                // The MIME type is only needed to classify a URI clip; a lookup failure leaves it
                // null.
                mime = context.getContentResolver().getType(uri);
            } catch (Throwable t) {
                Log.w("AmazingClipboard", "Resolving the clipboard URI type failed", t);
                mime = null;
            }
        } else {
            mime = null;
        }
        String textOrEmpty = text == null ? "" : text;
        String uriOrEmpty = uriString == null ? "" : uriString;
        ClipboardContentKind kind;
        if (uriOrEmpty.length() > 0 && (textOrEmpty.length() == 0 || textOrEmpty.equals(uriOrEmpty))) {
            String lowerMime = mime != null ? mime.toLowerCase(Locale.ROOT) : null;
            kind = lowerMime != null && !lowerMime.startsWith("image/")
                    ? ClipboardContentKind.UNSUPPORTED
                    : ClipboardContentKind.IMAGE;
        } else {
            kind = textOrEmpty.length() > 0 ? ClipboardContentKind.TEXT : ClipboardContentKind.EMPTY;
        }
        switch (kind) {
            case TEXT: {
                // Clearing the slot means a later copy of an earlier image URI is decoded again
                // rather than reported unchanged.
                imageSlot.clear();
                // The limit counts UTF-8 bytes, not characters: "é" counts 2. Text at or above
                // MAX_TEXT_MESSAGE_BYTES is skipped with a null answer.
                int sizeBytes = textOrEmpty.getBytes(StandardCharsets.UTF_8).length;
                if (sizeBytes < 1 || sizeBytes >= MAX_TEXT_MESSAGE_BYTES) {
                    Log.w("AmazingClipboard", "Clipboard text exceeds the transport limit; skipping");
                    result.success(null);
                    return;
                }
                result.success(
                        MapsKt.mapOf(
                                new Pair<String, Object>("format", "text"),
                                new Pair<String, Object>("text", textOrEmpty)));
                break;
            }

            case IMAGE: {
                if (uri == null) {
                    result.success(null);
                    return;
                }
                // The image is read and encoded on the I/O thread.
                ioExecutor.execute(new ClipboardTask(this, uri, result, uriString, stamp, 0));
                break;
            }

            case UNSUPPORTED:
            case EMPTY:
                // A clip that cannot be sent also forgets the held image.
                imageSlot.clear();
                result.success(null);
                break;
        }
    }

    // endregion GET CLIPBOARD

    // region SET CLIPBOARD

    public void setClipboardText(MethodCall call, MethodChannel.Result result) {
        String text = call.argument("text");
        // A missing argument, empty text or text past the byte limit answers false, and the
        // clipboard is left untouched.
        if (text == null) {
            result.success(Boolean.FALSE);
            return;
        }
        int size = text.getBytes(StandardCharsets.UTF_8).length;
        if (size < 1 || size >= MAX_TEXT_MESSAGE_BYTES) {
            Log.w("AmazingClipboard", "Refusing to write oversized clipboard text");
            result.success(Boolean.FALSE);
            return;
        }
        ClipData clip = ClipData.newPlainText("Amazing Remote", text);
        Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean ok;
        if (service instanceof ClipboardManager) {
            try {
                ((ClipboardManager) service).setPrimaryClip(clip);
                ok = true;
            } catch (Throwable t) {
                Log.w("AmazingClipboard", "Writing the clipboard failed", t);
                ok = false;
            }
        } else {
            ok = false;
        }
        // The slot is cleared only after a successful write, so a failed write keeps the previous
        // image for later comparisons.
        if (ok) imageSlot.clear();
        result.success(ok);
    }

    public void setClipboardImage(MethodCall call, MethodChannel.Result result) {
        byte[] bytes = call.argument("png");
        // Images from 1 to MAX_IMAGE_BYTES bytes inclusive are accepted, while the text limit is
        // exclusive.
        if (bytes != null && bytes.length >= 1 && bytes.length <= MAX_IMAGE_BYTES) {
            // Decoding and the cache write run on the I/O thread.
            ioExecutor.execute(() -> {
                // The incoming bytes are decoded and re-encoded before caching. A null here
                // answers null, which differs from false, the answer when the clipboard write
                // itself fails.
                Pair<File, byte[]> cached = cacheImageBytes(bytes);
                if (cached == null) {
                    mainHandler.post(() -> {
                        if (!closed) result.success(null);
                    });
                    return;
                }
                boolean ok;
                try {
                    // This authority must match the one readImageFromUri checks, so reading this
                    // clip back returns the stored PNG without decoding it again.
                    Uri uri = FileProvider.getUriForFile(
                            context, context.getPackageName() + ".clipboard", cached.getFirst());
                    // The clip carries only the file URI, described as a URI list.
                    ClipData clip = new ClipData(
                            new ClipDescription("Amazing Remote", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}),
                            new ClipData.Item(uri));
                    Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (service instanceof ClipboardManager) {
                        ((ClipboardManager) service).setPrimaryClip(clip);
                        ok = true;
                    } else {
                        ok = false;
                    }
                } catch (Throwable t) {
                    Log.w("AmazingClipboard", "Writing the clipboard failed", t);
                    ok = false;
                }
                // Runs on the I/O thread. clear() is synchronized, so this is ordered with
                // main-thread reads of the slot. Earlier cache files are no longer on the clipboard.
                if (ok) {
                    imageSlot.clear();
                    // Every cache file except the new one is deleted, since the new file is what
                    // the clipboard now points at.
                    pruneCache(cached.getFirst().getName());
                }
                // An effectively final copy so the posted lambda can capture it.
                boolean written = ok;
                mainHandler.post(() -> {
                    // Skips answering if close() ran while the work was in flight.
                    if (!closed) result.success(written);
                });
            });
            return;
        }
        if (bytes != null) {
            Log.w("AmazingClipboard", "Refusing to write " + bytes.length + " byte clipboard image");
        }
        // A missing or out-of-range image answers null; only out-of-range sizes are logged.
        result.success(null);
    }

    // endregion SET CLIPBOARD

    // region LIFECYCLE

    /**
     * Deregisters the channel handler and releases the held image. The flag is checked again
     * when a worker posts its result, so a completion finishing during shutdown is dropped on
     * the main thread instead of touching Flutter state.
     */
    @Override
    public void close() {
        // Repeated calls return at once. The flag is set first, so completions posted afterwards
        // see it and drop their answers.
        if (closed) return;
        closed = true;
        channel.setMethodCallHandler(null);
        imageSlot.clear();
        // shutdown lets queued tasks finish, but their answers are dropped by the closed checks.
        ioExecutor.shutdown();
    }

    // endregion LIFECYCLE

    // region IMAGE

    /**
     * Reads the clipboard image at {@code uri} as PNG bytes. Files from this app's own provider are
     * passed through as they are; other images are decoded and re-encoded. Returns null when the
     * image is missing or exceeds the size or pixel caps.
     */
    public byte[] readImageFromUri(Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        // Files from this app's own clipboard authority were already encoded by cacheImageBytes,
        // so their bytes are returned as they are.
        if (Objects.equals(uri.getAuthority(), context.getPackageName() + ".clipboard")) {
            byte[] bytes = null;
            try (InputStream stream = contentResolver.openInputStream(uri)) {
                if (stream != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Reads in 64 KiB chunks and stops before the buffer would pass the cap: with
                    // 6,290,000 bytes held, a full 65,536-byte chunk would give 6,355,536, so
                    // bytes becomes null.
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = stream.read(buffer);
                        if (read < 0) {
                            bytes = output.toByteArray();
                            break;
                        }
                        if (output.size() + read > MAX_IMAGE_BYTES) {
                            bytes = null;
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
            // An empty file logs and returns null. A stream that was missing or over the cap has
            // already left bytes null and reaches the final return null.
            if (bytes != null && bytes.length >= 1 && bytes.length <= MAX_IMAGE_BYTES) {
                return bytes;
            }
            if (bytes != null) {
                Log.w("AmazingClipboard", "Own clipboard file exceeds the size limit");
                return null;
            }
        } else {
            // A bounds-only pass rejects oversized images before any pixel memory is allocated;
            // the stream is then reopened because that pass consumed it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = contentResolver.openInputStream(uri)) {
                if (stream == null) return null;
                // Only fills in the bounds; no bitmap is returned in this mode.
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // The product is taken as a long so huge dimensions cannot overflow int: 50000 x 50000
            // is 2,500,000,000.
            if (width <= 0 || height <= 0 || (long) width * height > MAX_IMAGE_PIXELS) {
                Log.w("AmazingClipboard", "Clipboard image " + width + "x" + height + " exceeds the pixel cap");
                return null;
            }
            Bitmap bitmap;
            try (InputStream stream = contentResolver.openInputStream(uri)) {
                if (stream == null) return null;
                bitmap = BitmapFactory.decodeStream(stream);
            }
            // A null bitmap means the content could not be decoded, which ends in null; otherwise
            // the bitmap is recycled whether encoding succeeds or not.
            if (bitmap != null) {
                try {
                    return encodePng(bitmap);
                } finally {
                    bitmap.recycle();
                }
            }
        }
        return null;
    }

    /**
     * Encodes and caches incoming image bytes so they can be written to the system clipboard.
     *
     * Returns null when the bytes are not a decodable bitmap, exceed the pixel or size caps, or
     * the cache write fails.
     */
    public Pair<File, byte[]> cacheImageBytes(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The same bounds-first check as readImageFromUri, applied to the incoming byte array.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0 || (long) width * height > MAX_IMAGE_PIXELS) {
            Log.w("AmazingClipboard", "Incoming clipboard image " + width + "x" + height + " exceeds the pixel cap");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            Log.w("AmazingClipboard", "Incoming clipboard image is not a decodable bitmap");
            return null;
        }
        byte[] png;
        try {
            png = encodePng(bitmap);
        } finally {
            bitmap.recycle();
        }
        // encodePng returns null when compression fails or the PNG falls outside
        // 1..MAX_IMAGE_BYTES.
        if (png == null) return null;
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        // Creates the directory when it is missing; the write is abandoned only if it neither
        // exists nor can be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w("AmazingClipboard", "Could not create the clipboard cache directory");
            return null;
        }
        File file = new File(directory, CACHE_FILE_PREFIX + System.nanoTime() + CACHE_FILE_SUFFIX);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(png);
        } catch (Throwable t) {
            Log.w("AmazingClipboard", "Writing clipboard cache file failed", t);
            // A partly written file is removed so pruneCache never has to meet it.
            file.delete();
            return null;
        }
        // Returns the re-encoded PNG, not the bytes that came in.
        return new Pair<>(file, png);
    }

    // endregion IMAGE

    /** Deletes the cached clipboard images except the one named {@code keep}. */
    public void pruneCache(String keep) {
        File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
        // list() is null when the directory does not exist, and then there is nothing to prune.
        String[] files = directory.list();
        if (files == null) return;
        ArrayList<String> stale = new ArrayList<>();
        for (String name : files) {
            // Only names of the form "clip-<something>.png" other than keep qualify; a null keep
            // selects them all, and "clip-.png" itself is left alone.
            if (name.startsWith(CACHE_FILE_PREFIX)
                    && name.endsWith(CACHE_FILE_SUFFIX)
                    && name.length() > CACHE_FILE_PREFIX.length() + CACHE_FILE_SUFFIX.length()
                    && !name.equals(keep)) {
                stale.add(name);
            }
        }
        for (String name : stale) {
            try {
                // A failed delete leaves the file in place for a later prune.
                new File(directory, name).delete();
            } catch (Throwable ignored) {
                // Deleting is best effort.
            }
        }
    }

    /**
     * Encodes {@code bitmap} as PNG. Returns null when encoding fails or the result is outside
     * 1..MAX_IMAGE_BYTES.
     */
    public static byte[] encodePng(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
            Log.w("AmazingClipboard", "PNG encoding failed");
            return null;
        }
        byte[] png = output.toByteArray();
        // An empty result or one over MAX_IMAGE_BYTES is refused, so every caller gets either null
        // or bytes within 1..MAX_IMAGE_BYTES.
        if (png.length < 1 || png.length > MAX_IMAGE_BYTES) {
            Log.w("AmazingClipboard", "Clipboard PNG of " + png.length + " bytes exceeds the transport limit");
            return null;
        }
        return png;
    }
}
