package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.ModeDialogBinding;

/** Binding of layout/dialog_webview_setting.xml, as DataBinderMapperImpl makes it; its views are declared in ModeDialogBinding. */
public class DialogWebviewSettingBinding extends ModeDialogBinding {

    public DialogWebviewSettingBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
