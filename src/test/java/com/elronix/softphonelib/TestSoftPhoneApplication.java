package com.elronix.softphonelib;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric uses this instead of SoftPhoneApplication (convention: "Test" + the manifest's application class,
 * same package, on the test class path). No app code changes.
 *
 * Android installs the manifest's content providers before Application.onCreate();
 * Robolectric 4.18.1 does not (robolectric issue #8461; AndroidTestEnvironment has an
 * installContentProviders switch that nothing turns on). Do what Android does, so that
 * androidx.startup's InitializationProvider initialises WorkManager from the manifest meta-data.
 *
 * WorkManager and androidx.startup's AppInitializer are process-wide singletons, while Robolectric
 * makes a new Application (and data directory) for every test in the same JVM: without the reset
 * below every test would share the first test's WorkManager, Room database and context.
 */
public class TestSoftPhoneApplication extends SoftPhoneApplication {
    @Override
    public void onCreate() {
        resetWorkManagerSingletons();
        getApplicationInfo().processName = getPackageName();  // as Android fills it (no android:process); WorkManager's default-process check reads it
        installManifestContentProviders(this);
        super.onCreate();
    }

    static void installManifestContentProviders(Application app) {
        try {
            PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (pkg.providers == null) return;
            List<ProviderInfo> providers = new ArrayList<>(Arrays.asList(pkg.providers));
            providers.sort(Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                if (!info.enabled) continue;
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);  // calls onCreate()
                for (String authority : info.authority.split(";")) {
                    ShadowContentResolver.registerProviderInternal(authority, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("installing manifest content providers", e);
        }
    }

    static void resetWorkManagerSingletons() {
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) {
            // the previous test's WorkManager: let its queued work finish, end its threads, close its Room db
            drainTaskQueue(previous);
            shutdown(previous.getConfiguration().getExecutor());      // Workers
            drainTaskQueue(previous);                                 // what finished Workers queued
            shutdown(previous.getConfiguration().getTaskExecutor());  // WorkManager's own (Room) tasks
            previous.getWorkDatabase().close();
        }
        setStatic(WorkManagerImpl.class, "sDelegatedInstance");
        setStatic(WorkManagerImpl.class, "sDefaultInstance");
        setStatic(AppInitializer.class, "sInstance");
    }

    private static void drainTaskQueue(WorkManagerImpl workManager) {
        CountDownLatch done = new CountDownLatch(1);
        workManager.getWorkTaskExecutor().executeOnTaskThread(done::countDown);  // serial: runs after the queued tasks
        await(() -> done.await(5, TimeUnit.SECONDS));
    }

    private static void shutdown(Executor executor) {
        if (!(executor instanceof ExecutorService)) return;
        ExecutorService service = (ExecutorService) executor;
        service.shutdown();
        await(() -> service.awaitTermination(5, TimeUnit.SECONDS));
    }

    private interface Wait { boolean await() throws InterruptedException; }

    private static void await(Wait wait) {
        try {
            wait.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void setStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("resetting " + type.getName() + "." + field, e);
        }
    }
}
