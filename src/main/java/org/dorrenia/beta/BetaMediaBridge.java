/*
 * Copies files the user picks into a private cache folder, lets a web page in a WebView ask for
 * edits to a picked video, and serves picked and edited files back to that page under a fixed URL
 * prefix. importSelection registers each copy under a random token in a shared map. The page then
 * posts JSON messages to onPostMessage to look up a token, start or cancel an export, or release a
 * file. An export builds a Media3 effect chain from the requested edits, runs one Transformer at a
 * time, reports progress every 250 ms and registers the output under a fresh token that serve can
 * stream. Copying and deleting files run on a single background thread.
 */
package org.dorrenia.beta;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.CanvasOverlay;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.Crop;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbAdjustment;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every reply echoes the id of its request so the page can match answers to requests, and progress
 * messages for an export reuse that export's id.
 */
final class BetaMediaBridge implements WebViewCompat.WebMessageListener {
    /**
     * Shared by serve and by the url returned after an export; the rest of the path after it is a
     * key in files.
     */
    static final String PREFIX = "/__dorrenia_media/";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so copy, age cleanup and delete jobs run one after another in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds one folder per token with a single file inside, so releasing a token deletes that
     * file's parent folder.
     */
    private final File directory;
    /**
     * Concurrent because the io thread adds imports while message handling and serve read entries
     * and remove them.
     */
    private final Map<String, Entry> files = new ConcurrentHashMap<>();
    /**
     * Non-null only while an export runs, so the export action uses it as the one-export-at-a-time
     * check.
     */
    private Transformer transformer;
    /**
     * The id, reply proxy and output of the running export, kept so that cancelling and the size
     * check can answer and clean up.
     */
    private String exportId;
    private JavaScriptReplyProxy exportReply;
    private File exportFile;
    /**
     * Once close sets this, pending import results deliver null and show no toast.
     */
    private boolean closed;

    /**
     * Only imported files get a fingerprint; export results keep it null, so the source lookup can
     * never match them.
     */
    private static final class Entry {
        final File file;
        final String name;
        final String mime;
        String fingerprint;
        Entry(File file, String name, String mime) { this.file = file; this.name = name; this.mime = mime; }
    }

    BetaMediaBridge(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(context.getCacheDir(), "media-share");
        directory.mkdirs();
        // Drop leftovers older than one day
        io.execute(() -> {
            // Each top-level item is a token folder judged by its own modification time; if
            // listFiles returns null, nothing is removed.
            File[] old = directory.listFiles();
            if (old != null) for (File item : old) if (System.currentTimeMillis() - item.lastModified() > 86_400_000L) delete(item);
        });
    }

    /**
     * Runs on the io thread and answers through callback on the main thread, with either the
     * content URIs of all copies in pick order or null after the first failure, which is also
     * shown as a toast.
     */
    void importSelection(Uri[] sources, ValueCallback<Uri[]> callback) {
        io.execute(() -> {
            List<Uri> result = new ArrayList<>();
            try {
                // A null array or more than 20 picks fails the whole batch, while an empty array
                // passes and yields an empty result.
                if (sources == null || sources.length > 20) throw new IOException("Choose up to 20 files.");
                for (Uri source : sources) {
                    // Only content URIs, as the document picker returns, are accepted; any other
                    // scheme ends the batch.
                    if (!"content".equals(source.getScheme())) throw new IOException("Choose a file from the document picker.");
                    String displayName = "attachment";
                    // The name stays "attachment" when the provider returns no row, and it goes
                    // through MediaEditPlan.safeName before it is used as a file name.
                    try (Cursor cursor = context.getContentResolver().query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
                    }
                    String safeName = MediaEditPlan.safeName(displayName);
                    String mime = context.getContentResolver().getType(source);
                    // A missing or generic type is guessed from the extension of the sanitized
                    // name, e.g. clip.MP4 gives mp4 and then video/mp4; with no dot or an unknown
                    // extension, the type stays application/octet-stream.
                    if (mime == null || "application/octet-stream".equals(mime)) {
                        int dot = safeName.lastIndexOf('.');
                        mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(safeName.substring(dot + 1).toLowerCase(Locale.ROOT));
                        if (mime == null) mime = "application/octet-stream";
                    }
                    // The random token names both the folder and the map key, so two picks with
                    // the same name never collide.
                    String token = UUID.randomUUID().toString();
                    File owner = new File(directory, token);
                    if (!owner.mkdirs()) throw new IOException("Unable to prepare file.");
                    File target = new File(owner, safeName);
                    long copied = 0;
                    try (InputStream input = context.getContentResolver().openInputStream(source);
                         FileOutputStream output = new FileOutputStream(target)) {
                        if (input == null) throw new IOException("Selected file is unavailable.");
                        byte[] buffer = new byte[65_536]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            copied += read;
                            // The check runs before each write, so no more than MAX_BYTES bytes
                            // ever reach disk.
                            if (copied > MediaEditPlan.MAX_BYTES) throw new IOException("Files must be 200 MB or smaller.");
                            output.write(buffer, 0, read);
                        }
                        if (copied == 0) throw new IOException("The selected file is empty.");
                    } catch (Exception error) { delete(owner); throw error; }
                    Entry entry = new Entry(target, safeName, mime);
                    // The page later sends this back together with the name and size to find the
                    // token again.
                    entry.fingerprint = fingerprint(target);
                    files.put(token, entry);
                    // The FileProvider authority is the package name plus ".media", and safeName
                    // is passed as the URI's display name.
                    result.add(FileProvider.getUriForFile(context, context.getPackageName() + ".media", target, safeName));
                }
                // Posted to the main thread, where the callback runs and closed is read; after
                // close the picker receives null.
                main.post(() -> callback.onReceiveValue(closed ? null : result.toArray(new Uri[0])));
            } catch (Exception error) {
                main.post(() -> { callback.onReceiveValue(null); if (!closed) Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show(); });
            }
        });
    }
    /**
     * Messages from subframes, or from any origin other than one fixed HTTPS host on the default
     * port (-1 or 443), get no reply. Any other failure, including bad JSON or an unknown action,
     * is answered with an error, and the id stays empty if it could not be read.
     */
    @Override public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy reply) {
        if (!isMainFrame || !"https".equals(sourceOrigin.getScheme()) || !"chat.dorrenia.org".equals(sourceOrigin.getHost())
                || (sourceOrigin.getPort() != -1 && sourceOrigin.getPort() != 443)) return;
        String id = "";
        try {
            String data = message.getData();
            // Messages longer than 150,000 characters are refused before parsing.
            if (data == null || data.length() > 150_000) throw new IllegalArgumentException();
            JSONObject request = new JSONObject(data); id = request.getString("id");
            switch (request.getString("action")) {
                case "source": {
                    // Compares every entry's name, on-disk size and fingerprint with the request;
                    // if several match, the last one iterated wins.
                    Entry match = null; String selectedToken = null;
                    for (Map.Entry<String, Entry> item : files.entrySet()) {
                        if (item.getValue().name.equals(request.getString("name")) && item.getValue().file.length() == request.getLong("size")
                                && request.getString("fingerprint").equals(item.getValue().fingerprint)) {
                            match = item.getValue(); selectedToken = item.getKey();
                        }
                    }
                    if (match == null) throw new IOException("Reselect this video from your files to edit it.");
                    respond(reply, id, new JSONObject().put("token", selectedToken), null); break;
                }
                case "export":
                    // transformer stays set until completion, error or cancel clears it.
                    if (transformer != null) throw new IOException("Another video is being prepared.");
                    startExport(id, reply, request); break;
                case "cancel":
                    // Only the export with a matching id is stopped, and the cancel request itself
                    // always gets an empty result; the stopped export gets its own error reply
                    // from cancelExport.
                    if (request.optString("exportId").equals(exportId)) cancelExport();
                    respond(reply, id, new JSONObject(), null); break;
                case "release":
                    // Removing the entry first makes serve answer 403 at once, and the folder is
                    // deleted later on the io thread; an unknown token still gets an empty result.
                    Entry released = files.remove(request.getString("token"));
                    if (released != null) io.execute(() -> delete(released.file.getParentFile()));
                    respond(reply, id, new JSONObject(), null); break;
                default: throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            respond(reply, id, null, error.getMessage() == null ? "Unable to prepare media." : error.getMessage());
        }
    }

    /**
     * Checks every edit value and builds the effect list before creating any folder or
     * Transformer, so a bad value throws with no side effects and the caller turns it into an
     * error reply. Once start succeeds, the final reply comes from the listener.
     */
    private void startExport(String id, JavaScriptReplyProxy reply, JSONObject request) throws Exception {
        Entry source = files.get(request.getString("token"));
        if (source == null || !source.mime.startsWith("video/")) throw new IOException("Selected video is unavailable.");
        JSONObject edits = request.getJSONObject("edits");
        int targetHeight = request.getInt("quality");
        if (targetHeight != 0 && targetHeight != 360 && targetHeight != 480 && targetHeight != 720 && targetHeight != 1080)
            throw new IllegalArgumentException("Invalid video quality.");
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        int sourceWidth, sourceHeight;
        try {
            metadata.setDataSource(source.file.getPath());
            // A file with no video track has no width value, and parseInt then throws, which fails
            // the request.
            sourceWidth = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            sourceHeight = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A 90 or 270 degree rotation tag means the stored frame is sideways, so the sizes are
            // swapped to the displayed orientation, e.g. 1920x1080 tagged 90 becomes 1080x1920.
            if ("90".equals(rotation) || "270".equals(rotation)) { int value = sourceWidth; sourceWidth = sourceHeight; sourceHeight = value; }
        } finally { metadata.release(); }
        JSONObject crop = edits.getJSONObject("crop");
        float cropX = (float) crop.getDouble("x"), cropY = (float) crop.getDouble("y");
        float cropWidth = (float) crop.getDouble("w"), cropHeight = (float) crop.getDouble("h");
        // The crop is given in fractions of the frame; each side must be at least 0.05, and the
        // box may run past 1 by no more than 0.0001.
        if (cropX < 0 || cropY < 0 || cropWidth < .05 || cropHeight < .05 || cropX + cropWidth > 1.0001 || cropY + cropHeight > 1.0001)
            throw new IllegalArgumentException("Invalid crop.");
        int rotation = edits.getInt("rotation");
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) throw new IllegalArgumentException("Invalid rotation.");
        // size[0] and size[1] are the output width and height, used by Presentation, the bitrate
        // and the reply.
        int[] size = MediaEditPlan.dimensions(sourceWidth, sourceHeight, cropWidth, cropHeight, rotation, targetHeight);
        // Effects apply in list order. For a crop with x 0.25, w 0.5, y 0 and h 0.5, Crop gets
        // left -0.5, right 0.5, bottom 0 and top 1.
        List<Effect> effects = new ArrayList<>();
        // Crop takes normalized device coordinates (-1..1, y pointing up)
        effects.add(new Crop(cropX * 2 - 1, (cropX + cropWidth) * 2 - 1, 1 - (cropY + cropHeight) * 2, 1 - cropY * 2));
        // setRotationDegrees turns counter-clockwise, so the negated value turns the frame
        // clockwise by the page's degrees.
        effects.add(new ScaleAndRotateTransformation.Builder().setRotationDegrees(-rotation).build());
        effects.add(new ScaleAndRotateTransformation.Builder().setScale(edits.optBoolean("flipX") ? -1 : 1, edits.optBoolean("flipY") ? -1 : 1).build());
        // A NaN, infinite or out-of-range slider value throws, so it fails the export rather than
        // being clamped.
        double brightness = bounded(edits.optDouble("brightness", 1), .5, 1.5), contrast = bounded(edits.optDouble("contrast", 1), .5, 1.5);
        double saturation = bounded(edits.optDouble("saturation", 1), 0, 2);
        String filter = edits.optString("filter", "none");
        // Brightness scales R, G and B by the same factor, e.g. 1.2 multiplies each channel by
        // 1.2.
        effects.add(new RgbAdjustment.Builder().setRedScale((float) brightness).setGreenScale((float) brightness).setBlueScale((float) brightness).build());
        // Maps the contrast factor into Contrast's -1 to 1 range: 1 gives 0 (unchanged), 1.5 gives
        // 0.2 and 0.5 gives about -0.33.
        effects.add(new Contrast((float) ((contrast - 1) / (contrast + 1))));
        effects.add(colorMatrix(MediaEditPlan.saturation(saturation)));
        // Filter matrices come after the slider adjustments, so they act on the already adjusted
        // colours; an unknown name fails the export.
        switch (filter) {
            case "none": break;
            case "warm": effects.add(colorMatrix(MediaEditPlan.sepia(.2))); effects.add(colorMatrix(MediaEditPlan.saturation(1.08))); break;
            case "cool": effects.add(colorMatrix(MediaEditPlan.cool())); break;
            case "mono": effects.add(colorMatrix(MediaEditPlan.saturation(0))); break;
            case "vintage": effects.add(colorMatrix(MediaEditPlan.sepia(.35))); effects.add(new Contrast(-1F / 24)); break;
            case "vivid": effects.add(colorMatrix(MediaEditPlan.saturation(1.15))); effects.add(new Contrast(1F / 26)); break;
            default: throw new IllegalArgumentException("Invalid filter.");
        }
        // Scale to fit keeps every input pixel inside the computed size. The overlay that follows
        // is drawn onto the resized frame.
        effects.add(Presentation.createForWidthAndHeight(size[0], size[1], Presentation.LAYOUT_SCALE_TO_FIT));
        JSONArray strokes = edits.optJSONArray("strokes"), texts = edits.optJSONArray("texts");
        if ((strokes != null && strokes.length() > 0) || (texts != null && texts.length() > 0))
            effects.add(new OverlayEffect(Collections.singletonList(new AnnotationOverlay(strokes, texts))));
        double trimStart = bounded(edits.optDouble("trimStart", 0), 0, 7200);
        // A negative trimEnd means no end clip; otherwise it must come after trimStart and lie
        // within 7200 seconds.
        double trimEnd = edits.optDouble("trimEnd", -1);
        if (trimEnd >= 0 && (trimEnd <= trimStart || trimEnd > 7200)) throw new IllegalArgumentException("Invalid trim range.");
        MediaItem.ClippingConfiguration.Builder clipping = new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(Math.round(trimStart * 1000));
        if (trimEnd >= 0) clipping.setEndPositionMs(Math.round(trimEnd * 1000));
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.fromFile(source.file)).setClippingConfiguration(clipping.build()).build();
        // muted drops the audio track; the empty list means no audio effects are applied.
        EditedMediaItem item = new EditedMediaItem.Builder(mediaItem).setRemoveAudio(edits.optBoolean("muted")).setEffects(new Effects(Collections.emptyList(), effects)).build();
        String token = UUID.randomUUID().toString();
        File owner = new File(directory, token);
        if (!owner.mkdirs()) throw new IOException("Unable to create export.");
        File output = new File(owner, "edited.mp4");
        // The state is stored before start so that pollProgress and cancelExport can find this
        // export.
        exportId = id; exportReply = reply; exportFile = output;
        transformer = new Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                        .setBitrate(MediaEditPlan.bitrate(Math.min(size[0], size[1]))).build()).build())
                .addListener(new Transformer.Listener() {
                    // Registers the output with the source name's last extension replaced
                    // (trip.mov becomes trip-edited.mp4), then replies with a url under PREFIX
                    // that serve answers.
                    @Override public void onCompleted(Composition composition, ExportResult exportResult) {
                        String name = source.name.replaceFirst("\\.[^.]+$", "") + "-edited.mp4";
                        files.put(token, new Entry(output, name, "video/mp4")); clearExport();
                        try { respond(reply, id, new JSONObject().put("token", token).put("name", name).put("size", output.length())
                                .put("mimeType", "video/mp4").put("url", PREFIX + token).put("width", size[0]).put("height", size[1]), null); }
                        catch (Exception readError) { respond(reply, id, null, "Unable to read edited video."); }
                    }
                    // Frees the export slot and deletes the token folder before sending a fixed
                    // error text.
                    @Override public void onError(Composition composition, ExportResult exportResult, ExportException error) {
                        clearExport(); delete(owner);
                        respond(reply, id, null, "This video could not be edited on your device. Try another quality or send the original.");
                    }
                }).build();
        // If start throws, the state is cleared and the folder removed before the error reaches
        // onPostMessage.
        try { transformer.start(item, output.getAbsolutePath()); pollProgress(id, reply); }
        catch (Exception error) { clearExport(); delete(owner); throw error; }
    }

    /**
     * Returns the same fixed matrix for every frame, whatever its time or HDR flag.
     */
    private static RgbMatrix colorMatrix(float[] matrix) {
        return (presentationTimeUs, useHdr) -> matrix;
    }

    /**
     * Re-posts itself on the main thread every 250 ms while this id is the active export, and
     * stops once clearExport has run or a different export is active. It also aborts an export
     * whose output has grown past MAX_BYTES.
     */
    private void pollProgress(String id, JavaScriptReplyProxy reply) {
        if (transformer == null || !id.equals(exportId)) return;
        if (exportFile != null && exportFile.length() > MediaEditPlan.MAX_BYTES) {
            // State is cleared before cancel so that later polls stop; the partial folder is
            // deleted on the io thread.
            Transformer active = transformer; File partial = exportFile; clearExport(); active.cancel();
            io.execute(() -> delete(partial.getParentFile()));
            respond(reply, id, null, "The prepared video is too large. Choose a lower quality."); return;
        }
        ProgressHolder holder = new ProgressHolder();
        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            // ProgressHolder.progress is a percentage; if posting it fails, the error is ignored.
            try { reply.postMessage(new JSONObject().put("id", id).put("progress", holder.progress).toString()); } catch (Exception ignored) {}
        }
        main.postDelayed(() -> pollProgress(id, reply), 250);
    }

    /**
     * A null transformer is what frees the slot for the next export.
     */
    private void clearExport() { transformer = null; exportId = null; exportReply = null; exportFile = null; }

    /**
     * Copies the state into locals and clears it before cancelling, so the error still reaches the
     * cancelled export's reply proxy. Does nothing when no export is running.
     */
    private void cancelExport() {
        Transformer active = transformer;
        if (active == null) return;
        String id = exportId; JavaScriptReplyProxy reply = exportReply; File partial = exportFile; clearExport();
        active.cancel();
        if (partial != null) io.execute(() -> delete(partial.getParentFile()));
        respond(reply, id, null, "Media preparation cancelled.");
    }

    /**
     * Returns null for paths outside PREFIX or when the file cannot be opened. A known entry is
     * streamed with its recorded MIME type, its current length, and headers that forbid caching
     * and content sniffing.
     */
    WebResourceResponse serve(Uri uri, boolean trusted, String method) {
        if (!uri.getPath().startsWith(PREFIX)) return null;
        String token = uri.getPath().substring(PREFIX.length()); Entry entry = files.get(token);
        // Untrusted requests, any non-GET method, and unknown tokens all get an empty 403.
        // Only an unrelated path returns null.
        if (!trusted || !"GET".equals(method) || entry == null) return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        try {
            Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Length", String.valueOf(entry.file.length()));
            return new WebResourceResponse(entry.mime, null, 200, "OK", headers, new FileInputStream(entry.file));
        } catch (IOException error) { return null; }
    }

    /**
     * reset stops a running export but keeps stored files; close also marks the bridge closed and
     * shuts down the io executor, which then takes no new jobs.
     */
    void reset() { cancelExport(); }
    void close() { closed = true; cancelExport(); io.shutdown(); }
    /**
     * Each reply carries the id and exactly one of error or result; a failure to post is ignored.
     */
    private static void respond(JavaScriptReplyProxy reply, String id, JSONObject result, String error) {
        try { JSONObject response = new JSONObject().put("id", id); if (error != null) response.put("error", error); else response.put("result", result); reply.postMessage(response.toString()); }
        catch (Exception ignored) {}
    }
    // Hashes only the first 64 KiB of the file
    static String fingerprint(File file) throws Exception {
        // Reads until the buffer is full or the stream ends, because one read may return fewer
        // bytes, so a smaller file is hashed whole; the digest becomes 64 lowercase hex
        // characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536]; int total = 0, read;
            while (total < buffer.length && (read = input.read(buffer, total, buffer.length - total)) != -1) total += read;
            digest.update(buffer, 0, total);
        }
        StringBuilder output = new StringBuilder(); for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }
    /**
     * Returns the value unchanged or throws; it never clamps.
     */
    private static double bounded(double value, double minimum, double maximum) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) throw new IllegalArgumentException("Invalid edit value.");
        return value;
    }
    /**
     * Deletes depth first, because a folder must be empty before it can be deleted; for a plain
     * file listFiles returns null and only the file is removed.
     */
    private static void delete(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) delete(child); file.delete(); }

    /**
     * Draws the page's strokes and texts, whose positions and sizes are fractions of the frame,
     * onto each video frame.
     */
    private static final class AnnotationOverlay extends CanvasOverlay {
        private final JSONArray strokes;
        private final JSONArray texts;

        AnnotationOverlay(JSONArray strokes, JSONArray texts) {
            // true sizes the canvas to the incoming frame, so the fractions map onto the size set
            // by Presentation.
            super(true);
            this.strokes = strokes;
            this.texts = texts;
        }

        @Override
        public void onDraw(Canvas canvas, long presentationTimeUs) {
            // Clears the canvas so nothing drawn for the previous frame remains.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A malformed or out-of-range item throws, and the final catch skips everything after
            // it in that frame; items already drawn stay.
            try {
                if (strokes != null) {
                    // At most 80 strokes are drawn, and a stroke with no points or more than 2000
                    // is skipped.
                    for (int index = 0; index < Math.min(80, strokes.length()); index++) {
                        JSONObject stroke = strokes.getJSONObject(index);
                        JSONArray points = stroke.getJSONArray("points");
                        if (points.length() == 0 || points.length() > 2_000) continue;
                        Path path = new Path();
                        for (int point = 0; point < points.length(); point++) {
                            JSONArray value = points.getJSONArray(point);
                            // For example, point (0.5, 0.25) on a 1280x720 canvas lands at 640,
                            // 180.
                            float x = (float) bounded(value.getDouble(0), 0, 1) * canvas.getWidth();
                            float y = (float) bounded(value.getDouble(1), 0, 1) * canvas.getHeight();
                            if (point == 0) path.moveTo(x, y); else path.lineTo(x, y);
                        }
                        paint.setColor(Color.parseColor(stroke.getString("color"))); paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                        // Width is a fraction of the shorter side, e.g. 0.01 on 1280x720 gives 7.2
                        // px.
                        paint.setStrokeWidth((float) bounded(stroke.getDouble("width"), .002, .06) * Math.min(canvas.getWidth(), canvas.getHeight()));
                        canvas.drawPath(path, paint);
                    }
                }
                // At most 12 texts are drawn, and a text longer than 160 characters is skipped.
                if (texts != null) for (int index = 0; index < Math.min(12, texts.length()); index++) {
                    JSONObject item = texts.getJSONObject(index);
                    String value = item.getString("value");
                    if (value.length() > 160) continue;
                    paint.setStyle(Paint.Style.FILL); paint.setColor(Color.parseColor(item.getString("color")));
                    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize((float) bounded(item.getDouble("size"), .02, .18) * Math.min(canvas.getWidth(), canvas.getHeight()));
                    paint.setShadowLayer(3, 0, 1, Color.BLACK);
                    // x is the horizontal centre because of CENTER alignment, and y places the
                    // text baseline.
                    canvas.drawText(value, (float) bounded(item.getDouble("x"), 0, 1) * canvas.getWidth(),
                            (float) bounded(item.getDouble("y"), 0, 1) * canvas.getHeight(), paint);
                    paint.clearShadowLayer();
                }
            } catch (Exception ignored) {}
        }
    }
}
