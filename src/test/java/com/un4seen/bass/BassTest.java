package com.un4seen.bass;

import static com.un4seen.bass.BASS.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The BASS replacement against a WAV stream with ICY titles served on 127.0.0.1. */
public class BassTest {
    private static final int RATE = 22050, METAINT = 8192, BYTES = 2 * RATE * 4;
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wav", ex -> {
            boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
            byte[] wav = wav();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String last = null;
            for (int off = 0; off < wav.length; off += METAINT) {
                out.write(wav, off, Math.min(METAINT, wav.length - off));
                if (!icy) continue;
                // the title changes 1.5 s into the audio
                String title = off + METAINT < 44 + BYTES * 3 / 4 ? "A - One" : "B - Two";
                byte[] meta = title.equals(last) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes();
                last = title;
                int blocks = (meta.length + 15) / 16;
                out.write(blocks);
                out.write(meta);
                out.write(new byte[blocks * 16 - meta.length]);
            }
            if (icy) ex.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
            ex.close();
        });
        server.createContext("/html", ex -> {
            byte[] page = "<html>not audio</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        BASS_Init(-1, 44100, 131072);
        BASS_SetConfig(BASS_CONFIG_NET_BUFFER, 1000);
        BASS_SetConfig(BASS_CONFIG_NET_PREBUF, 20);
    }

    @AfterClass
    public static void tearDown() {
        BASS_Free();
        server.stop(0);
    }

    /** 2 s of a 440 Hz sine at half scale, 16-bit stereo. */
    private static byte[] wav() {
        ByteBuffer b = ByteBuffer.allocate(44 + BYTES).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + BYTES).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(BYTES);
        for (int i = 0; i < BYTES / 4; i++) {
            short v = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / RATE));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    @Test
    public void playsWavStreamWithIcyTitles() throws Exception {
        int handle = BASS_StreamCreateURL(base + "/wav", 0, BASS_STREAM_BLOCK, null, null);
        assertNotEquals(0, handle);
        BASS_CHANNELINFO info = new BASS_CHANNELINFO();
        assertTrue(BASS_ChannelGetInfo(handle, info));
        assertEquals(RATE + "/2/16", info.freq + "/" + info.chans + "/" + info.origres);
        assertEquals(BYTES, BASS_ChannelGetLength(handle, BASS_POS_BYTE));
        assertEquals(2.0, BASS_ChannelBytes2Seconds(handle, BYTES), 1e-9);
        assertEquals("StreamTitle='A - One';", BASS_ChannelGetTags(handle, BASS_TAG_META));

        List<String> titles = new CopyOnWriteArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        BASS_ChannelSetSync(handle, BASS_SYNC_META, 0, (sync, ch, data, user) ->
                titles.add((String) BASS_ChannelGetTags(ch, BASS_TAG_META)), null);
        BASS_ChannelSetSync(handle, BASS_SYNC_END, 0, (sync, ch, data, user) -> end.countDown(), null);
        assertEquals(BASS_ACTIVE_STOPPED, BASS_ChannelIsActive(handle));
        assertTrue(BASS_ChannelPlay(handle, false));
        Thread.sleep(300);
        assertEquals(BASS_ACTIVE_PLAYING, BASS_ChannelIsActive(handle));
        long pos = BASS_ChannelGetPosition(handle, BASS_POS_BYTE);
        assertTrue("position " + pos, pos > RATE * 4 / 10 && pos < BYTES / 2);
        float[] levels = new float[2];
        assertTrue(BASS_ChannelGetLevelEx(handle, levels, 0.02f, BASS_LEVEL_STEREO));
        assertEquals(0.5, levels[0], 0.02);
        assertEquals(0.5, levels[1], 0.02);

        assertTrue(BASS_ChannelPause(handle));
        assertEquals(BASS_ACTIVE_PAUSED, BASS_ChannelIsActive(handle));
        pos = BASS_ChannelGetPosition(handle, BASS_POS_BYTE);
        Thread.sleep(200);
        assertEquals(pos, BASS_ChannelGetPosition(handle, BASS_POS_BYTE));
        assertTrue(BASS_ChannelPlay(handle, false));

        assertTrue(end.await(5, TimeUnit.SECONDS));
        assertEquals(BASS_ACTIVE_STOPPED, BASS_ChannelIsActive(handle));
        assertEquals(BYTES, BASS_ChannelGetPosition(handle, BASS_POS_BYTE));
        assertEquals(List.of("StreamTitle='B - Two';"), titles);
        assertTrue(BASS_StreamFree(handle));
    }

    @Test
    public void failsForUnreachableServerAndNonWavData() {
        assertEquals(0, BASS_StreamCreateURL("http://127.0.0.1:1/x", 0, 0, null, null));
        assertEquals(BASS_ERROR_FILEOPEN, BASS_ErrorGetCode());
        assertEquals(0, BASS_StreamCreateURL(base + "/html", 0, 0, null, null));
        assertEquals(BASS_ERROR_FILEFORM, BASS_ErrorGetCode());
    }
}
