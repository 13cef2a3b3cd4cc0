// Stand-in for ExoPlayerFactory, which ExoPlayer removed before the served 2.14.2: the one
// factory method the app calls, handed on to the served SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
