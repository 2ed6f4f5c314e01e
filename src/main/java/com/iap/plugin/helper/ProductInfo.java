/*
 * Immutable value object for one payment request. The Builder takes the two required ids in its
 * constructor and the optional name, tid and bpInfo through chained setters, and build copies all
 * five into final fields. Fields never set stay null, and a later setter call on the builder
 * doesn't change an object already built.
 */
package com.iap.plugin.helper;

/**
 * The product of one payment request, built with Builder.
 */
public final class ProductInfo {
    private final String appId;
    private final String productId;
    private final String productName;
    private final String tid;
    private final String bpInfo;

    private ProductInfo(Builder builder) {
        this.appId = builder.appId;
        this.productId = builder.productId;
        this.productName = builder.productName;
        this.tid = builder.tid;
        this.bpInfo = builder.bpInfo;
    }

    public String getAppId() {
        return appId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTid() {
        return tid;
    }

    public String getBpInfo() {
        return bpInfo;
    }

    /** No request names a game user, so none is sent. */
    public String getGameUserId() {
        return null;
    }

    /**
     * Fixed false for every ProductInfo, whatever the builder was given.
     */
    public boolean isPromotionApplicable() {
        return false;
    }

    public static final class Builder {
        private final String appId;
        private final String productId;
        private String productName;
        private String tid;
        private String bpInfo;

        /**
         * Both ids are fixed here and can't change afterwards. No null check is made, so a null id
         * passes through to the built object.
         */
        public Builder(String appId, String productId) {
            this.appId = appId;
            this.productId = productId;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setTid(String tid) {
            this.tid = tid;
            return this;
        }

        public Builder setBpInfo(String bpInfo) {
            this.bpInfo = bpInfo;
            return this;
        }

        public ProductInfo build() {
            return new ProductInfo(this);
        }
    }
}
