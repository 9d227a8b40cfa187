package app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;

/** Binding of layout/downloading_status_lay.xml. */
public class DownloadingStatusLayBinding extends ViewDataBinding {
    public final TextView countText;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public DownloadingStatusLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        countText = root.findViewById(R.id.count_text);
        progressBar = root.findViewById(R.id.progress_bar);
        statusText = root.findViewById(R.id.status_text);
    }

    @Override
    protected void executeBindings() {
    }
}
