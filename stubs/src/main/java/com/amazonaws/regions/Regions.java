// Stand-in for the AWS Mobile SDK for Android (aws-android-sdk-core), which is not served here:
// an AWS region by name. Nothing here reaches AWS, so the name is not used.
package com.amazonaws.regions;

public final class Regions {

    private Regions() {
    }

    public static Regions fromName(String name) {
        return new Regions();
    }
}
