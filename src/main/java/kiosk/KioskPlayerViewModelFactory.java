package kiosk;

import android.content.Context;

import androidx.lifecycle.A_2;
import androidx.lifecycle.ViewModel;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.view.kioskplayer.KioskPlayerViewModel;
import com.melrizo.player.vo.KioskPlayer;

import scheduling.SchedulerProvider;

import autoupdate.AutoUpdateRepository;

/**
 * Builds every view model from the six dependencies fixed at construction.
 */
public class KioskPlayerViewModelFactory extends A_2.c_2 {
  private final Context context;
  private final SchedulerProvider repository;
  private final AutoUpdateRepository settings;
  private final RequestProxy requestProxy;
  private final CacheDatabase cacheDatabase;
  private final KioskPlayer kioskPlayer;

  public KioskPlayerViewModelFactory(
    Context context,
    SchedulerProvider repository,
    AutoUpdateRepository settings,
    RequestProxy requestProxy,
    CacheDatabase cacheDatabase,
    KioskPlayer kioskPlayer
  ) {
    this.context = context;
    this.repository = repository;
    this.settings = settings;
    this.requestProxy = requestProxy;
    this.cacheDatabase = cacheDatabase;
    this.kioskPlayer = kioskPlayer;
  }

  @Override
  public ViewModel a(Class modelClass) {
    // The requested class is never checked, so every request gets a new KioskPlayerViewModel.
    return new KioskPlayerViewModel(context, repository, settings, requestProxy, cacheDatabase, kioskPlayer);
  }
}
