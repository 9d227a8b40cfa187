package app.connectivity;

import status.ConnectivityInfo;

/**
 * The troubleshooting screen as its view model sees it.
 */
public interface ConnectivityView {
    /** The main screen's connection state, or null when the host has none. */
    ConnectivityInfo getNavigator();
}
