/*
 * Robolectric tests that place the schedule widget through the shadow AppWidgetManager and read
 * its rendered views. Each test first writes the group, schedule JSON or last-update text into the
 * SharedPreferences file named by ScheduleWidgetProvider.PREF_NAME. It then freezes the Moscow
 * clock with a static Calendar mock and creates the widget, so the provider draws with that data
 * at that moment. The tests assert the visible texts and which containers are shown. The data must
 * be committed before the widget is created or redrawn.
 */
package ru.dorrolor.collegeschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetProviderTest {

    // 2026-12-14 is a Monday, 2026-12-20 a Sunday.
    private static final int MONDAY = 14;
    /**
     * The Sunday date is used to check that the day-off message is shown even when the stored
     * schedule cannot be parsed.
     */
    private static final int SUNDAY = 20;
    /**
     * Pair 1 has a teacher and pair 2 does not; tests expect pair 1 at 08:00 to 09:35 and pair 2
     * from 09:45.
     */
    private static final String PAIRS = "[{'pair_num':1,'subject':'Математика','room':'101','teacher':'Иванов И.И.'},"
            + "{'pair_num':2,'subject':'Физика','room':'202'}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Acts as the launcher: it creates widget instances and exposes the view drawn for each id.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Opened under the same name as the provider's store, so values written here are what the
     * widget reads.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences(ScheduleWidgetProvider.PREF_NAME, Context.MODE_PRIVATE);

    private static String day(String name, String pairs) {
        // Builds a schedule with a single day, so which pairs count as today depends only on the
        // day's name and the mocked date.
        return json("{'days':[{'name':'" + name + "','pairs':" + pairs + "}]}");
    }

    private static String json(String singleQuoted) {
        // Single quotes let the fixtures avoid escaped double quotes, so a fixture value can never
        // contain an apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    private static MockedStatic<Calendar> clock(int dayOfMonth, int hour, int minute) {
        // Clearing zeroes the seconds and milliseconds, so for example 09:35 means exactly
        // 09:35:00 and the end-minute boundary is tested precisely.
        Calendar msk = new GregorianCalendar(TimeZone.getTimeZone("GMT+3"));
        msk.clear();
        msk.set(2026, Calendar.DECEMBER, dayOfMonth, hour, minute);
        MockedStatic<Calendar> c = mockStatic(Calendar.class, CALLS_REAL_METHODS);
        // Only the TimeZone overload is stubbed, and every other Calendar method stays real. Each
        // call gets a clone, so a caller that moves its Calendar cannot change the time seen by
        // later calls.
        c.when(() -> Calendar.getInstance(any(TimeZone.class))).thenAnswer(i -> msk.clone());
        return c;
    }

    /** Stores the schedule (null removes it), places a widget at the given Moscow time and returns its view. */
    private View place(String schedule, int dayOfMonth, int hour, int minute) {
        // Putting null removes the key, which is how place(null, …) tests the not-loaded case.
        // commit is synchronous, so the value is stored before the widget reads it.
        prefs.edit().putString(ScheduleWidgetProvider.KEY_SCHEDULE_JSON, schedule).commit();
        try (MockedStatic<Calendar> c = clock(dayOfMonth, hour, minute)) {
            // The widget is created inside the try, so its first drawing sees the mocked time.
            int id = home.createWidgets(ScheduleWidgetProvider.class, R.layout.widget_schedule, 1)[0];
            return home.getViewFor(id);
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static String emptyTitle(View widget) {
        // Both visibilities are checked so that an empty-state title cannot pass while the content
        // views are still shown.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_empty_container).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_content_container).getVisibility());
        return text(widget, R.id.widget_empty_title);
    }

    @Test
    public void widgetShowsCurrentAndNextPair() {
        prefs.edit().putString(ScheduleWidgetProvider.KEY_GROUP, "ИСП9-23").commit();
        View w = place(day("Понедельник", PAIRS), MONDAY, 8, 30);
        assertEquals(View.VISIBLE, w.findViewById(R.id.widget_content_container).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.widget_empty_container).getVisibility());
        assertEquals("ИСП9-23", text(w, R.id.widget_group));
        assertEquals("🟢 ИДЁТ СЕЙЧАС (1 пара)", text(w, R.id.widget_current_status));
        assertEquals("08:00 — 09:35", text(w, R.id.widget_current_time));
        assertEquals("Математика", text(w, R.id.widget_current_subject));
        assertEquals("ауд. 101", text(w, R.id.widget_current_room));
        assertEquals("Иванов И.И.", text(w, R.id.widget_current_teacher));
        assertEquals("2. Физика (ауд. 202)", text(w, R.id.widget_next_subject));
        assertEquals("09:45", text(w, R.id.widget_next_time));
    }

    @Test
    public void updateAllWidgetsRedrawsEveryPlacedWidget() {
        ScheduleWidgetProvider.updateAllWidgets(app);
        // With no widget placed, updateAllWidgets must send no broadcast at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // The mock covers both creation and the later redraw, because both must see Monday 08:30.
        try (MockedStatic<Calendar> c = clock(MONDAY, 8, 30)) {
            int[] ids = home.createWidgets(ScheduleWidgetProvider.class, R.layout.widget_schedule, 2);
            prefs.edit().putString(ScheduleWidgetProvider.KEY_GROUP, "ИСС9-24")
                    .putString(ScheduleWidgetProvider.KEY_SCHEDULE_JSON, day("Понедельник", PAIRS)).commit();
            ScheduleWidgetProvider.updateAllWidgets(app);
            // Runs whatever the update posted to the main looper, so the views are redrawn before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : ids) {
                assertEquals("ИСС9-24", text(home.getViewFor(id), R.id.widget_group));
                assertEquals("Математика", text(home.getViewFor(id), R.id.widget_current_subject));
            }
        }
    }

    @Test
    public void tapOpensMainActivityWithTheGroup() {
        // The space and ampersand check that the group is encoded in the URI: getQueryParameter
        // must decode it back unchanged.
        String group = "ИСП 9&23";
        prefs.edit().putString(ScheduleWidgetProvider.KEY_GROUP, group).commit();
        int id = home.createWidgets(ScheduleWidgetProvider.class, R.layout.widget_schedule, 1)[0];
        home.getViewFor(id).findViewById(R.id.widget_root).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking allows other flags while requiring both of these.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(started.getDataString().startsWith("collegeschedule://widget?action=open&group="));
        assertEquals(group, started.getData().getQueryParameter("group"));
        // Checks that MainActivity can actually be started from the tap intent.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, started).setup().get());
    }

    @Test
    public void statusFollowsTheClock() {
        String monday = day("Понедельник", PAIRS);
        assertEquals("СКОРО (1 пара)", text(place(monday, MONDAY, 7, 0), R.id.widget_current_status));
        // The end minute is exclusive: at 09:35 pair 1 is over and pair 2 is next.
        assertEquals("СКОРО (2 пара)", text(place(monday, MONDAY, 9, 35), R.id.widget_current_status));

        // At 10:00 pair 2, which began at 09:45, is in progress. It is the last pair, so the next
        // row stays visible and holds the last-pair message.
        View last = place(monday, MONDAY, 10, 0);
        assertEquals("Это последняя пара на сегодня", text(last, R.id.widget_next_subject));
        assertEquals(View.VISIBLE, last.findViewById(R.id.widget_next_row).getVisibility());

        // At 12:00 both pairs are over and the empty state is shown. With no stored last-update
        // time, the footer falls back to "недавно".
        View over = place(monday, MONDAY, 12, 0);
        assertEquals("Все пары закончились 🎉", emptyTitle(over));
        assertEquals("Обновлено: недавно", text(over, R.id.widget_footer));
        prefs.edit().putString(ScheduleWidgetProvider.KEY_LAST_UPDATE, "14.12 07:10").commit();
        assertEquals("Обновлено: 14.12 07:10", text(place(monday, MONDAY, 12, 0), R.id.widget_footer));
    }

    @Test
    public void subjectFollowsParityPlaceholdersAndRooms() {
        String pair = "{'pair_num':1,'both':'%s','numerator':'Числитель','denominator':'Знаменатель',"
                + "'den_room':'305','subject':'Предмет','room':'%s'}";
        // A non-empty "both" takes priority over the numerator, denominator and subject fields. A
        // room that already carries a prefix is shown as stored.
        String both = String.format(pair, "Общая", "каб. 7");
        View w = place(day("Понедельник", "[" + both + "]"), MONDAY, 8, 0);
        assertEquals("Общая", text(w, R.id.widget_current_subject));
        assertEquals("каб. 7", text(w, R.id.widget_current_room));

        // With "both" empty and no week_info, the numerator is used. A room such as "ауд 9" gets
        // no extra "ауд." prefix.
        String noBoth = String.format(pair, "", "ауд 9");
        assertEquals("Числитель", text(place(day("Понедельник", "[" + noBoth + "]"), MONDAY, 8, 0),
                R.id.widget_current_subject));
        String den = json("{'week_info':{'parity':'den'},'days':[{'name':'Понедельник','pairs':[" + noBoth + "]}]}");
        w = place(den, MONDAY, 8, 0);
        assertEquals("Знаменатель", text(w, R.id.widget_current_subject));
        assertEquals("ауд. 305", text(w, R.id.widget_current_room));
        // A parity other than "den" still falls through to subject and room here, not to the
        // numerator.
        String odd = json("{'week_info':{'parity':'odd'},'days':[{'name':'Понедельник','pairs':[" + noBoth + "]}]}");
        w = place(odd, MONDAY, 8, 0);
        assertEquals("Предмет", text(w, R.id.widget_current_subject));
        assertEquals("ауд 9", text(w, R.id.widget_current_room));

        // Subjects "нет", "-" and blank count as no pair, so the only real pair is fourth and
        // still ahead at 08:00. It has no room, so the placeholder room text is shown.
        String placeholders = "[{'subject':'нет'},{'subject':'-'},{'subject':'  '},{'subject':'История'}]";
        w = place(day("Понедельник", placeholders), MONDAY, 8, 0);
        assertEquals("СКОРО (4 пара)", text(w, R.id.widget_current_status));
        assertEquals("Кабинет уточняется", text(w, R.id.widget_current_room));
        // "НЕТ" is treated like "нет", so a day made only of placeholders counts as a day without
        // pairs.
        assertEquals("На сегодня пар нет 🎉",
                emptyTitle(place(day("Понедельник", "[{'subject':'НЕТ'},{'subject':'-'}]"), MONDAY, 8, 0)));
    }

    @Test
    public void todayIsFoundOrExplained() {
        // An abbreviated, lower-case day name still matches Monday.
        assertEquals("Математика", text(place(day("понед.", PAIRS), MONDAY, 8, 0), R.id.widget_current_subject));
        // Days may sit under a "schedule" key instead of "days".
        String underSchedule = json("{'schedule':[{'name':'Понедельник','pairs':" + PAIRS + "}]}");
        assertEquals("Математика", text(place(underSchedule, MONDAY, 8, 0), R.id.widget_current_subject));

        // A missing day and a day with an empty pair list share the title but get different
        // subtitles.
        View missing = place(day("Вторник", PAIRS), MONDAY, 8, 0);
        assertEquals("Пар на сегодня нет 🎉", emptyTitle(missing));
        assertEquals("Расписание не найдено или выходной", text(missing, R.id.widget_empty_subtitle));
        View free = place(day("Понедельник", "[]"), MONDAY, 8, 0);
        assertEquals("Пар на сегодня нет 🎉", emptyTitle(free));
        assertEquals("Отличного дня!", text(free, R.id.widget_empty_subtitle));

        assertEquals("Сегодня воскресенье 🌴", emptyTitle(place("{not json", SUNDAY, 10, 0)));
    }

    @Test
    public void missingOrUnreadableScheduleIsReported() {
        assertEquals("Расписание не загружено", emptyTitle(place(null, MONDAY, 8, 0)));
        // Whitespace-only text counts as not loaded rather than as unreadable JSON.
        assertEquals("Расписание не загружено", emptyTitle(place("  \n ", MONDAY, 8, 0)));
        assertEquals("Ошибка чтения расписания", emptyTitle(place("{not json", MONDAY, 8, 0)));
    }
}
