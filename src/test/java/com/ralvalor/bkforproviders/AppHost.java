/*
 * Replays a text script against the hosted app, one step per line, and prints a transcript. The
 * first word of each line picks a simulated Android event (a fix, leaving or returning to the
 * screen, the notification's stop action, an idle-mode change); any other word names a module
 * method, which is called as JavaScript would call it. Blank lines and lines starting with # are
 * skipped. After every step that runs, the main looper is drained, OkHttp posts are waited for,
 * and the service's foreground state is copied into the shadow ActivityManager. Then the stored
 * tracking data, the update flag and the notification are printed; a step that throws is reported
 * and gets no such report.
 */
package com.ralvalor.bkforproviders;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import com.facebook.react.bridge.ReactMethod;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The app in its host, run on a script a step a line (README, "Run"); left out of the default test run:
 * mvn -q test -Dtest=AppHost -Dscript=examples/session.txt
 */
public class AppHost extends HostedApp {
    @Before
    @Override
    public void launch() {
        // Set before the host launches, so every Log line goes into the transcript. That includes
        // launch-time lines and the JavaScript calls that the stub context logs.
        ShadowLog.stream = System.out;
        // JUnit runs only this override and not the shadowed superclass method, so the host must
        // be built here explicitly.
        super.launch();
    }

    @Test
    public void runScript() throws Exception {
        // The file path comes from -Dscript, and all lines are read before any step runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Splits into at most two parts: "fix 1.5 2.5" gives "fix" and "1.5 2.5". A blank line
            // trims to "" and yields one empty word, so it is skipped below.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? words[1] : "";
            try {
                step(words[0], rest);
            } catch (Exception e) {
                System.out.println("  skipped: " + e);
                continue;
            }
            // Runs the main-thread work the step posted, such as callbacks and broadcasts, before
            // any state is read.
            shadowOf(Looper.getMainLooper()).idle();
            awaitPosts();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // Counts as foreground only if a foreground notification was posted and the foreground
            // state was not stopped after it.
            boolean foreground = notification != null && !shadowOf(service).isForegroundStopped();
            // Done after every step, so app code that lists running services sees the same state
            // the shadow service shows.
            tellActivityManager(foreground);
            System.out.println("  tracking data: " + TrackingPreferences.getTrackingData(app));
            System.out.println("  updates requested: " + TrackingPreferences.isRequestingLocationUpdates(app));
            // Prints the title, text and first action label of the last foreground notification,
            // or "none".
            System.out.println("  foreground notification: " + (foreground ? notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "]" : "none"));
        }
    }

    private void step(String word, String rest) throws Exception {
        switch (word) {
            case "fix":
                // Expects latitude then longitude, as in "fix 1.5 2.5".
                String[] point = rest.split("\\s+");
                fix(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                break;
            case "leave":
                leave();
                break;
            case "return":
                comeBack();
                break;
            case "tap-stop":
                tapStop();
                break;
            case "idle":
                // Prints whether the idle-mode broadcast led to a start of some service.
                System.out.println("  service started: " + (idleModeChanges() != null));
                break;
            default:
                // Any other word is taken as a module method name, for example "initPause" or
                // "initOnTheWay" followed by JSON.
                callFromJavaScript(word, rest);
        }
    }

    /** As JavaScript calls a @ReactMethod of BKForegroundManager, reached through the React context. */
    private void callFromJavaScript(String name, String rest) throws Exception {
        // Takes the first public method with this name that carries @ReactMethod; overloads are
        // not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                // A one-parameter method gets the whole rest as one argument, so a JSON string
                // with spaces stays whole. Otherwise the rest is split on whitespace, and an empty
                // rest gives no arguments.
                String[] words = types.length == 1 ? new String[]{rest} : rest.isEmpty() ? new String[0] : rest.split("\\s+");
                Object[] args = new Object[words.length];
                for (int i = 0; i < words.length; i++) {
                    // Only boxed Integer and Boolean parameters are parsed. For a method taking
                    // (Integer, Boolean), "7 false" becomes 7 and false; a parameter of any other
                    // type gets the word as a String.
                    args[i] = types[i] == Integer.class ? Integer.valueOf(words[i])
                            : types[i] == Boolean.class ? Boolean.valueOf(words[i]) : words[i];
                }
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so the transcript's "skipped:" line shows
                    // the module's own exception.
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        // Reached when no method matched; runScript prints this as a skipped step.
        throw new IllegalArgumentException("no such step");
    }

    /** Android lists a running service as foreground while it is. */
    private void tellActivityManager(boolean foreground) {
        // Builds one entry for BKForegroundService with the given flag. setServices replaces the
        // whole list, so no earlier entry is kept.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BKForegroundService.class);
        info.foreground = foreground;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }
}
