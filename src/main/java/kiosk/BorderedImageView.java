/*
 * Image view with equal padding on every side over a fixed background resource. It can show a
 * drawable inset inside a transparent oval ring of a given colour and stroke width.
 */
package kiosk;

import app.health.ResourceIdsL;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.widget.AppCompatImageView;

public class BorderedImageView extends AppCompatImageView {
  public BorderedImageView(Context context, int padding) {
    super(context);
    applyPadding(padding);
  }

  private void applyPadding(int padding) {
    setPadding(padding, padding, padding, padding);
    setBackgroundResource(ResourceIdsL.iconBackground);
  }

  public void setBorderDrawable(int srcRes, int color, int strokeWidth, int padding) {
    Drawable src = getContext().getDrawable(srcRes);
    GradientDrawable border = new GradientDrawable();
    border.setShape(GradientDrawable.OVAL);
    border.setColor(Color.TRANSPARENT);
    border.setStroke(strokeWidth, color);
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{border, src});
    // Only layer 1, the source drawn over the ring, is inset. With padding 8 the image sits 8
    // pixels inside the ring on each side.
    layerDrawable.setLayerInset(1, padding, padding, padding, padding);
    setImageDrawable(layerDrawable);
  }
}
