package com.telvenia.radioxdevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestApp;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final String BASE = TestApp.BASE;

    @Test
    public void serverUrlsComeFromTheSettingAndEncodeTheirValues() {
        assertEquals(BASE + "/api/radio/YOUR_RADIO_ID", UrlBuilder.getRadioUrl("YOUR_RADIO_ID"));
        assertEquals(BASE + "/api/waskey", UrlBuilder.getWasKeyUrl());
        assertEquals(BASE + "/api/geo", UrlBuilder.getMaxMindUrl());
        assertEquals(BASE + "/api/songinfo?artist=AC%2FDC&title=Back%20in%20Black%20%26%20Blue&id=7",
                UrlBuilder.buildSongInfoUrl("AC/DC", "Back in Black & Blue", "7"));
        assertEquals(BASE + "/api/short?data=a%2B%2Fb%3D%3D%0A", UrlBuilder.buildShortenerUrl("a+/b==\n"));
        assertEquals("id=569&artist=A%20B&title=C%26D&cover=http%3A%2F%2Fh%2Fc.png",
                UrlBuilder.buildShareData("569", "A B", "C&D", "http://h/c.png"));
    }

    @Test
    public void streamUrlCarriesTheKeyWhenTheConfigAsksForIt() throws Exception {
        Gson gson = new Gson();
        Station station = gson.fromJson("{\"url\": \"" + BASE + "/stream/rock\"}", Station.class);
        Field config = RadioTelveniaApplication.class.getDeclaredField("radioResult");
        config.setAccessible(true);
        Object savedConfig = config.get(null);
        String savedKey = RadioTelveniaApplication.wasKey;
        try {
            RadioTelveniaApplication.wasKey = "k+1/2";
            config.set(null, gson.fromJson("{\"wasKeyRequired\": false}", AppConfig.class));
            assertEquals(BASE + "/stream/rock", UrlBuilder.buildStreamUrl(station));
            config.set(null, gson.fromJson("{\"wasKeyRequired\": true}", AppConfig.class));
            assertEquals(BASE + "/stream/rock?key=k%2B1%2F2", UrlBuilder.buildStreamUrl(station));
            station.url = BASE + "/video/tv?seconds=30";
            assertEquals(BASE + "/video/tv?seconds=30&key=k%2B1%2F2", UrlBuilder.buildStreamUrl(station));
        } finally {
            config.set(null, savedConfig);
            RadioTelveniaApplication.wasKey = savedKey;
        }
    }

    @Test
    public void cookiesOutliveTheStoreInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URI uri = new URI(BASE + "/api/radio/x");
        HttpCookie kept = new HttpCookie("session", "abc");
        kept.setDomain("127.0.0.1");
        kept.setPath("/");
        kept.setMaxAge(3600);
        new PersistentCookieStore(context).add(uri, kept);

        List<HttpCookie> cookies = new PersistentCookieStore(context).get(uri);
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).getValue());

        new PersistentCookieStore(context).removeAll();
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }

    @Test
    public void bitmapSurvivesGson() {
        Gson gson = new Gson();
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        String json = gson.toJson(new BitmapDataObject(bitmap));
        Bitmap back = gson.fromJson(json, BitmapDataObject.class).getBitmap();
        assertEquals(3, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }

    @Test
    public void colourRules() {
        // RGB scaled and capped at 255, alpha kept.
        assertEquals(Color.rgb(200, 255, 100), ImageUtils.manipulateColor(Color.rgb(100, 200, 50), 2f));
        assertEquals(0x80081018, ImageUtils.manipulateColor(0x80102030, 0.5f));
        // Alpha scaled, RGB kept.
        assertEquals(0x33336699, ImageUtils.adjustAlpha(0xFF336699, 0.2f));
    }

    @Test
    public void orientationIsRoundedAndOnlyChangesAreTold() {
        OrientationManager manager = OrientationManager.getInstance();
        List<Integer> told = new ArrayList<>();
        OrientationManager.OrientationListener listener = told::add;
        manager.addListener(listener);
        manager.onAngleChanged(0);
        told.clear();
        for (int angle : new int[]{100, 95, 350, -1, 181, 280, 314}) {
            manager.onAngleChanged(angle);
        }
        manager.removeListener(listener);
        assertEquals(List.of(90, 0, 180, 270), told);
    }

    @Test
    public void parseJsonGivesAnEmptyObjectForBadText() {
        assertEquals(0, ImageUtils.parseJson("<html>not json</html>").length());
        assertEquals(1, ImageUtils.parseJson("{\"a\":1}").optInt("a"));
    }
}
