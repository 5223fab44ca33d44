package com.velvevan.songs.lasthits;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part under Robolectric, which only records what an app starts: launches the manifest's
 * launcher activity, delivers each started intent to its service (one instance per class, gone
 * once it stops itself), connects bindService to that service's binder, runs AsyncTasks on a pool
 * it watches, and runs the loopers until the app settles. By default every media source plays
 * for two seconds.
 */
public final class Host {
    private static Host current;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final Map<Looper, AtomicBoolean> markers = new HashMap<>();
    private int startId;

    public Host() {
        current = this;
        // A fresh process: no receivers or cache maps of an earlier run.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the launcher intent of the manifest, as the home screen does, and settles. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /**
     * A configuration change as Android makes it: the state saved, a new activity restored from it,
     * and the managed dialog that was showing shown again, which Robolectric's showDialog skips.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public <T extends Activity> ActivityController<T> rotate(ActivityController<T> old) {
        Bundle state = new Bundle();
        Integer dialogId = shadowOf(old.get()).getLastShownDialogId();
        Dialog dialog = (dialogId != null ? shadowOf(old.get()).getDialogById(dialogId) : null);
        old.pause().stop().saveInstanceState(state).destroy();

        ActivityController<T> rotated = Robolectric.buildActivity((Class<T>) old.get().getClass(), old.getIntent()).setup(state);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            rotated.get().showDialog(dialogId);
        }
        settle();
        return rotated;
    }

    /** The user's answer to the activity's pending permission request, as the system returns it. */
    public void answerPermissions(Activity activity, int requestCode, String permission, boolean granted) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1});
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, requestCode, data);
        settle();
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return (controller != null ? (T) controller.get() : null);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> obtain(Intent intent) {
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);

        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private boolean bind(final Intent intent, final ServiceConnection connection) {
        final IBinder binder = obtain(intent).get().onBind(intent);
        final ComponentName name = intent.getComponent();

        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    /** Runs everything the app set going until nothing is left to do. */
    public void settle() {
        settleUntil(() -> false);
    }

    /**
     * Runs the app until the condition holds or nothing is left to do. Background loopers and tasks
     * run on their own threads meanwhile; a looper is done once a marker posted behind its work
     * has run and nothing is queued after it.
     */
    public void settleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;

        while (System.currentTimeMillis() < deadline) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }

            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = obtain(intent);
                lastStartIds.put(intent.getComponent().getClassName(), ++startId);
                controller.withIntent(intent).startCommand(0, startId);
                busy = true;
            }
            boolean waiting = runningTasks.get() > 0;
            Collection<Looper> running = ShadowLooper.getAllLoopers();
            for (Looper looper : markers.keySet()) {
                // A looper that quit while busy is left to finish its message.
                waiting |= (!running.contains(looper) && looper.getThread().isAlive());
            }
            for (Looper looper : running) {
                AtomicBoolean marker = markers.get(looper);
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive() || (marker != null && marker.get() && shadowOf(looper).isIdle())) {
                    continue;
                }
                if (marker == null || marker.get()) {
                    AtomicBoolean next = new AtomicBoolean();
                    new Handler(looper).post(() -> next.set(true));
                    markers.put(looper, next);
                }
                waiting = true;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
                int stopId = shadowOf(entry.getValue().get()).getStopSelfId();
                if (shadowOf(entry.getValue().get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
                    services.remove(entry.getKey()).destroy();
                    busy = true;
                    break;
                }
            }
            if (waiting) {
                sleep();
            } else if (!busy) {
                return;
            }
        }
        throw new AssertionError("The app did not settle");
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends an app's bindService to the Host; named in robolectric.properties. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return current.bind(intent, connection);
        }
    }
}
