/*
 * Base for slides backed by a file, adding a warning toast shown when the file data is not
 * available and the device cache is small.
 */
package app.slide;

import android.content.Context;

import com.melrizo.player.util.ToastUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.view.slide.data.FileSlideData;

import app.health.StringResources;

public abstract class FileSlideFragment<DATA extends FileSlideData> extends SlideFragment<DATA> {
  protected void showLowStorageToast() {
    final Context context = getContext();
    // Needs an attached context, so nothing shows once the fragment is detached.
    if (context != null && !((FileSlideData) slideData).isAvailable()) {
      final int cacheSize = DeviceCapabilities.getCacheSizeMb();
      // The threshold is in megabytes: a 512 MB cache shows the toast, a 2048 MB cache does not.
      if (cacheSize < 1024) {
        ToastUtils.showCenteredToast(
            getContext(),
            context.getResources()
                .getString(StringResources.low_storage_warning));
      }
    }
  }
}
