package app.bluetooth;

import com.melrizo.player.vo.Device;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import scheduler.SchedulerProvider;

/**
 * Interrogates newly seen devices over GATT, one at a time (20 s each at most), and reports every
 * finished session, valid or not, on connectedSessions(). A new scan cycle drops the devices still
 * waiting.
 */
public class DeviceConnector {
    private final SchedulerProvider schedulers;
    private final PublishSubject<DeviceSession> connected = PublishSubject.create();
    private final Deque<DeviceSession> queue = new ArrayDeque<>();
    private DeviceSession current;
    private Disposable running;
    private boolean started;
    private Device device;

    public DeviceConnector(SchedulerProvider schedulers) {
        this.schedulers = schedulers;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Observable<DeviceSession> connectedSessions() {
        return connected;
    }

    public synchronized void start() {
        started = true;
        next();
    }

    public synchronized void stop() {
        started = false;
        queue.clear();
        if (running != null) running.dispose();
        running = null;
        if (current != null) current.close();
        current = null;
    }

    public synchronized void onScanCycle() {
        queue.clear();
    }

    public synchronized void connect(DeviceSession session) {
        queue.add(session);
        next();
    }

    private synchronized void next() {
        if (!started || current != null || queue.isEmpty()) return;
        DeviceSession session = queue.poll();
        current = session;
        running = session.connectCompletable()
                .timeout(20, TimeUnit.SECONDS, schedulers.computation())
                .subscribe(s -> done(session), e -> done(session));
    }

    private void done(DeviceSession session) {
        session.close();
        synchronized (this) {
            if (current != session) return;
            current = null;
            running = null;
        }
        if (session.connection != null) connected.onNext(session);
        next();
    }
}
