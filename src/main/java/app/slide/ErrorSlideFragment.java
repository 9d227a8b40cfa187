/*
 * Shows a slide whose layout holds a single text view filled with the message carried by its error
 * data, read back from the arguments set in newInstance.
 */
package app.slide;

import app.health.IdResources;
import app.health.LayoutResources;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrizo.player.view.slide.data.ErrorSlideData;

public class ErrorSlideFragment extends SlideFragment<ErrorSlideData> {

  public static ErrorSlideFragment newInstance(
      ErrorSlideData slideData, int position, int realPosition) {
    ErrorSlideFragment fragment = new ErrorSlideFragment();
    Bundle args = createArguments(slideData, position, realPosition);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return LayoutResources.fragment_error_slide;
  }

  @Override
  protected void onViewBound(final View v) {
    TextView errorView = v.findViewById(IdResources.error_text);
    // The layout must contain a view with the error_text id, otherwise findViewById returns null
    // and setText throws; the text is set once, when the view is bound.
    errorView.setText(((ErrorSlideData) slideData).message);
  }

  @Override
  public boolean isLoaded() {
    // Always false, like the blank slide.
    return false;
  }
}
