/*
 * Static setters that assign the three injected fields of SplitScreenFragment.
 * SplitScreenComponent calls them during inject, and they sit in the same package because those
 * fields are package-private.
 */
package app.splitscreen.di;

import android.content.Context;

import playback.PlaybackTracker;

import scheduler.SchedulerProvider;

public abstract class SplitScreenFragmentInjector {
  public static void setPlaybackLogger(SplitScreenFragment instance, PlaybackTracker playbackLogger) {
    instance.playbackLogger = playbackLogger;
  }

  public static void setContext(SplitScreenFragment instance, Context context) {
    instance.context = context;
  }

  public static void setDownloadManager(SplitScreenFragment instance, SchedulerProvider downloadManager) {
    instance.downloadManager = downloadManager;
  }
}
