package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_tutorial.xml, as DataBinderMapperImpl makes it; its views are declared in TutorialBinding. */
public class DialogTutorialBinding extends TutorialBinding {

    public DialogTutorialBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
