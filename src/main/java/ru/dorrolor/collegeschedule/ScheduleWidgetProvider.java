/*
 * Renders a home-screen widget showing today's current or upcoming lesson and the one after it,
 * using a schedule JSON stored in SharedPreferences. Both onUpdate and updateAllWidgets lead to
 * updateAppWidget. That method reads the group, schedule and last-update text, builds the click
 * intent, picks today by Moscow time, filters the day's pairs by week parity and matches the clock
 * against fixed pair slots. Every empty or error case hides the content container, shows the empty
 * container with a message and pushes the views. LessonInfo carries one filtered lesson from the
 * collecting loop to the rendering code.
 */
package ru.dorrolor.collegeschedule;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    /**
     * Public, so other code can use the same preferences file and keys; updateAppWidget only reads
     * them.
     */
    public static final String PREF_NAME = "widget_schedule_pref";
    public static final String KEY_GROUP = "selected_group";
    public static final String KEY_SCHEDULE_JSON = "schedule_data";
    public static final String KEY_LAST_UPDATE = "last_update_str";

    /**
     * Indexed Monday=0 through Sunday=6, matching the ruDayIndex computed in updateAppWidget.
     */
    private static final String[] DAYS_RU = {
            "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"
    };

    /**
     * Each row is {start, end} in minutes after midnight, indexed by pair number minus one.
     * PAIR_TIME_STRINGS must keep the same order and length, since both arrays are read with the
     * same timeIndex.
     */
    private static final int[][] PAIR_TIMES = {
            {480, 575},  // 1 пара: 08:00–09:35
            {585, 680},  // 2 пара: 09:45–11:20
            {710, 805},  // 3 пара: 11:50–13:25
            {835, 930},  // 4 пара: 13:55–15:30
            {940, 1035}, // 5 пара: 15:40–17:15
            {1045, 1140} // 6 пара: 17:25–19:00
    };

    private static final String[] PAIR_TIME_STRINGS = {
            "08:00 — 09:35",
            "09:45 — 11:20",
            "11:50 — 13:25",
            "13:55 — 15:30",
            "15:40 — 17:15",
            "17:25 — 19:00"
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The framework passes the ids to refresh, including those sent by the broadcast in
        // updateAllWidgets; each widget is redrawn on its own.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Instead of drawing directly, sends ACTION_APPWIDGET_UPDATE carrying every id of this
     * provider, so onUpdate runs for each of them. Nothing is sent when no widgets are placed, and
     * any exception is swallowed so callers are never affected.
     */
    public static void updateAllWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ScheduleWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                Intent intent = new Intent(context, ScheduleWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each path ends in one updateAppWidget call for appWidgetId. That is either an early return
     * after an empty-state message, or the final call at the end, which the catch path also
     * reaches.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String group = sp.getString(KEY_GROUP, "ИСС9-25");
        // null means no schedule has been stored, which leads to the "not loaded" state below.
        String scheduleJsonStr = sp.getString(KEY_SCHEDULE_JSON, null);
        String lastUpdate = sp.getString(KEY_LAST_UPDATE, "");

        views.setTextViewText(R.id.widget_group, group);

        // Intent открытия приложения
        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The group is passed through Uri.encode, so spaces or symbols in a group name cannot
        // break the query string of the data URI.
        openAppIntent.setData(Uri.parse("collegeschedule://widget?action=open&group=" + Uri.encode(group)));
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent pendingOpenApp = PendingIntent.getActivity(context, 0, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Bound to the root view, so a tap anywhere opens the app in every state, including the
        // error state.
        views.setOnClickPendingIntent(R.id.widget_root, pendingOpenApp);

        // A whitespace-only string counts as missing, so blank input is never handed to the JSON
        // parser.
        if (scheduleJsonStr == null || scheduleJsonStr.trim().isEmpty()) {
            views.setViewVisibility(R.id.widget_content_container, View.GONE);
            views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
            views.setTextViewText(R.id.widget_empty_title, "Расписание не загружено");
            views.setTextViewText(R.id.widget_empty_subtitle, "Откройте приложение для синхронизации");
            views.setTextViewText(R.id.widget_footer, "Нажмите для открытия");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        try {
            // Расчёт текущего времени по МСК (GMT+3) для корректного определения дня недели
            TimeZone mskTz = TimeZone.getTimeZone("GMT+3");
            Calendar nowCal = Calendar.getInstance(mskTz);
            int dayOfWeek     = nowCal.get(Calendar.DAY_OF_WEEK);
            int currentMinutes = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE);
            // Calendar numbers Sunday 1 through Saturday 7. Monday 2 becomes 0 and Saturday 7
            // becomes 5, while Sunday is mapped to 6 explicitly instead of -1.
            int ruDayIndex = (dayOfWeek == Calendar.SUNDAY) ? 6 : dayOfWeek - 2;
            String todayName = DAYS_RU[ruDayIndex];

            // Sunday is handled before the JSON is parsed, so the rest message appears even when
            // the stored schedule is malformed.
            if (ruDayIndex == 6) {
                views.setViewVisibility(R.id.widget_content_container, View.GONE);
                views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_empty_title, "Сегодня воскресенье 🌴");
                views.setTextViewText(R.id.widget_empty_subtitle, "Отличного отдыха перед парами!");
                views.setTextViewText(R.id.widget_footer, "Нажмите для просмотра недели");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // Парсинг расписания
            JSONObject scheduleData = new JSONObject(scheduleJsonStr);
            // Only "num" and "den" select a parity branch below; any other value skips both and
            // falls through to "both" or "subject".
            String parity = "num"; // по умолчанию числитель
            if (scheduleData.has("week_info")) {
                JSONObject weekInfo = scheduleData.optJSONObject("week_info");
                if (weekInfo != null && weekInfo.has("parity")) {
                    parity = weekInfo.optString("parity", "num");
                }
            }

            // "days" wins when both keys exist. If neither exists, daysArray stays null and the
            // day counts as not found.
            JSONArray daysArray = null;
            if (scheduleData.has("days")) {
                daysArray = scheduleData.optJSONArray("days");
            } else if (scheduleData.has("schedule")) {
                daysArray = scheduleData.optJSONArray("schedule");
            }

            JSONObject todayObj = null;
            if (daysArray != null) {
                for (int i = 0; i < daysArray.length(); i++) {
                    JSONObject d = daysArray.optJSONObject(i);
                    if (d == null) continue;
                    String name = d.optString("name", "");
                    // Accepts an exact case-insensitive name, or any name starting with the first
                    // three letters of today's. For Monday the prefix is "пон", so "ПОНЕДЕЛЬНИК
                    // (чис.)" matches but "Пн" does not. The first matching entry wins.
                    if (name.equalsIgnoreCase(todayName) || name.toLowerCase().startsWith(todayName.toLowerCase().substring(0, 3))) {
                        todayObj = d;
                        break;
                    }
                }
            }

            if (todayObj == null) {
                views.setViewVisibility(R.id.widget_content_container, View.GONE);
                views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_empty_title, "Пар на сегодня нет 🎉");
                views.setTextViewText(R.id.widget_empty_subtitle, "Расписание не найдено или выходной");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // A missing or non-array "pairs" value yields null and is treated like an empty day.
            JSONArray pairs = todayObj.optJSONArray("pairs");
            if (pairs == null || pairs.length() == 0) {
                views.setViewVisibility(R.id.widget_content_container, View.GONE);
                views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_empty_title, "Пар на сегодня нет 🎉");
                views.setTextViewText(R.id.widget_empty_subtitle, "Отличного дня!");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // Собираем активные пары (не пустые)
            List<LessonInfo> activeLessons = new ArrayList<>();
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject p = pairs.optJSONObject(i);
                if (p == null) continue;

                int pairNum = p.optInt("pair_num", i + 1);
                // pair_num defaults to position plus one and is clamped into the table: pair_num 0
                // gives index 0 (the 08:00 slot) and pair_num 9 gives index 5 (the 17:25 slot).
                // Out-of-range numbers therefore borrow an edge slot instead of throwing.
                int timeIndex = Math.max(0, Math.min(pairNum - 1, PAIR_TIMES.length - 1));
                int startMin = PAIR_TIMES[timeIndex][0];
                int endMin   = PAIR_TIMES[timeIndex][1];
                String pTimeStr = PAIR_TIME_STRINGS[timeIndex];

                String subj = "";
                String rm   = "";
                String tch  = "";

                // Precedence is "both" (every week), then numerator or denominator by parity, then
                // a plain "subject". Room and teacher fall back to the generic "room" and
                // "teacher" keys. If no branch applies, subj stays empty and the pair is skipped
                // below.
                if (p.has("both") && !p.isNull("both") && !p.optString("both").isEmpty()) {
                    subj = p.optString("both");
                    rm = p.optString("both_room", p.optString("room", ""));
                    tch = p.optString("both_teacher", p.optString("teacher", ""));
                } else if ("num".equals(parity) && p.has("numerator") && !p.isNull("numerator") && !p.optString("numerator").isEmpty()) {
                    subj = p.optString("numerator");
                    rm = p.optString("num_room", p.optString("room", ""));
                    tch = p.optString("num_teacher", p.optString("teacher", ""));
                } else if ("den".equals(parity) && p.has("denominator") && !p.isNull("denominator") && !p.optString("denominator").isEmpty()) {
                    subj = p.optString("denominator");
                    rm = p.optString("den_room", p.optString("room", ""));
                    tch = p.optString("den_teacher", p.optString("teacher", ""));
                } else if (p.has("subject") && !p.isNull("subject") && !p.optString("subject").isEmpty()) {
                    subj = p.optString("subject");
                    rm = p.optString("room", "");
                    tch = p.optString("teacher", "");
                }

                // Blank subjects and the placeholders "нет" and "-" (in any case) are dropped, so
                // they never become the current or next lesson.
                if (subj.trim().isEmpty() || subj.equalsIgnoreCase("нет") || subj.equalsIgnoreCase("-")) {
                    continue;
                }

                LessonInfo li = new LessonInfo();
                li.pairNum = pairNum;
                li.subject = subj.trim();
                // The prefix test runs on the untrimmed value: "305" becomes "ауд. 305", while
                // "каб. 12" and "ауд. 5" are kept as given.
                if (rm.trim().isEmpty()) {
                    li.room = "";
                } else if (!rm.startsWith("ауд") && !rm.startsWith("каб")) {
                    li.room = "ауд. " + rm;
                } else {
                    li.room = rm;
                }
                li.teacher = tch.trim();
                // A per-pair "time" string only overrides the displayed text. startMin and endMin
                // still come from the slot table, so clock matching ignores it.
                li.timeStr = p.optString("time", pTimeStr);
                li.startMin = startMin;
                li.endMin = endMin;
                activeLessons.add(li);
            }

            if (activeLessons.isEmpty()) {
                views.setViewVisibility(R.id.widget_content_container, View.GONE);
                views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_empty_title, "На сегодня пар нет 🎉");
                views.setTextViewText(R.id.widget_empty_subtitle, "В расписании нет активных занятий");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // Поиск текущей и следующей пары
            LessonInfo currentLesson = null;
            LessonInfo nextLesson = null;
            boolean isCurrentlyRunning = false;

            for (int i = 0; i < activeLessons.size(); i++) {
                LessonInfo li = activeLessons.get(i);
                // Walks lessons in list order and stops at the first one that is running or still
                // ahead; finished lessons are passed over, and the next lesson is simply the
                // following list entry. End is exclusive. At 600 (10:00), pair 1 ends at 575 and
                // pair 2 spans 585–680, so pair 2 is running. At 580 (09:40), pair 1 is over and
                // pair 2 has not begun, so pair 2 is shown as upcoming.
                if (currentMinutes >= li.startMin && currentMinutes < li.endMin) {
                    currentLesson = li;
                    isCurrentlyRunning = true;
                    if (i + 1 < activeLessons.size()) {
                        nextLesson = activeLessons.get(i + 1);
                    }
                    break;
                } else if (currentMinutes < li.startMin) {
                    currentLesson = li; // Ещё не началась — это "следующая" или "ближайшая"
                    isCurrentlyRunning = false;
                    if (i + 1 < activeLessons.size()) {
                        nextLesson = activeLessons.get(i + 1);
                    }
                    break;
                }
            }

            // null only when every lesson ends at or before the current minute.
            if (currentLesson == null) {
                views.setViewVisibility(R.id.widget_content_container, View.GONE);
                views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_empty_title, "Все пары закончились 🎉");
                views.setTextViewText(R.id.widget_empty_subtitle, "Учебный день завершён, отдыхайте!");
                views.setTextViewText(R.id.widget_footer, "Обновлено: " + (lastUpdate.isEmpty() ? "недавно" : lastUpdate));
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }

            // Отрисовка текущей пары
            views.setViewVisibility(R.id.widget_content_container, View.VISIBLE);
            // Both containers are set explicitly because RemoteViews only carries the changes made
            // here, not the visibility a previous update left.
            views.setViewVisibility(R.id.widget_empty_container, View.GONE);

            views.setTextViewText(R.id.widget_current_status,
                    isCurrentlyRunning ? "🟢 ИДЁТ СЕЙЧАС (" + currentLesson.pairNum + " пара)" : "СКОРО (" + currentLesson.pairNum + " пара)");
            views.setTextViewText(R.id.widget_current_time, currentLesson.timeStr);
            views.setTextViewText(R.id.widget_current_subject, currentLesson.subject);
            views.setTextViewText(R.id.widget_current_room,
                    currentLesson.room.isEmpty() ? "Кабинет уточняется" : currentLesson.room);
            views.setTextViewText(R.id.widget_current_teacher, currentLesson.teacher);

            // Отрисовка следующей пары (если есть)
            if (nextLesson != null) {
                views.setViewVisibility(R.id.widget_next_row, View.VISIBLE);
                String nStr = nextLesson.pairNum + ". " + nextLesson.subject;
                if (!nextLesson.room.isEmpty()) {
                    nStr += " (" + nextLesson.room + ")";
                }
                views.setTextViewText(R.id.widget_next_subject, nStr);
                // Shows only the start time by splitting on the em dash: "09:45 — 11:20" gives
                // "09:45". A custom time string without that dash is shown whole.
                views.setTextViewText(R.id.widget_next_time, nextLesson.timeStr.split("—")[0].trim());
            } else {
                views.setViewVisibility(R.id.widget_next_row, View.VISIBLE);
                views.setTextViewText(R.id.widget_next_subject, "Это последняя пара на сегодня");
                views.setTextViewText(R.id.widget_next_time, "✨");
            }

            // Время обновления по МСК
            SimpleDateFormat sdfUpdate = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Uses the same GMT+3 zone as the day calculation, so the footer time agrees with the
            // day shown whatever the device zone is.
            sdfUpdate.setTimeZone(mskTz);
            views.setTextViewText(R.id.widget_footer, "Обновлено: " + sdfUpdate.format(new Date()) + " МСК");

        } catch (Exception e) {
            // Any parse or lookup failure, such as invalid JSON, switches to the error state with
            // the exception message, then falls through to the final update below.
            views.setViewVisibility(R.id.widget_content_container, View.GONE);
            views.setViewVisibility(R.id.widget_empty_container, View.VISIBLE);
            views.setTextViewText(R.id.widget_empty_title, "Ошибка чтения расписания");
            views.setTextViewText(R.id.widget_empty_subtitle, e.getMessage() != null ? e.getMessage() : "Сбой виджета");
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * One lesson after filtering: room already carries its prefix, subject and teacher are
     * trimmed, and startMin/endMin come from PAIR_TIMES.
     */
    private static class LessonInfo {
        int pairNum;
        String subject = "";
        String room = "";
        String teacher = "";
        String timeStr = "";
        int startMin;
        int endMin;
    }
}
