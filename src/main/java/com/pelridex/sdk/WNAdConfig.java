/*
 * Holds the SDK's start-up settings: a context, an app id, a channel, and the debug and
 * multi-process flags. Only Builder.build() fills a config, and it copies the builder's current
 * values, so each build gives an independent snapshot. The config itself has no setters. Fields
 * never set stay null or false.
 */
package com.pelridex.sdk;

import android.content.Context;

/**
 * The app's settings for the SDK, built through Builder.
 */
public class WNAdConfig {
    private Context context;
    private String appId;
    private String channel;
    private boolean debug;
    /**
     * The getters only return what build() copied. Nothing here checks for a null context or app
     * id, and the SDK's initialise accepts a config without a context, as the tests show.
     */
    private boolean multiProcess;

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isMultiProcess() {
        return multiProcess;
    }

    /**
     * Each setter returns the same builder, so calls can be chained. A builder can be reused:
     * calling build() again after more setters gives a second config and leaves the first one as
     * it was.
     */
    public static class Builder {
        private Context context;
        private String appId;
        private String channel;
        private boolean debug;
        private boolean multiProcess;

        public Builder setContext(final Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(final String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(final String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setDebug(final boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setMultiProcess(final boolean multiProcess) {
            this.multiProcess = multiProcess;
            return this;
        }

        /**
         * Copies each field into a new config, so later Builder calls do not change configs
         * already built.
         */
        public WNAdConfig build() {
            final WNAdConfig config = new WNAdConfig();
            config.context = this.context;
            config.appId = this.appId;
            config.channel = this.channel;
            config.debug = this.debug;
            config.multiProcess = this.multiProcess;

            return config;
        }
    }
}
