package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_tutorial.xml. */
public class TutorialBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final TextView messageText;
    public final Button okButton;
    public final Button countdownButton;

    public TutorialBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        messageText = root.findViewById(R.id.message_text);
        okButton = root.findViewById(R.id.ok_button);
        countdownButton = root.findViewById(R.id.countdown_button);
    }

    @Override
    protected void executeBindings() {
    }
}
