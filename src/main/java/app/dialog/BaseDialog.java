package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Inflates the data-binding layout named by getLayoutId and makes its root the content view.
 * binding has the subclass's binding type and is only valid after super.onCreate.
 */
public abstract class BaseDialog<B extends ViewDataBinding> extends Dialog {
    protected B binding;

    public BaseDialog(final Context context) {
        super(context);
    }

    protected abstract int getLayoutId();

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the cancel listener after dismissing drops the dialog's reference to it.
        this.setOnCancelListener(null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView, or
        // the platform throws.
        this.requestWindowFeature(1);
        if (this.getWindow() != null) {
            // Colour 0 is fully transparent, so only the layout's own background shows.
            this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        final LayoutInflater from = LayoutInflater.from(this.getContext());
        final int layoutId = this.getLayoutId();
        this.binding = DataBindingUtil.inflate(from, layoutId, null, false);
        this.setContentView(this.binding.getRoot());
    }
}
