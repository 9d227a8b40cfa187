package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.view.main.OverlayTextView;

/** Binding of layout/info_bar.xml (included in activity_main). */
public class InfoBarBinding extends ViewDataBinding {
    public final InfoPanelBinding timePanel;
    public final InfoPanelBinding statusPanel;
    public final InfoPanelBinding titlePanel;
    public final OverlayTextView overlayText;

    public InfoBarBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        timePanel = new InfoPanelBinding(component, root.findViewById(R.id.time_panel));
        statusPanel = new InfoPanelBinding(component, root.findViewById(R.id.status_panel));
        titlePanel = new InfoPanelBinding(component, root.findViewById(R.id.title_panel));
        overlayText = root.findViewById(R.id.overlay_text);
    }

    @Override
    protected void executeBindings() {
    }
}
