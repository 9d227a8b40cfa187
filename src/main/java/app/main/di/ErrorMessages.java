/*
 * Resolves a numeric error code to a localized message through the application singleton's
 * resources, so that singleton must already exist when it is called.
 */
package app.main.di;

import app.health.StringResources;

import com.melrizo.player.App;

/**
 * Maps an error code to its user-facing message.
 */
public abstract class ErrorMessages {

    public static String getErrorMessage(int errCode) {
        switch (errCode) {
            case 1:
                return App.getInstance().getString(StringResources.error_message_1);
            case 2:
                return App.getInstance().getString(StringResources.error_message_2);
            case 3:
                return App.getInstance().getString(StringResources.error_message_3);
            // Any other code, including 0 or a negative value, gets the generic message.
            default:
                return App.getInstance().getString(StringResources.error_message_0);
        }
    }
}
