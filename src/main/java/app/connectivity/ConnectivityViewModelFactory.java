/*
 * Creates ConnectivityViewModel with the device UUID its constructor needs, which the default
 * no-argument creation cannot supply. A requested class to which ConnectivityViewModel is not
 * assignable throws IllegalArgumentException.
 */
package app.connectivity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ConnectivityViewModelFactory implements ViewModelProvider.Factory {

    private final String uuid;

    public ConnectivityViewModelFactory(String uuid) {
        this.uuid = uuid;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(ConnectivityViewModel.class)) {
            //noinspection unchecked
            return (T) new ConnectivityViewModel(uuid);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
