/*
 * Fills two statics before any activity or service runs: the connectivity checker's context and
 * the audio download folder in private storage.
 */
package com.Dravodex.Adam.Songs;

import android.app.Application;

import java.io.File;

/**
 * Gives the connectivity checker its context and the audio cache its folder.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.context = this;
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
    }
}
