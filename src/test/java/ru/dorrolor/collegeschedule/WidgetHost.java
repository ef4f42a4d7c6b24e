/*
 * Runs the widget end to end under Robolectric: it places one widget and, if a schedule file is
 * given, stores it with the group and redraws every widget. It then prints each visible text, taps
 * the widget root and starts the activity the tap asks for. The schedule must be committed and the
 * main looper idled before the view is read.
 */
package ru.dorrolor.collegeschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher, which places the widget, and the app's schedule writer, which
 * stores the schedule and calls updateAllWidgets. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int id = launcher.createWidgets(ScheduleWidgetProvider.class, R.layout.widget_schedule, 1)[0];

        // Without the widget.schedule property the widget is printed as it is first drawn, with no
        // stored schedule.
        String file = System.getProperty("widget.schedule", "");
        if (!file.isEmpty()) {
            String schedule = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            app.getSharedPreferences(ScheduleWidgetProvider.PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ScheduleWidgetProvider.KEY_SCHEDULE_JSON, schedule)
                    .putString(ScheduleWidgetProvider.KEY_GROUP, System.getProperty("widget.group"))
                    .commit();
            ScheduleWidgetProvider.updateAllWidgets(app);
            // Runs the redraw posted to the main looper before the view is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }

        View widget = launcher.getViewFor(id);
        print(widget);
        widget.findViewById(R.id.widget_root).performClick();
        // The tap only records the intent, so the activity is built from it explicitly on the next
        // lines.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("tap starts " + started.getComponent().flattenToShortString() + " " + started.getData());
        Activity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        System.out.println("opened " + opened.getLocalClassName());
    }

    /** Prints each text of the widget as "id name: text", skipping hidden containers. */
    private static void print(View view) {
        // A hidden group hides its whole subtree, so the empty or content container not in use
        // prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Every visible TextView needs an id: getResourceEntryName throws
            // Resources.NotFoundException for an id that names no resource.
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
