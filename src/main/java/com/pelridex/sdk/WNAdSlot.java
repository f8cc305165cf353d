/*
 * Carries the request parameters for one ad slot: id, deep-link support, requested ad count and
 * orientation. It can be filled through setters or through a chained `Builder` that copies its
 * values into a new instance. Neither path validates anything, so unset fields keep the Java
 * defaults: null id, false flag, zero count.
 */
package com.pelridex.sdk;

public class WNAdSlot {
    //代码位id
    private String slotId;
    // 支持deeplink
    private boolean supportDeekLink;
    //请求广告数量
    private int adCount;
    /**
     * Defaults to 1, the same value the `Builder` constructor sets, so both ways of creating a
     * slot agree.
     */
    private int orientation = 1;

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public boolean isSupportDeekLink() {
        return supportDeekLink;
    }

    public void setSupportDeekLink(boolean supportDeekLink) {
        this.supportDeekLink = supportDeekLink;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    /**
     * Each setter returns the builder so calls can be chained. `build` copies the current values,
     * so one builder can produce several independent slots.
     */
    public static class Builder {
        //代码位id
        private String slotId;
        // 支持deeplink
        private boolean supportDeekLink;
        //请求广告数量
        private int adCount;
        private int orientation;

        public Builder() {
            this.orientation = 1;
        }

        public Builder setSlotId(final String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder setSupportDeekLink(final boolean supportDeekLink) {
            this.supportDeekLink = supportDeekLink;
            return this;
        }

        public Builder setAdCount(final int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setOrientation(final int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Later builder changes do not affect a slot that has already been built, because the
         * values are copied at this point.
         */
        public WNAdSlot build() {
            final WNAdSlot adslot = new WNAdSlot();
            adslot.slotId = this.slotId;
            adslot.supportDeekLink = this.supportDeekLink;
            adslot.adCount = this.adCount;
            adslot.orientation = this.orientation;

            return adslot;
        }
    }
}
