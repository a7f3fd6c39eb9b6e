/*
 * Keeps the host's state in static fields shared through one run: an index of asset durations, one
 * record per hosted service keyed by class, the activity back stack, and the intents that left the
 * app. install() clears them and hooks Robolectric's media shadows, so file-descriptor sources get
 * a key tagged with their duration, and the media player reads that key back through durationOf.
 * ServiceHost and ManagedDialogs are shadows the test configuration has to register. The static
 * methods below drive activities and time; settle() turns queued starts, finishes and posted
 * service starts into lifecycle calls, so callers run it after each action.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part when the app runs under Robolectric, shared by AppRunner and the tests. It does
 * what the phone would do and no more:
 * - the media player learns the real duration of each file it is handed (WAV header, or OGG last
 *   granule and sample rate);
 * - the app's services (declared in the manifest) are created and get their start and bind intents;
 * - activities the app starts are created and stacked, finished ones are taken off;
 * - the main looper, background loopers and AsyncTask threads are run until nothing is left.
 * - managed dialogs behave as Activity's own code says (see ManagedDialogs).
 * Tests that start the app use
 * {@code @Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})} and
 * call {@link #install()} first.
 */
public final class HostSupport {

    /**
     * Asset durations keyed "AssetFileDescriptor" + start offset + length, filled on first lookup
     * by indexAssets and emptied by install.
     */
    private static final Map<String, Integer> durations = new HashMap<>();
    /**
     * One record per service class. Insertion order keeps the unbindService sweep in creation
     * order.
     */
    private static final Map<Class<?>, HostedService> services = new LinkedHashMap<>();
    /**
     * Back stack, bottom first; the last element is the top activity.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent that no activity of this app handles (share, chooser, settings). */
    public static final List<Intent> outsideIntents = new ArrayList<>();

    private HostSupport() {
    }

    /**
     * Drops only format calls whose pattern starts with Robolectric's broadcast report text and
     * writes everything else, with autoflush, straight to the process's stderr descriptor.
     */
    private static final class QuietErr extends PrintStream {
        QuietErr() {
            super(new FileOutputStream(FileDescriptor.err), true);
        }

        @Override
        public PrintStream format(String format, Object... args) {
            return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
        }
    }

    /**
     * Per-service bookkeeping. Binders are keyed by FilterComparison, so intents that compare
     * equal as filters share one onBind result. started and connections together decide when the
     * service is destroyed, and lastStartId counts starts from 1.
     */
    private static final class HostedService {
        ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final List<ServiceConnection> connections = new ArrayList<>();
        boolean started;
        int lastStartId;
    }

    /** Resets the host, mounts storage and gives the media player real durations. Call before each run. */
    public static void install() {
        // The maps are static and outlive a test, so without clearing them a new run would reuse
        // services and activities from the last one.
        durations.clear();
        services.clear();
        stack.clear();
        outsideIntents.clear();
        // A phone has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric reports every broadcast on stderr; that is neither the app's nor the host's.
        if (!(System.err instanceof QuietErr)) {
            System.setErr(new QuietErr());
        }
        // Robolectric turns a file descriptor data source into a string key. Here that key gets
        // "#duration=" plus the milliseconds when the bytes parse, so durationOf(DataSource) can
        // read the duration back from the key alone, and the same key is registered with the
        // metadata retriever shadow. Bytes that do not parse keep the plain descriptor-plus-offset
        // key.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String key = fd.toString() + offset;
                byte[] bytes = readFrom(fd, offset);
                Integer ms = durationOf(bytes);
                if (ms == null) {
                    return key;
                }
                key += "#duration=" + ms;
                // What the phone's MediaMetadataRetriever reads from the same file.
                Map<Integer, String> tags = tagsOf(bytes);
                // tagsOf never sets the duration, so this adds it next to the title, artist and
                // mime type tags.
                tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                for (Map.Entry<Integer, String> tag : tags.entrySet()) {
                    ShadowMediaMetadataRetriever.addMetadata(key, tag.getKey(), tag.getValue());
                }
                return key;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                Integer ms = durationOf(source);
                // Robolectric's MediaInfo takes the duration and a preparation delay; the delay
                // here is 0.
                return ms == null ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
            }
        });
    }

    // ---- media: real durations read from the files ----

    /** Duration in ms of the file behind a media player data source, or null when unknown. */
    public static Integer durationOf(DataSource source) {
        // Three kinds of key: one tagged by the descriptor transform (for example
        // "…0#duration=1500" gives 1500), an asset descriptor key looked up in the index, or a
        // path or URI whose bytes are read and parsed here.
        String key = sourceString(source);
        if (key == null) {
            return null;
        }
        int mark = key.lastIndexOf("#duration=");
        if (mark >= 0) {
            return Integer.valueOf(key.substring(mark + "#duration=".length()));
        }
        if (key.startsWith("AssetFileDescriptor")) {
            // setDataSource(AssetFileDescriptor) only keeps offset and length: find the asset.
            if (durations.isEmpty()) {
                // The index is built when the map is empty, so if no asset parses it stays empty
                // and the walk repeats on the next asset lookup.
                indexAssets("");
            }
            return durations.get(key);
        }
        return durationOf(bytesOf(key));
    }

    /**
     * Reads the shadow's private dataSource field by reflection; a reflection failure gives null,
     * which durationOf reports as unknown.
     */
    private static String sourceString(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Walks the assets depth first from dir. openFd fails on a directory or a compressed file;
     * either way the path is listed as a directory, and a path that lists nothing ends the
     * recursion.
     */
    private static void indexAssets(String dir) {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String[] names;
        try {
            names = assets.list(dir);
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            // At the root, dir is empty, so names join without a leading slash.
            String path = dir.isEmpty() ? name : dir + "/" + name;
            try (AssetFileDescriptor afd = assets.openFd(path)) {
                Integer ms = durationOf(readAsset(path));
                if (ms != null) {
                    // Offset and length are joined with no separator, so the key must be built
                    // exactly like the one durationOf(DataSource) receives for a descriptor
                    // source.
                    durations.put("AssetFileDescriptor" + afd.getStartOffset() + afd.getLength(), ms);
                }
            } catch (IOException | RuntimeException e) {
                indexAssets(path);
            }
        }
    }

    private static byte[] bytesOf(String source) {
        try {
            String path = source;
            if (path.startsWith("file:///android_asset/")) {
                return readAsset(path.substring("file:///android_asset/".length()));
            }
            if (path.startsWith("asset:///")) {
                return readAsset(path.substring("asset:///".length()));
            }
            if (path.startsWith("file://")) {
                path = Uri.parse(path).getPath();
            }
            File file = new File(path);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
            return readAsset(path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAsset(String path) throws IOException {
        // Reads the whole asset into memory in 64 KiB chunks.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Reads from offset to the end without moving the descriptor's own position. */
    private static byte[] readFrom(FileDescriptor fd, long offset) {
        try {
            @SuppressWarnings("resource") // closing it would close the app's descriptor
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer buf = ByteBuffer.allocate(65536);
            long pos = offset;
            int n;
            // The 64 MiB cap (64 << 20) is checked before each write, so the result can go over it
            // by up to one 64 KiB buffer; whatever was read is returned even when the cap stops
            // the loop.
            while ((n = channel.read(buf, pos)) > 0 && out.size() < (64 << 20)) {
                out.write(buf.array(), 0, n);
                pos += n;
                buf.clear();
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Duration in ms of WAV or OGG (Vorbis, Opus) data, or null for anything else. */
    static Integer durationOf(byte[] b) {
        if (b == null || b.length < 12) {
            return null;
        }
        if (ascii(b, 0, "RIFF") && ascii(b, 8, "WAVE")) {
            long byteRate = 0;
            int pos = 12;
            // Walks RIFF chunks from offset 12. The fmt chunk's byte rate sits 8 bytes into its
            // body. A data chunk seen before fmt is skipped, because byteRate is still 0.
            while (pos + 8 <= b.length) {
                long size = le(b, pos + 4, 4);
                if (ascii(b, pos, "fmt ")) {
                    byteRate = le(b, pos + 8 + 8, 4);
                } else if (ascii(b, pos, "data") && byteRate > 0) {
                    // The data size is clipped to the bytes actually present. For example, 352800
                    // bytes at a byte rate of 176400 give 2000 ms.
                    size = Math.min(size, b.length - pos - 8);
                    return (int) (size * 1000 / byteRate);
                }
                // RIFF pads odd-sized chunks to an even length, hence the extra (size & 1).
                pos += 8 + size + (size & 1);
            }
            return null;
        }
        if (ascii(b, 0, "OggS")) {
            long rate = 0;
            long preSkip = 0;
            long granule = -1;
            int pos = 0;
            // Walks OGG pages while each starts with OggS. Byte 26 is the segment count, and the
            // lacing table that follows gives the body length.
            while (pos + 27 <= b.length && ascii(b, pos, "OggS")) {
                int segments = b[pos + 26] & 0xff;
                int body = pos + 27 + segments;
                // Only the first page carries the codec header. Vorbis keeps its sample rate 12
                // bytes into the identification packet; Opus always runs at 48000 and stores a
                // 2-byte pre-skip at offset 10.
                if (pos == 0 && body + 16 <= b.length) {
                    if (b[body] == 1 && ascii(b, body + 1, "vorbis")) {
                        rate = le(b, body + 12, 4);
                    } else if (ascii(b, body, "OpusHead")) {
                        rate = 48000;
                        preSkip = le(b, body + 10, 2);
                    }
                }
                // An 8-byte granule of all ones reads as -1 here, meaning no packet ends on that
                // page, so the last non-negative granule is kept.
                long g = le(b, pos + 6, 8);
                if (g >= 0) {
                    granule = g;
                }
                int length = 0;
                for (int i = 0; i < segments; i++) {
                    length += b[pos + 27 + i] & 0xff;
                }
                // Header-type bit 4 marks the last page of the stream.
                boolean last = (b[pos + 5] & 4) != 0;
                pos = body + length;
                if (last) {
                    break;
                }
            }
            if (rate > 0 && granule >= 0) {
                // For example, an Opus granule of 480312 with a pre-skip of 312 gives 480000 *
                // 1000 / 48000 = 10000 ms.
                return (int) ((granule - preSkip) * 1000 / rate);
            }
        }
        return null;
    }

    /**
     * Tags of WAV (LIST INFO) or OGG (Vorbis comments) data, keyed as MediaMetadataRetriever keys
     * them, with the mime type.
     */
    static Map<Integer, String> tagsOf(byte[] b) {
        // In the descriptor transform this runs only after durationOf accepted the bytes, so b is
        // not null there.
        Map<Integer, String> tags = new HashMap<>();
        Map<String, Integer> keys = new HashMap<>();
        if (ascii(b, 0, "RIFF")) {
            tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
            keys.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
            keys.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
            keys.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
            keys.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
            keys.put("IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);
            int pos = 12;
            // Walks RIFF chunks as durationOf does, reading sub-chunks only inside a LIST chunk of
            // type INFO and never past that chunk's end.
            while (pos + 8 <= b.length) {
                int size = (int) le(b, pos + 4, 4);
                if (ascii(b, pos, "LIST") && ascii(b, pos + 8, "INFO")) {
                    int p = pos + 12;
                    while (p + 8 <= Math.min(b.length, pos + 8 + size)) {
                        int len = (int) le(b, p + 4, 4);
                        Integer key = keys.get(new String(b, p, 4, StandardCharsets.US_ASCII));
                        if (key != null && p + 8 + len <= b.length) {
                            // INFO values are NUL-terminated and often padded, so NULs are removed
                            // and the rest trimmed.
                            tags.put(key, new String(b, p + 8, len, StandardCharsets.UTF_8).replace("\0", "").trim());
                        }
                        p += 8 + len + (len & 1);
                    }
                }
                pos += 8 + size + (size & 1);
            }
        } else if (ascii(b, 0, "OggS")) {
            tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/ogg");
            keys.put("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE);
            keys.put("ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST);
            keys.put("ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM);
            keys.put("DATE", MediaMetadataRetriever.METADATA_KEY_YEAR);
            keys.put("GENRE", MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Packet 1 is the comment header. Vorbis starts it with a type byte and "vorbis", so
            // fields begin at 7; Opus starts with "OpusTags", so they begin at 8.
            byte[] comments = oggPacket(b, 1);
            int p = comments == null ? -1
                    : ascii(comments, 1, "vorbis") ? 7 : ascii(comments, 0, "OpusTags") ? 8 : -1;
            if (p >= 0 && p + 4 <= comments.length) {
                // Skips the length-prefixed vendor string, then reads how many comments follow.
                p += 4 + (int) le(comments, p, 4);
                int count = p + 4 <= comments.length ? (int) le(comments, p, 4) : 0;
                p += 4;
                for (int i = 0; i < count && p + 4 <= comments.length; i++) {
                    int len = (int) le(comments, p, 4);
                    // Each comment is a length-prefixed KEY=value string, cut to the bytes
                    // present. Keys are matched uppercased, so "title=Track 1" sets the title; a
                    // later duplicate overwrites an earlier one.
                    String c = new String(comments, p + 4, Math.min(len, comments.length - p - 4), StandardCharsets.UTF_8);
                    int eq = c.indexOf('=');
                    Integer key = eq > 0 ? keys.get(c.substring(0, eq).toUpperCase(java.util.Locale.ROOT)) : null;
                    if (key != null) {
                        tags.put(key, c.substring(eq + 1));
                    }
                    p += 4 + len;
                }
            }
        }
        return tags;
    }

    /** Packet number n (from 0) of an OGG stream, put together from its pages' segments. */
    private static byte[] oggPacket(byte[] b, int n) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int index = 0;
        int pos = 0;
        while (pos + 27 <= b.length && ascii(b, pos, "OggS")) {
            int segments = b[pos + 26] & 0xff;
            int data = pos + 27 + segments;
            for (int i = 0; i < segments; i++) {
                int len = b[pos + 27 + i] & 0xff;
                if (index == n && data + len <= b.length) {
                    packet.write(b, data, len);
                }
                data += len;
                if (len < 255) {
                    if (index == n) {
                        return packet.toByteArray();
                    }
                    index++;
                }
            }
            pos = data;
        }
        return null;
    }

    /**
     * A range outside b gives false, so callers can probe past the end without an exception.
     */
    private static boolean ascii(byte[] b, int pos, String s) {
        if (pos < 0 || pos + s.length() > b.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (b[pos + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Little-endian read of n bytes; for example, 44 AC 00 00 gives 44100.
     */
    private static long le(byte[] b, int pos, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[pos + i] & 0xff);
        }
        return v;
    }

    // ---- services: created and fed as the system does ----

    /**
     * Context shadow that hosts the app's own services: startService delivers onStartCommand on the
     * main thread, bindService creates the service and hands its onBind binder to the connection.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {

        @Override
        @Implementation
        protected ComponentName startService(final Intent service) {
            // The parent shadow still records the start. A null class means the intent resolves to
            // no declared service of this app, and the caller gets null.
            ComponentName name = super.startService(service);
            final Class<? extends Service> cls = serviceClass(service);
            if (cls == null) {
                return null;
            }
            // The intent is copied before posting, so later changes by the caller do not reach
            // onStartCommand, which runs on the main looper during settle() rather than inside the
            // caller.
            final Intent intent = new Intent(service);
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HostedService hosted = hosted(cls, intent);
                    hosted.started = true;
                    // On the first start, hosted() creates the service and runs onCreate; start
                    // ids then go 1, 2, 3 and so on.
                    hosted.controller.get().onStartCommand(intent, 0, ++hosted.lastStartId);
                }
            });
            return name;
        }

        @Override
        @Implementation
        protected boolean stopService(Intent service) {
            super.stopService(service);
            Class<? extends Service> cls = serviceClass(service);
            HostedService hosted = cls == null ? null : services.get(cls);
            if (hosted == null) {
                return false;
            }
            // A service that is still bound stays alive until its last connection unbinds.
            hosted.started = false;
            if (hosted.connections.isEmpty()) {
                destroy(cls);
            }
            return true;
        }

        @Override
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            Class<? extends Service> cls = serviceClass(service);
            if (cls == null) {
                return false;
            }
            // Binding creates the service right away, with onCreate, if it is not running.
            HostedService hosted = hosted(cls, service);
            Intent.FilterComparison key = new Intent.FilterComparison(new Intent(service));
            IBinder binder = hosted.binders.get(key);
            // onBind runs once per distinct intent; containsKey also caches a null binder, so
            // onBind is not asked again for that intent.
            if (binder == null && !hosted.binders.containsKey(key)) {
                binder = hosted.controller.get().onBind(service);
                hosted.binders.put(key, binder);
            }
            hosted.connections.add(conn);
            // Tells Robolectric's application shadow which component and binder to hand out for
            // this intent before the parent shadow performs the bind.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    service, new ComponentName(RuntimeEnvironment.getApplication(), cls), binder);
            return super.bindService(service, conn, flags);
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection conn) {
            super.unbindService(conn);
            // Iterates over a copy because destroy removes entries from services during the loop.
            for (Map.Entry<Class<?>, HostedService> e : new ArrayList<>(services.entrySet())) {
                HostedService hosted = e.getValue();
                if (hosted.connections.remove(conn) && hosted.connections.isEmpty()) {
                    // On the last unbind, onUnbind receives the intent the service was built with,
                    // and the binders are cleared so a later bind calls onBind again.
                    hosted.controller.get().onUnbind(hosted.controller.getIntent());
                    hosted.binders.clear();
                    if (!hosted.started) {
                        destroy(e.getKey());
                    }
                }
            }
        }
    }

    /**
     * Managed dialogs as the phone has them. Robolectric's activity shadow keeps its own list,
     * calls onPrepareDialog only when a dialog is created and does not dismiss on removeDialog;
     * this runs Activity's own code instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        /**
         * The Direct methods call Activity's real implementation and bypass this shadow, so
         * managed dialog ids go through Activity's own bookkeeping.
         */
        @ForType(Activity.class)
        interface ActivityDirect {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Override
        @Implementation
        protected void showDialog(int id) {
            Reflector.reflector(ActivityDirect.class, realActivity).showDialog(id);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(ActivityDirect.class, realActivity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(ActivityDirect.class, realActivity).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(ActivityDirect.class, realActivity).removeDialog(id);
        }
    }

    /** The app's service class an intent names, or null when the manifest declares none. */
    private static Class<? extends Service> serviceClass(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved through the package manager; an explicit component is
            // checked against the manifest below.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            app.getPackageManager().getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("host: service not declared in the manifest: " + component.getClassName());
            return null;
        }
        try {
            // Loads the named class, which must extend Service.
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static HostedService hosted(Class<? extends Service> cls, Intent intent) {
        HostedService hosted = services.get(cls);
        if (hosted == null) {
            hosted = new HostedService();
            // Created as the system does, without running the caller's queued main-thread work.
            hosted.controller = Robolectric.buildService(cls, intent);
            hosted.controller.get().onCreate();
            services.put(cls, hosted);
        }
        return hosted;
    }

    private static void destroy(Class<?> cls) {
        // Removed before destroying, so a later start or bind builds a fresh instance.
        HostedService hosted = services.remove(cls);
        if (hosted != null) {
            hosted.controller.destroy();
        }
    }

    /** The running instance of a service, or null when the host has none. */
    public static <T extends Service> T service(Class<T> cls) {
        HostedService hosted = services.get(cls);
        return hosted == null ? null : cls.cast(hosted.controller.get());
    }

    // ---- activities: started, stacked and finished as the system does ----

    /** Starts the manifest's launcher activity and returns it once it is up. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Throws when the manifest has no launcher activity. Otherwise it starts that activity,
        // settles so its lifecycle and anything it starts run, and returns whatever ends up on
        // top.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        startActivity(intent);
        settle();
        return top();
    }

    /** The activity on top of the stack. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Recreates the top activity for a rotation, as the system does for an unhandled change. */
    public static void rotate() {
        // Flips the orientation qualifier: any orientation other than landscape becomes land, and
        // landscape becomes port.
        boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            top.configurationChange();
            // Robolectric recreates the activity without putting its window on the screen.
            if (!top.get().getWindow().getDecorView().isAttachedToWindow()) {
                top.visible().windowFocusChanged(true);
            }
        }
        settle();
    }

    private static boolean startActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        // A component outside this package, or none at all, is resolved, and only a match in this
        // package is kept; anything else is recorded in outsideIntents and not started.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null || info.activityInfo == null
                    || !info.activityInfo.packageName.equals(app.getPackageName()) ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = null;
        if (component != null) {
            try {
                app.getPackageManager().getActivityInfo(component, 0);
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                System.out.println("host: activity not declared in the manifest: " + component.getClassName());
            }
        }
        if (cls == null) {
            outsideIntents.add(intent);
            return false;
        }
        // CLEAR_TOP looks for the nearest instance of the class from the top and pops everything
        // above it. With SINGLE_TOP that instance is reused through onNewIntent; otherwise it is
        // destroyed and a new one is pushed. With no match the intent just pushes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                        gone.pause().stop().destroy();
                    }
                    ActivityController<? extends Activity> target = stack.get(i);
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        target.newIntent(intent).restart().resume();
                        return true;
                    }
                    stack.remove(i);
                    target.destroy();
                    break;
                }
            }
        }
        // The order follows the phone: the old top pauses, the new activity is created and
        // resumed, then the old one saves its state and stops.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) {
            below.saveInstanceState(new Bundle()).stop();
        }
        return true;
    }

    private static boolean handleActivities() {
        boolean changed = false;
        Intent next;
        // Drains the activities the app started through the application shadow, then removes
        // finishing activities from the top down.
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startActivity(next);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                // After the removal, i equals the new size only when the finished activity was the
                // top. If one is left below, it is restarted and resumed before the finished one
                // stops and is destroyed.
                if (i == stack.size() && i > 0) {
                    c.pause();
                    stack.get(i - 1).restart().resume();
                }
                c.stop().destroy();
                changed = true;
            }
        }
        // True when anything changed, which keeps settle() looping.
        return changed;
    }

    // ---- time ----

    /** Runs everything that is due now: background work, main looper, activity starts and ends. */
    public static void settle() {
        // Each round waits for AsyncTask work, idles every other live looper, idles the main
        // looper and handles activity starts and finishes. It returns after a round with nothing
        // to do, or quietly after 500 rounds if work keeps coming back.
        for (int round = 0; round < 500; round++) {
            waitForAsyncTasks();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        Shadows.shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // The looper quit meanwhile.
                    }
                }
            }
            boolean busy = false;
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            busy |= handleActivities();
            if (!busy && asyncTasksIdle()) {
                return;
            }
        }
    }

    /** Lets ms of time pass, in 100 ms steps, running what becomes due. */
    public static void advance(long ms) {
        settle();
        // Steps in chunks of up to 100 ms and settles after each, so work that falls due mid-way
        // also starts activities and services before time moves on; 250 ms runs as 100, 100 and
        // 50.
        while (ms > 0) {
            long step = Math.min(100, ms);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            settle();
            ms -= step;
        }
    }

    private static boolean asyncTasksIdle() {
        // An executor that is not a ThreadPoolExecutor cannot be inspected, so it counts as idle.
        if (!(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor)) {
            return true;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    private static void waitForAsyncTasks() {
        // Waits at most 1000 polls of 5 ms, about 5 s. On interrupt it restores the flag and stops
        // waiting.
        for (int i = 0; i < 1000 && !asyncTasksIdle(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- a user's tap on a list row ----

    /** Taps row n of the first list on the screen (RecyclerView or ListView), then settles. */
    public static void tapRow(Activity activity, int n) {
        View list = findList(activity.getWindow().getDecorView());
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            // Scrolls first and lays the screen out so the row is bound to a view holder before it
            // is clicked.
            rv.scrollToPosition(n);
            layout(activity);
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(n);
            if (holder == null) {
                throw new IllegalArgumentException("no row " + n);
            }
            holder.itemView.performClick();
        } else if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            lv.setSelection(n);
            layout(activity);
            // ListView children are numbered from the first visible position, so the row's child
            // index is n minus that position.
            View row = lv.getChildAt(n - lv.getFirstVisiblePosition());
            lv.performItemClick(row, n, lv.getAdapter().getItemId(n));
        } else {
            throw new IllegalStateException("no list on the screen");
        }
        settle();
    }

    /** The first visible RecyclerView or AbsListView under root, or null. */
    public static View findList(View root) {
        // Skips whole subtrees that are not VISIBLE, so a hidden list and anything inside a hidden
        // parent are never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof RecyclerView || root instanceof AbsListView) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the screen out now, as the next frame would. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Keeps the decor's current size, or uses 480x800 when it has not been sized yet, measured
        // EXACTLY so the layout matches a full-screen window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
    }
}
