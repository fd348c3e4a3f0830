/*
 * Runs a home-screen widget that shows a planning list in one of three modes: upcoming, month or
 * summary. Each widget's mode and month offset are kept in the "planning_mobile" shared
 * preferences, keyed by widget id. Taps on tabs, arrows and refresh come back as broadcasts to
 * onReceive, which updates those preferences and then calls updateWidget. updateWidget reads the
 * state back, rebuilds the RemoteViews and passes mode, year and month to PlanningWidgetService,
 * which fills the list. onDeleted removes a widget's keys when it is removed.
 */
package fr.quatazo.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PlanningWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "fr.quatazo.mobile.ACTION_REFRESH_WIDGET";
    public static final String ACTION_SET_MODE = "fr.quatazo.mobile.ACTION_SET_WIDGET_MODE";
    public static final String ACTION_PREVIOUS_MONTH =
            "fr.quatazo.mobile.ACTION_PREVIOUS_MONTH";
    public static final String ACTION_NEXT_MONTH = "fr.quatazo.mobile.ACTION_NEXT_MONTH";
    public static final String EXTRA_MODE = "widget_mode";
    public static final String MODE_UPCOMING = "upcoming";
    public static final String MODE_MONTH = "month";
    public static final String MODE_SUMMARY = "summary";
    /**
     * Per-widget keys are this prefix plus the widget id, e.g. widget 42 stores its mode under
     * "widget_mode_42".
     */
    private static final String MODE_KEY_PREFIX = "widget_mode_";
    private static final String MONTH_OFFSET_KEY_PREFIX = "widget_month_offset_";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            updateWidget(context, manager, widgetId);
            // Rebuilding the RemoteViews alone does not reload the list, so this asks the list's
            // factory to fetch its items again.
            manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and onDeleted, so
        // only the custom actions below need handling here.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (!ACTION_REFRESH.equals(action)
                && !ACTION_SET_MODE.equals(action)
                && !ACTION_PREVIOUS_MONTH.equals(action)
                && !ACTION_NEXT_MONTH.equals(action)) {
            return;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A missing id reads as 0 (the invalid widget id), which is treated as a request to update
        // every widget of this provider.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        int[] widgetIds = widgetId == 0
                ? manager.getAppWidgetIds(new ComponentName(context, PlanningWidgetProvider.class))
                : new int[]{widgetId};
        SharedPreferences preferences =
                context.getSharedPreferences("planning_mobile", Context.MODE_PRIVATE);

        for (int id : widgetIds) {
            if (ACTION_SET_MODE.equals(action)) {
                String mode = normalizeMode(intent.getStringExtra(EXTRA_MODE));
                // Switching tabs resets the offset, so the month tab always opens on the current
                // month.
                preferences.edit()
                        .putString(MODE_KEY_PREFIX + id, mode)
                        .putInt(MONTH_OFFSET_KEY_PREFIX + id, 0)
                        .apply();
            } else if (ACTION_PREVIOUS_MONTH.equals(action) || ACTION_NEXT_MONTH.equals(action)) {
                int offset = preferences.getInt(MONTH_OFFSET_KEY_PREFIX + id, 0);
                offset += ACTION_PREVIOUS_MONTH.equals(action) ? -1 : 1;
                // Navigation is limited to 24 months either way; at offset 24, another "next" tap
                // stays at 24.
                offset = Math.max(-24, Math.min(24, offset));
                preferences.edit()
                        .putString(MODE_KEY_PREFIX + id, MODE_MONTH)
                        .putInt(MONTH_OFFSET_KEY_PREFIX + id, offset)
                        .apply();
            }
            // ACTION_REFRESH reaches this point without changing any preference and only redraws.
            updateWidget(context, manager, id);
            manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "planning_mobile",
                Context.MODE_PRIVATE
        ).edit();
        for (int widgetId : appWidgetIds) {
            editor.remove(MODE_KEY_PREFIX + widgetId);
            editor.remove(MONTH_OFFSET_KEY_PREFIX + widgetId);
        }
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    private void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        SharedPreferences preferences =
                context.getSharedPreferences("planning_mobile", Context.MODE_PRIVATE);
        // A missing or unrecognised stored value falls back to upcoming.
        String mode = normalizeMode(preferences.getString(MODE_KEY_PREFIX + widgetId, MODE_UPCOMING));
        int monthOffset = preferences.getInt(MONTH_OFFSET_KEY_PREFIX + widgetId, 0);
        Calendar displayedMonth = Calendar.getInstance(Locale.FRANCE);
        // Anchoring on the 1st makes the result depend only on the offset. For example, in March
        // an offset of -2 shows January and -3 wraps to December of the previous year.
        displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
        displayedMonth.add(Calendar.MONTH, monthOffset);
        int year = displayedMonth.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12 to the service.
        int month = displayedMonth.get(Calendar.MONTH) + 1;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planning_widget);
        // The last argument feeds the request code widgetId * 100 + offset, so each button of each
        // widget gets its own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another. For
        // example, widget 7's month tab uses 711.
        configureTab(context, views, widgetId, R.id.widget_tab_upcoming, MODE_UPCOMING, mode, 10);
        configureTab(context, views, widgetId, R.id.widget_tab_month, MODE_MONTH, mode, 11);
        configureTab(context, views, widgetId, R.id.widget_tab_summary, MODE_SUMMARY, mode, 12);

        boolean isMonth = MODE_MONTH.equals(mode);
        views.setViewVisibility(R.id.widget_month_navigation, isMonth ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_weekdays, isMonth ? View.VISIBLE : View.GONE);
        if (isMonth) {
            // French month names are lowercase, so the label is capitalised, e.g. "janvier"
            // becomes "Janvier".
            String monthLabel = new SimpleDateFormat("MMMM yyyy", Locale.FRANCE)
                    .format(displayedMonth.getTime());
            views.setTextViewText(R.id.widget_month_label, capitalize(monthLabel));
            views.setOnClickPendingIntent(
                    R.id.widget_previous_month,
                    widgetAction(context, widgetId, ACTION_PREVIOUS_MONTH, null, 20)
            );
            views.setOnClickPendingIntent(
                    R.id.widget_next_month,
                    widgetAction(context, widgetId, ACTION_NEXT_MONTH, null, 21)
            );
        }

        Intent serviceIntent = new Intent(context, PlanningWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        serviceIntent.putExtra(EXTRA_MODE, mode);
        serviceIntent.putExtra("selected_year", year);
        serviceIntent.putExtra("selected_month", month);
        // Intent equality ignores extras, so encoding the whole intent as its data URI makes each
        // widget's, mode's and month's adapter intent distinct. Without it the system could reuse
        // one list for another widget or mode.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);
        // The empty view is shown in place of the list whenever the adapter returns no items.
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Mutable so list items can fill in the template
        Intent openAppIntent = new Intent(context, MainActivity.class);
        // The widget id is the request code, so each widget gets its own open-app PendingIntent.
        // The header opens the app directly, and list items reuse the same intent as their
        // template.
        PendingIntent openApp = PendingIntent.getActivity(
                context,
                widgetId,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_header, openApp);
        views.setPendingIntentTemplate(R.id.widget_list, openApp);

        Intent refreshIntent = new Intent(context, PlanningWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Offset 30 follows the same request-code scheme as the tabs (10 to 12) and the month
        // arrows (20 and 21).
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                widgetId * 100 + 30,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        // Pushes the fully built views at once; nothing is shown until this call.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Styles one tab as selected (white text, active background) or unselected (grey-blue,
     * inactive background). It also makes a tap on that tab broadcast ACTION_SET_MODE with the
     * tab's own mode.
     */
    private void configureTab(
            Context context,
            RemoteViews views,
            int widgetId,
            int viewId,
            String mode,
            String selectedMode,
            int requestOffset
    ) {
        boolean selected = mode.equals(selectedMode);
        views.setTextColor(
                viewId,
                selected ? Color.WHITE : Color.rgb(170, 182, 211)
        );
        views.setInt(
                viewId,
                "setBackgroundResource",
                selected
                        ? R.drawable.widget_tab_active
                        : R.drawable.widget_tab_inactive
        );
        views.setOnClickPendingIntent(
                viewId,
                widgetAction(context, widgetId, ACTION_SET_MODE, mode, requestOffset)
        );
    }

    /**
     * Builds an immutable broadcast back to this provider carrying the widget id. The month arrows
     * pass a null mode, so no mode extra is added, and onReceive does not read one for those
     * actions.
     */
    private PendingIntent widgetAction(
            Context context,
            int widgetId,
            String action,
            String mode,
            int requestOffset
    ) {
        Intent intent = new Intent(context, PlanningWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if (mode != null) {
            intent.putExtra(EXTRA_MODE, mode);
        }
        return PendingIntent.getBroadcast(context, widgetId * 100 + requestOffset,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Any value other than month or summary, including null, maps to upcoming, so stored or
     * received modes are always one of the three.
     */
    private static String normalizeMode(String mode) {
        return MODE_MONTH.equals(mode) || MODE_SUMMARY.equals(mode)
                ? mode
                : MODE_UPCOMING;
    }

    /**
     * Null and empty input are returned unchanged; otherwise only the first character is
     * uppercased, using French rules.
     */
    private static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.FRANCE) + value.substring(1);
    }
}
