package app.di;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.melrizo.player.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start builds the object graph once and fills App's fields from it. */
@RunWith(RobolectricTestRunner.class)
public class AppGraphTest {

    @Test
    public void appStartFillsEveryFieldWithTheGraphsSharedInstance() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppComponent graph = app.getComponent();

        assertSame(app, graph.getContext());
        assertSame(graph.getStorage(), app.featureFlags);
        assertSame(graph.getDispatchers(), app.clock);
        assertSame(graph.getApiClient(), app.sessionStore);
        assertSame(graph.getSyncManager(), app.sessionManager);
        assertSame(graph.getDisplayUtils(), app.preferences);
        assertSame(graph.getDataSource(), app.playerController);
        assertSame(graph.getDeviceController(), app.storageHelper);
        assertSame(graph.getCacheStore(), app.cacheManager);
        assertSame(graph.getPreferences(), app.deviceInfo);
        assertSame(graph.getLocalStore(), app.appConfig);
        assertSame(graph.getAnalytics(), app.eventBus);
        assertSame(graph.getRequestProxy(), app.requestProxy);
        assertSame(graph.getAppConfig(), app.updateScheduler);
        assertSame(graph.getCacheDatabase(), graph.getCacheDatabase());
        assertSame(graph.getSessionManager(), graph.getSessionManager());

        assertNotNull(app.emaClient);
        assertNotNull(app.dataSource);
        assertNotNull(app.settingsRepository);
        assertNotNull(app.timeSource);
        assertNotNull(app.restDataDomain);
        assertNotNull(app.analyticsTracker);
        assertNotNull(app.serverClock);
        assertNotNull(app.networkClient);
    }
}
