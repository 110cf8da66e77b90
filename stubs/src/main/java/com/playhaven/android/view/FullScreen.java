// Stand-in for the PlayHaven SDK (not served): the activity that would show a placement's content
// full screen. Its intent names the placement under "placementTag", which the result carries back.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.playhaven.android.Placement;

public class FullScreen extends Activity {

    public static Intent createIntent(Context context, Placement placement) {
        return new Intent(context, FullScreen.class).putExtra("placementTag", placement.getPlacementTag());
    }
}
