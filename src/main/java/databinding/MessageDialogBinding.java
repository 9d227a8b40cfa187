package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_message.xml. */
public class MessageDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final TextView messageText;
    public final Button actionButton;

    public MessageDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        messageText = root.findViewById(R.id.message_text);
        actionButton = root.findViewById(R.id.action_button);
    }

    @Override
    protected void executeBindings() {
    }
}
