/*
 * Single callback that receives a KioskPlayerFragment through onPlayerReady.
 */
package kiosk;

import com.melrizo.player.view.kioskplayer.KioskPlayerFragment;

public interface PlayerListener {
  void onPlayerReady(KioskPlayerFragment f);
}
