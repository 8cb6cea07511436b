package com.telvenia.radioxdevel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The parsers' rules on the server's data (stubs/data), and the favorites. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    private static JSONObject data(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data", path)), "UTF-8"));
    }

    private static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.name);
        }
        return names;
    }

    @Test
    public void configReadsMissingKeysAsEmptyAndMissingRequiredOnesAsErrors() throws Exception {
        AppConfig full = AppConfig.Parser.parse(data("radio/YOUR_RADIO_ID.json")).getResult();
        // The channels are the AudioLive and VideoLive entries in order, not the section buttons.
        assertEquals(Arrays.asList("Radio Uno", "Radio Due", "Radio Tre", "Tele Uno"), names(full.getAllChannels()));
        assertEquals(3, full.getAudioChannels().size());
        assertEquals("News", full.getStationAt(4).type);
        assertEquals(5, full.getStation().getKissKissItems().size());
        assertTrue(full.settings.getJson().optBoolean("IsGeoStream"));

        JSONObject json = data("radio/basic.json");
        json.remove("AdMobId");
        AppConfig basic = AppConfig.Parser.parse(json).getResult();
        assertNull(basic.getAdMobId());
        assertEquals("", basic.getBannerUrl());
        assertFalse(basic.isWasKeyRequired());
        assertNull(basic.getPodcastStation());
        assertEquals(3, basic.settings.gridColumnsCount);
        assertFalse(basic.settings.getJson().optBoolean("IsGeoStream"));
        assertTrue(basic.getStation().getKissKissItems().isEmpty());
        // Equal when the server sent the same JSON, whenever it was parsed.
        assertEquals(basic, AppConfig.Parser.parse(json).getResult());
        assertNotEquals(full, basic);

        // fetchRadioResult catches JSONException: a missing required key must give it.
        for (String key : new String[]{"Name", "LogoUrl", "Theme", "Update", "Settings", "ContactInfo", "Station", "ChannelGroups"}) {
            JSONObject broken = data("radio/basic.json");
            broken.remove(key);
            assertThrows(key, JSONException.class, () -> AppConfig.Parser.parse(broken));
        }
        JSONObject noColour = data("radio/basic.json");
        noColour.getJSONObject("Settings").remove("ToolbarColor");
        assertThrows(JSONException.class, () -> AppConfig.Parser.parse(noColour));
    }

    @Test
    public void podcastsBySeriesThenCategoryAndByCategoryAlone() throws Exception {
        JSONObject feed = data("files/podcasts.json");
        // Both series get a category "Interviste".
        feed.getJSONArray("Groups").getJSONObject(1).getJSONArray("Groups").getJSONObject(0).put("Name", "Interviste");

        TreeMap<String, TreeMap<String, ArrayList<Podcast>>> series = Podcast.parseSeries(feed);
        assertEquals(Arrays.asList("Mattina Insieme", "Sera Musica"), new ArrayList<>(series.keySet()));
        ArrayList<Podcast> rubriche = series.get("Mattina Insieme").get("Rubriche");
        Podcast recipes = rubriche.get(0);
        assertEquals("podcast_id~Mattina Insieme~Rubriche~0", recipes.mediaId);
        assertTrue(recipes.subcategoryThumbnailUrl.endsWith("series_mattina.png"));
        assertTrue(recipes.categoryThumbnailUrl.endsWith("category_rubriche.png"));
        // A video episode gets no media id; the song an episode stands for is read.
        assertEquals("", rubriche.get(1).mediaId);
        assertEquals("Aurora Lane", series.get("Sera Musica").get("Interviste").get(1).songInfo.artist);

        TreeMap<String, ArrayList<Podcast>> categories = Podcast.parseCategories(feed);
        assertEquals(Arrays.asList("Interviste", "Rubriche"), new ArrayList<>(categories.keySet()));
        ArrayList<Podcast> interviews = categories.get("Interviste");
        assertEquals(5, interviews.size());
        assertEquals("podcast_id~Sera Musica~Interviste~1", interviews.get(4).mediaId);
        assertNotEquals(interviews.get(0), interviews.get(3));

        Podcast clips = Podcast.parseCategories(data("files/videopodcasts.json")).get("Videoclip").get(0);
        assertEquals(2, clips.getVideos().size());
        // A one-level feed is not a podcast feed: the error the callers catch.
        assertThrows(JSONException.class, () -> Podcast.parseSeries(data("files/news.json")));
    }

    @Test
    public void feedsKeepTheServersOrderAndWrongShapesGiveJSONException() throws Exception {
        Map<String, ArrayList<PlanningItem>> week = PlanningItem.parseByDay(data("files/planning.json"));
        assertEquals(Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun"), new ArrayList<>(week.keySet()));
        assertTrue(week.containsKey(PlayFragment.getCurrentDayKey()));
        // A day the feed leaves out is an empty day, not the one before it.
        assertEquals(0, PlanningItem.parseByDay(new JSONObject("{\"Groups\": []}")).get("sat").size());
        PlanningItem afternoon = week.get("mon").get(3);
        assertEquals("", afternoon.imageUrl);
        assertTrue(afternoon.fallbackThumbnailUrl.endsWith("show_fallback.png"));

        assertEquals(Arrays.asList("Top 5", "Italia"), new ArrayList<>(ChartEntry.parseAll(data("files/charts.json")).keySet()));
        ArrayList<ChartEntry> top = ChartEntry.parseAll(data("files/charts.json")).get("Top 5");
        assertNull(top.get(0).detailEnabled);
        assertFalse(top.get(4).detailEnabled);
        // A song-info answer is a known song only when Found; a metadata provider's always is.
        JSONObject unknown = new JSONObject("{\"Found\": false, \"Artist\": \"A\", \"Title\": \"T\"}");
        assertFalse(ChartEntry.fromJson(unknown, false).hasInfo);
        assertTrue(ChartEntry.fromJson(unknown, true).hasInfo);
        assertEquals(Arrays.asList("Attualità", "Sport"), new ArrayList<>(NewsItem.fromJson(data("files/news.json")).keySet()));

        String[] wrong = {"{}", "{\"Groups\": {}}", "{\"Groups\": [{\"Items\": []}]}", "{\"Groups\": [{\"Name\": \"mon\", \"Items\": [1]}]}",
                "{\"Groups\": [{\"Name\": \"mon\", \"Items\": [{\"Description\": \"No title\"}]}]}"};
        for (String text : wrong) {
            JSONObject json = new JSONObject(text);
            assertThrows(text, JSONException.class, () -> PlanningItem.parseByDay(json));
            assertThrows(text, JSONException.class, () -> ChartEntry.parseAll(json));
            assertThrows(text, JSONException.class, () -> NewsItem.fromJson(json));
            assertThrows(text, JSONException.class, () -> Podcast.parseCategories(json));
        }
        assertThrows(JSONException.class, () -> Banner.parseDashboardBanners(new JSONObject("{\"Banners\": []}")));
        assertThrows(JSONException.class, () -> FrequencyItem.parseList(new JSONObject("{}")));
    }

    @Test
    public void favoritesAreAddedRemovedAndReadBackOnTheNextStart() throws Exception {
        RadioTelveniaApplication app = (RadioTelveniaApplication) RuntimeEnvironment.getApplication();
        restart(app);
        assertTrue(RadioTelveniaApplication.getFavoriteSongs().isEmpty());

        ChartEntry song = ChartEntry.Builder.create("Aurora Lane", "Morning Light").build();
        ChartEntry other = ChartEntry.Builder.create("Nova Skyline", "Neon Rain").setCoverUrl("cover").build();
        assertTrue(song.addFavorite(app));
        assertTrue(other.addFavorite(app));
        // The same artist and title is the same song, whatever its cover.
        assertFalse(ChartEntry.Builder.create("Aurora Lane", "Morning Light").setCoverUrl("x").build().addFavorite(app));

        restart(app);
        assertEquals(Arrays.asList(song, other), RadioTelveniaApplication.getFavoriteSongs());
        assertEquals("cover", RadioTelveniaApplication.getFavoriteSongs().get(1).coverUrl);
        assertTrue(song.isFavorite());
        assertTrue(song.removeFavorite(app));
        assertFalse(song.removeFavorite(app));
        assertFalse(song.isFavorite());

        restart(app);
        assertEquals(Arrays.asList(other), RadioTelveniaApplication.getFavoriteSongs());
        // Later tests in this JVM share the static list.
        other.removeFavorite(app);
    }

    /** What a new process does with the favorites: the Application reads them back from its preferences. */
    private static void restart(RadioTelveniaApplication app) throws Exception {
        Field favorites = RadioTelveniaApplication.class.getDeclaredField("favoriteSongs");
        favorites.setAccessible(true);
        favorites.set(null, null);
        app.onCreate();
    }
}
