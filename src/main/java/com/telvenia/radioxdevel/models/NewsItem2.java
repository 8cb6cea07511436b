/*
 * Holds one video of a podcast episode, read from JSON with every key optional.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A video of a video podcast.
 */
public class NewsItem2 implements Serializable {

    public String title;
    public String imageUrl;
    public String videoUrl;

    NewsItem2(JSONObject json) {
        // Missing keys give "", so none of these fields is null after parsing.
        title = json.optString("Title");
        imageUrl = json.optString("ImageUrl");
        videoUrl = json.optString("VideoUrl");
    }
}
