package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_storage.xml. */
public class StorageBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final ListView storageList;
    public final CheckBox externalStorageCheck;
    public final LinearLayout externalPathLayout;
    public final TextView externalPathText;
    public final Button closeButton;

    public StorageBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        storageList = root.findViewById(R.id.storage_list);
        externalStorageCheck = root.findViewById(R.id.external_storage_check);
        externalPathLayout = root.findViewById(R.id.external_path_layout);
        externalPathText = root.findViewById(R.id.external_path_text);
        closeButton = root.findViewById(R.id.close_button);
    }

    @Override
    protected void executeBindings() {
    }
}
