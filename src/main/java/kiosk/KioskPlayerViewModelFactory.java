/*
 * Builds a new KioskPlayerViewModel from the six constructor values on each create call, so a
 * ViewModelProvider can make a view model tied to one KioskPlayer. The requested modelClass is not
 * checked: the unchecked cast always yields a KioskPlayerViewModel, not the requested type.
 */
package kiosk;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.view.kioskplayer.KioskPlayerViewModel;
import com.melrizo.player.vo.KioskPlayer;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

public class KioskPlayerViewModelFactory extends ViewModelProvider.NewInstanceFactory {
  private final Context context;
  /**
   * The field named repository holds a SchedulerProvider, and settings holds an
   * AutoUpdateRepository.
   */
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
  @SuppressWarnings("unchecked")
  public <T extends ViewModel> T create(Class<T> modelClass) {
    return (T) new KioskPlayerViewModel(context, repository, settings, requestProxy, cacheDatabase, kioskPlayer);
  }
}
