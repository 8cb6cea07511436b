// Replacement for BASS (un4seen.com), NOT the real library: a small pure-Java stand-in written
// from the app's calls. It opens PCM WAV streams over HTTP and reads them at their byte rate as a
// player would (there is no sound device: nothing is heard), with ICY titles, peak levels,
// positions and syncs. Names and constant values are those of the real BASS API.
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BASS {
    public static final int BASS_ERROR_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTFILE = 27;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PREBUF_WAIT = 60;

    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;
    public static final int BASS_CTYPE_STREAM_WAV_PCM = 0x10001;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FILEPOS_CURRENT = 0;
    public static final int BASS_FILEPOS_DOWNLOAD = 1;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_FILEPOS_BUFFERING = 9;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_LEVEL_STEREO = 2;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_ERROR_OK);
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<>();
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static volatile boolean initialized;
    private static volatile String agent;
    private static int nextHandle = 0x10000;

    static {
        config.put(BASS_CONFIG_NET_TIMEOUT, 5000);
        config.put(BASS_CONFIG_NET_BUFFER, 5000);
        config.put(BASS_CONFIG_NET_PREBUF, 75);
        config.put(BASS_CONFIG_NET_PREBUF_WAIT, 1);
    }

    private static boolean fail(int code) {
        error.set(code);
        return false;
    }

    private static boolean ok() {
        error.set(BASS_ERROR_OK);
        return true;
    }

    /** The channel of handle with the error code set, or null with BASS_ERROR_HANDLE. */
    private static Channel channel(int handle) {
        Channel ch = channels.get(handle);
        error.set(ch == null ? BASS_ERROR_HANDLE : BASS_ERROR_OK);
        return ch;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /**
     * The device, frequency and flags are ignored and no output device is opened, unlike BASS.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) return fail(BASS_ERROR_ALREADY);
        initialized = true;
        return ok();
    }

    public static boolean BASS_Free() {
        if (!initialized) return fail(BASS_ERROR_INIT);
        for (Channel ch : channels.values()) ch.free();
        initialized = false;
        return ok();
    }

    /**
     * Any option is stored without a check, so this call never fails here, while BASS rejects an
     * invalid option with an error.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /**
     * Only BASS_CONFIG_NET_AGENT is kept; other pointer options are accepted and dropped.
     */
    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (option == BASS_CONFIG_NET_AGENT) agent = (String) value;
        return ok();
    }

    /** There are no add-ons here, so no plugin ever loads. */
    public static int BASS_PluginLoad(String file, int flags) {
        fail(BASS_ERROR_FILEOPEN);
        return 0;
    }

    /**
     * Extra request headers may follow the URL, each line ended by "\r\n", as in BASS. The stream
     * is read from its start whatever the offset, since the WAV header comes first.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialized) {
            fail(BASS_ERROR_INIT);
            return 0;
        }
        // Of the flags, only BASS_STREAM_AUTOFREE, BASS_STREAM_BLOCK and BASS_STREAM_STATUS have
        // any effect here; BASS also honours others, such as BASS_STREAM_DECODE.
        Channel ch = new Channel(url, flags, proc, user);
        Conn conn = null;
        try {
            conn = new Conn(ch, 0);
            ch.contentLength = conn.metaint > 0 ? -1 : conn.contentLength;
            ch.readHeader(conn);
        } catch (SocketTimeoutException e) {
            return failOpen(conn, BASS_ERROR_TIMEOUT);
        } catch (EOFException | FormatException e) {
            return failOpen(conn, BASS_ERROR_FILEFORM);
        } catch (IOException e) {
            return failOpen(conn, BASS_ERROR_FILEOPEN);
        }
        synchronized (BASS.class) {
            ch.handle = ++nextHandle;
        }
        channels.put(ch.handle, ch);
        ch.start(conn, 0);
        if (config.get(BASS_CONFIG_NET_PREBUF_WAIT) != 0) ch.awaitPrebuffer();
        ok();
        return ch.handle;
    }

    private static int failOpen(Conn conn, int code) {
        if (conn != null) conn.close();
        fail(code);
        return 0;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        ch.free();
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        synchronized (ch) {
            switch (mode) {
                // With no playback buffer ahead of the listener, this follows the played position;
                // in BASS it runs a bit ahead, by what is decoded but not yet heard.
                case BASS_FILEPOS_CURRENT: return ch.dataOffset + ch.position;
                case BASS_FILEPOS_DOWNLOAD: return ch.dataOffset + ch.downloaded;
                case BASS_FILEPOS_END: if (ch.contentLength >= 0) return ch.contentLength; break;
                case BASS_FILEPOS_BUFFER: return ch.len;
                case BASS_FILEPOS_BUFFERING:
                    if (ch.state == BASS_ACTIVE_PLAYING || ch.done) return 0;
                    return Math.max(0, 100 - ch.len * 100L / ch.prebuf);
            }
        }
        fail(BASS_ERROR_NOTAVAIL);
        return -1;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel ch = channel(handle);
        return ch == null ? BASS_ACTIVE_STOPPED : ch.state;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            // restart is ignored here; a stopped or paused stream resumes from where it was.
            if (ch.state == BASS_ACTIVE_STOPPED || ch.state == BASS_ACTIVE_PAUSED) {
                ch.state = ch.len >= ch.prebuf || ch.done ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
            }
        }
        return true;
    }

    public static boolean BASS_ChannelPause(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            if (ch.state == BASS_ACTIVE_PAUSED) return fail(BASS_ERROR_ALREADY);
            if (ch.state == BASS_ACTIVE_STOPPED) return fail(BASS_ERROR_NOPLAY);
            ch.state = BASS_ACTIVE_PAUSED;
        }
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        ch.state = BASS_ACTIVE_STOPPED;
        if ((ch.flags & BASS_STREAM_AUTOFREE) != 0) ch.free();
        return true;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        info.freq = ch.freq;
        info.chans = ch.chans;
        info.flags = ch.flags;
        info.ctype = BASS_CTYPE_STREAM_WAV_PCM;
        info.origres = ch.bits;
        return true;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel ch = channel(handle);
        if (ch == null) return null;
        // Only BASS_TAG_META is served; every other tag type, BASS_TAG_OGG included, fails with
        // BASS_ERROR_NOTAVAIL, while BASS also returns HTTP, ICY and OGG tags.
        if (tags == BASS_TAG_META && ch.meta != null) return ch.meta;
        fail(BASS_ERROR_NOTAVAIL);
        return null;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel ch = channel(handle);
        if (ch == null) return 0;
        Sync sync;
        synchronized (BASS.class) {
            // Flag bits such as BASS_SYNC_ONETIME are masked off and not honoured, so such a sync
            // fires every time, and param is ignored; only END, META, STALL and DOWNLOAD syncs
            // ever fire here, so BASS_SYNC_OGG_CHANGE and other types are accepted but never
            // called.
            sync = new Sync(++nextHandle, type & 0xFFFFFF, proc, user);
        }
        synchronized (ch) {
            ch.syncs.add(sync);
        }
        return sync.handle;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        long length = ch.length();
        if (mode != BASS_POS_BYTE || length < 0) {
            fail(BASS_ERROR_NOTAVAIL);
            return -1;
        }
        return length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        if (mode != BASS_POS_BYTE) {
            fail(BASS_ERROR_NOTAVAIL);
            return -1;
        }
        return ch.position;
    }

    /** Files (known length) only: the buffered part is skipped, else the file is reopened there. */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        long length = ch.length();
        if (length < 0) return fail(BASS_ERROR_NOTFILE);
        if (mode != BASS_POS_BYTE || pos < 0 || pos >= length) return fail(BASS_ERROR_POSITION);
        pos -= pos % ch.block;
        int gen;
        synchronized (ch) {
            if (pos >= ch.position && pos - ch.position <= ch.len) {
                ch.take((int) (pos - ch.position), false);
                return true;
            }
            gen = ++ch.gen;
            if (ch.conn != null) ch.conn.close();
            ch.rpos = ch.len = 0;
            ch.position = ch.downloaded = pos;
            ch.done = false;
            ch.notifyAll();
            if (ch.state == BASS_ACTIVE_PLAYING) ch.state = BASS_ACTIVE_STALLED;
        }
        try {
            Conn conn = new Conn(ch, ch.dataOffset + pos);
            synchronized (ch) {
                if (gen != ch.gen) {
                    conn.close();
                    return true;
                }
            }
            ch.start(conn, conn.skip);
        } catch (IOException e) {
            ch.downloadEnded(gen);
            return fail(BASS_ERROR_FILEOPEN);
        }
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel ch = channel(handle);
        return ch == null ? -1 : pos / (double) ch.byteRate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        long bytes = (long) (pos * ch.byteRate);
        return bytes - bytes % ch.block;
    }

    /** Peak levels (0..1) of the last length seconds played, at most one second. */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        float[] peak = new float[ch.chans];
        synchronized (ch) {
            if (ch.state != BASS_ACTIVE_PLAYING) return fail(BASS_ERROR_NOPLAY);
            int n = (int) (Math.min(length, 1f) * ch.byteRate);
            n = Math.min(n - n % ch.block, ch.hfill);
            int size = ch.hist.length;
            for (int i = 0, p = ch.hpos - n + size; i < n; i += ch.bits / 8, p += ch.bits / 8) {
                float v = ch.bits == 8 ? ((ch.hist[p % size] & 0xFF) - 128) / 128f
                        : (short) ((ch.hist[p % size] & 0xFF) | (ch.hist[(p + 1) % size] << 8)) / 32768f;
                int c = (i / (ch.bits / 8)) % ch.chans;
                peak[c] = Math.max(peak[c], Math.abs(v));
            }
        }
        // BASS_LEVEL_MONO and BASS_LEVEL_RMS are ignored, so the levels are always per-channel
        // peaks; with BASS_LEVEL_STEREO a mono stream reports its one channel on both sides.
        if ((flags & BASS_LEVEL_STEREO) != 0) {
            levels[0] = peak[0];
            levels[1] = peak[Math.min(1, ch.chans - 1)];
        } else {
            System.arraycopy(peak, 0, levels, 0, Math.min(levels.length, peak.length));
        }
        return true;
    }

    private static class FormatException extends IOException {
    }

    private static class Sync {
        final int handle, type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    /** One HTTP connection to the stream; it reads the body with the ICY metadata removed. */
    private static class Conn {
        final Channel ch;
        final HttpURLConnection http;
        final InputStream in;
        final int metaint;
        final long contentLength, skip;
        int left;

        Conn(Channel ch, long from) throws IOException {
            this.ch = ch;
            String[] lines = ch.url.split("\r\n");
            http = (HttpURLConnection) new URL(lines[0]).openConnection();
            int timeout = config.get(BASS_CONFIG_NET_TIMEOUT);
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            http.setRequestProperty("Icy-MetaData", "1");
            if (agent != null) http.setRequestProperty("User-Agent", agent);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) http.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            if (from > 0) http.setRequestProperty("Range", "bytes=" + from + "-");
            int code = http.getResponseCode();
            if (code / 100 != 2) {
                http.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = http.getInputStream();
            metaint = http.getHeaderFieldInt("icy-metaint", 0);
            left = metaint;
            contentLength = http.getContentLengthLong();
            skip = code == 206 ? 0 : from;
            if ((ch.flags & BASS_STREAM_STATUS) != 0 && ch.proc != null) {
                StringBuilder status = new StringBuilder();
                for (int i = 0; http.getHeaderField(i) != null; i++) {
                    String key = http.getHeaderFieldKey(i);
                    status.append(key == null ? "" : key + ": ").append(http.getHeaderField(i)).append('\0');
                }
                ch.proc.DOWNLOADPROC(ByteBuffer.wrap(status.toString().getBytes(StandardCharsets.UTF_8)), 0, ch.user);
            }
        }

        int read(byte[] b, int off, int n) throws IOException {
            if (metaint > 0 && left == 0) {
                int k = in.read();
                if (k < 0) return -1;
                if (k > 0) {
                    byte[] m = new byte[k * 16];
                    new DataInputStream(in).readFully(m);
                    String text = new String(m, StandardCharsets.UTF_8);
                    ch.setMeta(text.indexOf('\0') >= 0 ? text.substring(0, text.indexOf('\0')) : text);
                }
                left = metaint;
            }
            int r = in.read(b, off, metaint > 0 ? Math.min(n, left) : n);
            if (r > 0 && metaint > 0) left -= r;
            return r;
        }

        void readFully(byte[] b, int n) throws IOException {
            for (int off = 0; off < n; ) {
                int r = read(b, off, n - off);
                if (r < 0) throw new EOFException();
                off += r;
            }
        }

        void close() {
            http.disconnect();
        }
    }

    /** A stream: a download thread fills the buffer and a play thread empties it at the byte rate. */
    private static class Channel {
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        final List<Sync> syncs = new ArrayList<>();
        int handle, freq, chans, bits, block, byteRate, prebuf;
        long dataOffset, dataSize = -1, contentLength = -1;
        volatile int state = BASS_ACTIVE_STOPPED;
        volatile long position;
        volatile String meta;
        long downloaded;
        volatile boolean freed;
        boolean done, stallReported;
        int gen;
        Conn conn;
        byte[] buf, hist;
        int rpos, len, hpos, hfill;

        Channel(String url, int flags, DOWNLOADPROC proc, Object user) {
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }

        /** Reads the RIFF/WAVE chunks up to the start of the PCM data. */
        void readHeader(Conn c) throws IOException {
            byte[] h = new byte[12];
            c.readFully(h, 12);
            if (!ascii(h, 0).equals("RIFF") || !ascii(h, 8).equals("WAVE")) throw new FormatException();
            long offset = 12;
            int format = 0;
            while (true) {
                c.readFully(h, 8);
                offset += 8;
                long size = le(h, 4, 4);
                if (ascii(h, 0).equals("data")) {
                    dataSize = size == 0 || size == 0xFFFFFFFFL ? -1 : size;
                    break;
                }
                if (size > 1 << 20) throw new FormatException();
                byte[] body = new byte[(int) (size + (size & 1))];
                c.readFully(body, body.length);
                offset += body.length;
                if (ascii(h, 0).equals("fmt ") && size >= 16) {
                    format = (int) le(body, 0, 2);
                    chans = (int) le(body, 2, 2);
                    freq = (int) le(body, 4, 4);
                    bits = (int) le(body, 14, 2);
                }
            }
            // Only plain PCM (format tag 1) at 8 or 16 bits passes here, while BASS also opens
            // float, 24-bit, 32-bit and extensible WAV files.
            if (format != 1 || (bits != 8 && bits != 16) || chans < 1 || freq < 1) throw new FormatException();
            dataOffset = offset;
            block = chans * bits / 8;
            byteRate = freq * block;
            long size = (long) byteRate * config.get(BASS_CONFIG_NET_BUFFER) / 1000;
            size = Math.max(size - size % block, 16 * block);
            buf = new byte[(int) size];
            hist = new byte[byteRate];
            prebuf = (int) Math.max(block, size * config.get(BASS_CONFIG_NET_PREBUF) / 100);
            prebuf -= prebuf % block;
        }

        static String ascii(byte[] b, int off) {
            return new String(b, off, 4, StandardCharsets.ISO_8859_1);
        }

        static long le(byte[] b, int off, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[off + i] & 0xFF);
            return v;
        }

        /** Decoded length in bytes, or -1 for an endless stream. */
        long length() {
            long fromFile = contentLength >= 0 ? contentLength - dataOffset : -1;
            long length = dataSize >= 0 && fromFile >= 0 ? Math.min(dataSize, fromFile) : Math.max(dataSize, fromFile);
            return length < 0 ? -1 : length - length % block;
        }

        void start(Conn c, long skip) {
            int g;
            synchronized (this) {
                conn = c;
                g = gen;
            }
            Thread reader = new Thread(() -> download(c, g, skip), "BASS download " + handle);
            reader.setDaemon(true);
            reader.start();
            if (g == 0) {
                Thread player = new Thread(this::play, "BASS play " + handle);
                player.setDaemon(true);
                player.start();
            }
        }

        synchronized void awaitPrebuffer() {
            while (!freed && !done && len < prebuf) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void download(Conn c, int g, long skip) {
            byte[] b = new byte[8192];
            try {
                for (long n = skip; n > 0; ) {
                    int r = c.read(b, 0, (int) Math.min(b.length, n));
                    if (r < 0) break;
                    n -= r;
                }
                while (true) {
                    int n = b.length;
                    if (dataSize >= 0) n = (int) Math.min(n, dataSize - downloaded);
                    int r = n > 0 ? c.read(b, 0, n) : -1;
                    if (r < 0) break;
                    if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(b, 0, r), r, user);
                    if (!put(b, r, g)) return;
                }
            } catch (IOException e) {
                // a lost connection ends the download like its end does
            }
            downloadEnded(g);
        }

        void downloadEnded(int g) {
            synchronized (this) {
                if (g != gen || freed) return;
                done = true;
                notifyAll();
            }
            if (proc != null) proc.DOWNLOADPROC(null, 0, user);
            fire(BASS_SYNC_DOWNLOAD, 0);
        }

        /** Appends to the buffer; a BLOCK stream waits while it is full, others let it grow. */
        synchronized boolean put(byte[] b, int n, int g) {
            for (int off = 0; n > 0; ) {
                if (g != gen || freed) return false;
                if (len == buf.length) {
                    if ((flags & BASS_STREAM_BLOCK) != 0) {
                        try {
                            wait(100);
                        } catch (InterruptedException e) {
                            return false;
                        }
                        continue;
                    }
                    byte[] grown = new byte[buf.length * 2];
                    for (int i = 0; i < len; i++) grown[i] = buf[(rpos + i) % buf.length];
                    buf = grown;
                    rpos = 0;
                }
                int w = (rpos + len) % buf.length;
                int k = Math.min(n, Math.min(buf.length - len, buf.length - w));
                System.arraycopy(b, off, buf, w, k);
                len += k;
                off += k;
                n -= k;
                downloaded += k;
                notifyAll();
            }
            return true;
        }

        /** Takes n bytes (whole blocks) from the buffer; played bytes also go to the level history. */
        int take(int n, boolean played) {
            n = Math.min(n, len);
            n -= n % block;
            for (int i = 0; i < n; i++) {
                if (played) {
                    hist[hpos] = buf[rpos];
                    hpos = (hpos + 1) % hist.length;
                }
                rpos = (rpos + 1) % buf.length;
            }
            if (played) hfill = Math.min(hist.length, hfill + n);
            len -= n;
            position += n;
            notifyAll();
            return n;
        }

        void play() {
            long last = System.nanoTime();
            double credit = 0;
            while (!freed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                int sync = -1, data = 0;
                synchronized (this) {
                    if (state == BASS_ACTIVE_PLAYING) {
                        credit += (now - last) * (double) byteRate / 1e9;
                        int want = (int) credit - (int) credit % block;
                        int got = take(want, true);
                        credit -= got;
                        if (got < want) {
                            credit = 0;
                            if (done) {
                                state = BASS_ACTIVE_STOPPED;
                                sync = BASS_SYNC_END;
                            } else {
                                state = BASS_ACTIVE_STALLED;
                                stallReported = true;
                                sync = BASS_SYNC_STALL;
                            }
                        }
                    } else {
                        credit = 0;
                        if (state == BASS_ACTIVE_STALLED && (len >= prebuf || done)) {
                            state = BASS_ACTIVE_PLAYING;
                            if (stallReported) {
                                stallReported = false;
                                sync = BASS_SYNC_STALL;
                                data = 1;
                            }
                        }
                    }
                }
                last = now;
                if (sync >= 0) fire(sync, data);
                if (sync == BASS_SYNC_END && (flags & BASS_STREAM_AUTOFREE) != 0) free();
            }
        }

        void setMeta(String text) {
            if (text.equals(meta)) return;
            meta = text;
            fire(BASS_SYNC_META, 0);
        }

        void fire(int type, int data) {
            List<Sync> list;
            synchronized (this) {
                list = new ArrayList<>(syncs);
            }
            for (Sync s : list) {
                if (s.type == type && !freed) s.proc.SYNCPROC(s.handle, handle, data, s.user);
            }
        }

        void free() {
            Conn c;
            synchronized (this) {
                freed = true;
                gen++;
                state = BASS_ACTIVE_STOPPED;
                c = conn;
                notifyAll();
            }
            channels.remove(handle);
            if (c != null) c.close();
        }
    }
}
