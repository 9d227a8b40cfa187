package app.mdm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ads.ema.service.DeviceManagementService;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import scheduler.SchedulerProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the device-management agent stand-in so EmaServiceClient can bind to it, and connects.
 */
final class EmaTestDevice {
    static final SchedulerProvider SYNC = new SchedulerProvider() {
        @Override
        public Scheduler main() {
            return Schedulers.trampoline();
        }

        @Override
        public Scheduler io() {
            return Schedulers.trampoline();
        }

        @Override
        public Scheduler computation() {
            return Schedulers.trampoline();
        }
    };

    final Application app = RuntimeEnvironment.getApplication();
    final DeviceManagementService.Agent agent = new DeviceManagementService.Agent();
    final EmaServiceClient client;

    EmaTestDevice() {
        ComponentName service = new ComponentName("com.amazon.ads.ema.sys",
                "com.amazon.ads.ema.service.DeviceManagementService");
        Intent intent = new Intent().setComponent(service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app).grantPermissions("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, agent);
        client = new EmaServiceClient(app, SYNC);
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
