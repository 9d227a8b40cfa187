/*
 * Shows a slide with a fixed blank layout and binds nothing into it. newInstance packs the slide
 * data and both positions into arguments for the base class to read back.
 */
package app.slide;

import android.os.Bundle;
import android.view.View;

import com.melrizo.player.view.slide.data.BlankSlideData;

import app.health.LayoutResources;

public class BlankSlideFragment extends SlideFragment<BlankSlideData> {

  public static BlankSlideFragment newInstance(
      BlankSlideData slideData, int position, int realPosition) {
    BlankSlideFragment fragment = new BlankSlideFragment();
    // The arguments must come from createArguments so that onCreate finds the data and the positions.
    Bundle args = createArguments(slideData, position, realPosition);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return LayoutResources.fragment_blank_slide;
  }

  @Override
  protected void onViewBound(final View v) {
    // Do nothing here
  }

  @Override
  public boolean isLoaded() {
    // Always false, so a blank slide never reports itself as loaded.
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
