package com.melrizo.player.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text shown over the info bar: show sets and reveals it, hide removes it.
 */
public class OverlayTextView extends AppCompatTextView {
    public OverlayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String text) {
        setText(text);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
        setText(null);
    }
}
