// Stand-in for the PlayHaven SDK (not served): only how content was dismissed.
package com.playhaven.android.view;

public class PlayHavenView {

    public enum DismissType {
        Launch, OptIn, Purchase, Reward
    }
}
