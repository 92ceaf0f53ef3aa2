/*
 * Holds the version server url, which NetUtil.questVersion extends with its query, and an upgrade
 * string.
 */
package com.dorbero.ble.version;

/**
 * 版本服务器地址与升级特征码
 */
public class VersionConfig {
    private String url, upgrade;

    public String getUrl() {
        return url;
    }

    public String getUpgrade() {
        return upgrade;
    }

    public static class Builder {
        private VersionConfig config = new VersionConfig();

        public Builder setUrl(String url) {
            config.url = url;
            return this;
        }

        public Builder setUpgrade(String upgrade) {
            config.upgrade = upgrade;
            return this;
        }

        /**
         * Returns the builder's own instance, so setters called later still change it.
         */
        public VersionConfig build() {
            return config;
        }
    }
}
