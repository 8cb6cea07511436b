/*
 * Describes a social media screen button only by its type string, set once through the builder.
 */
package com.telvenia.radioxdevel.models;

/**
 * A button of the social media screen; type names the network ("facebook", "twitter", "tiktok",
 * "youtube", "instagram") or the screen's own "selfie" and "whatsapp".
 */
public class KissKissItem {

    public String type;

    public static class Builder {
        private final KissKissItem item = new KissKissItem();

        /**
         * The builder is the only way to set a type; the object the builder holds is the one build
         * returns.
         */
        public static Builder ofType(String type) {
            Builder builder = new Builder();
            builder.item.type = type;
            return builder;
        }

        public KissKissItem build() {
            // Each call returns the same object, so later builds are not separate copies.
            return item;
        }
    }
}
