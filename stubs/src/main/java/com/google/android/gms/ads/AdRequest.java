/*
 * Stand-in for Google Mobile Ads' AdRequest (its client needs other Play services versions than
 * the location 16 this app uses): what an ad request asks for, logged by the no-fill ad service.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    private final List<String> testDevices;
    private final List<String> keywords;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<String>(builder.testDevices);
        keywords = new ArrayList<String>(builder.keywords);
    }

    @Override
    public String toString() {
        return "{keywords " + keywords + ", test devices " + testDevices + "}";
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private final List<String> keywords = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
