/*
 * Feeds an Android home-screen list widget with planning data fetched over HTTP. The service
 * builds one factory per intent, and the mode, year and month it reads from that intent stay fixed
 * for the factory's life. On each onDataSetChanged the factory reads the server URL and token from
 * shared preferences and calls the widget endpoint. It parses the day items and an optional
 * summary into lists. getCount and getViewAt then render from the list the mode selects: day rows
 * for "upcoming" or any other unknown mode, seven-day week rows for "month", label/value rows for
 * "summary". When errorMessage is set, they render a single error row instead.
 */
package fr.quatazo.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanningWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Binds the factory to the application context, not the service, so the factory only holds
        // a context that outlives the service.
        return new PlanningRemoteViewsFactory(getApplicationContext(), intent);
    }

    private static class PlanningRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final List<PlanningItem> items = new ArrayList<>();
        /**
         * Groups of up to seven consecutive items, built only in month mode; each inner list is a
         * copy, not a view onto items.
         */
        private final List<List<PlanningItem>> weeks = new ArrayList<>();
        private final List<SummaryItem> summaryItems = new ArrayList<>();
        /**
         * Compared against "month" and "summary" only; a missing extra becomes "upcoming", and any
         * other value falls through to the plain day list.
         */
        private final String mode;
        private final int selectedYear;
        private final int selectedMonth;
        /**
         * Non-null means the last refresh failed or was not possible; it overrides every mode and
         * forces a single row.
         */
        private String errorMessage;

        PlanningRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            mode = intent.getStringExtra("widget_mode") == null
                    ? "upcoming"
                    : intent.getStringExtra("widget_mode");
            // Both default to 0 when the extras are absent and are sent to the server unchecked in
            // month mode.
            selectedYear = intent.getIntExtra("selected_year", 0);
            selectedMonth = intent.getIntExtra("selected_month", 0);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // All lists and the error are reset first, so a failed refresh never shows rows left
            // over from the previous one.
            items.clear();
            weeks.clear();
            summaryItems.clear();
            errorMessage = null;
            String serverUrl = context.getSharedPreferences("planning_mobile", Context.MODE_PRIVATE)
                    .getString("server_url", "");
            // The URL is checked before the token, so an unconfigured widget asks for setup rather
            // than login.
            if (serverUrl == null || serverUrl.trim().isEmpty()) {
                errorMessage = context.getString(R.string.widget_configure);
                return;
            }
            String token = context.getSharedPreferences("planning_mobile", Context.MODE_PRIVATE)
                    .getString("widget_token", "");
            if (token == null || token.trim().isEmpty()) {
                errorMessage = context.getString(R.string.widget_login_required);
                return;
            }

            HttpURLConnection connection = null;
            try {
                // Mode is appended as-is; month mode adds year and month, upcoming adds a fixed
                // 21-day window, and summary or other modes add nothing.
                String endpoint = serverUrl + "/api/mobile/widget?view=" + mode;
                if ("month".equals(mode)) {
                    endpoint += "&year=" + selectedYear + "&month=" + selectedMonth;
                } else if ("upcoming".equals(mode)) {
                    endpoint += "&days=21";
                }
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed so that a redirect status reaches the check below
                // instead of being silently chased.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "PlanningAndroidWidget/1.0");
                connection.setRequestProperty("Authorization", "Bearer " + token);

                int code = connection.getResponseCode();
                // Every redirect status (301, 302, 303, 307, 308) and 401 are treated as an
                // expired or missing login; any other non-200 code is passed as the format
                // argument of the server error text.
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308
                        || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    errorMessage = context.getString(R.string.widget_login_required);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    errorMessage = context.getString(R.string.widget_server_error, code);
                    return;
                }

                JSONObject response = new JSONObject(readAll(connection.getInputStream()));
                // A body without an "items" array throws here and ends up as the network error
                // below.
                JSONArray array = response.getJSONArray("items");
                for (int index = 0; index < array.length(); index += 1) {
                    items.add(PlanningItem.fromJson(array.getJSONObject(index)));
                }
                if ("month".equals(mode)) {
                    // Slices purely by position, in server order: 35 items give five weeks of
                    // seven; 38 give six weeks, the last holding three.
                    for (int index = 0; index < items.size(); index += 7) {
                        weeks.add(new ArrayList<>(items.subList(index, Math.min(index + 7, items.size()))));
                    }
                }
                // Parsed in every mode, even though only summary mode displays it.
                buildSummary(response.optJSONObject("summary"));
            } catch (Exception ignored) {
                errorMessage = context.getString(R.string.widget_network_error);
            } finally {
                // Also runs after the early returns for redirect, 401 and error statuses.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Lines are joined without separators, which drops only newlines; raw newlines cannot
         * occur inside JSON strings, so the parsed result is unchanged.
         */
        private String readAll(InputStream stream) throws Exception {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            return builder.toString();
        }

        /**
         * Rows are added in a fixed order with a fixed colour each. Period, hours, cp and
         * specialDays rows appear only when their object is present, while work days and sick days
         * are always added and show 0 when missing.
         */
        private void buildSummary(JSONObject summary) {
            if (summary == null) return;
            JSONObject period = summary.optJSONObject("period");
            if (period != null) {
                summaryItems.add(new SummaryItem(
                        context.getString(R.string.widget_summary_period),
                        shortDate(period.optString("start")) + " → " + shortDate(period.optString("end")),
                        Color.rgb(159, 184, 255)));
            }
            JSONObject hours = summary.optJSONObject("hours");
            if (hours != null) {
                String value;
                // isNull is true for a missing key as well as JSON null. For example, done 120,
                // target 140, delta -20 gives "120 / 140 h (-20 h)"; a delta of 5 gives "(+5 h)",
                // and 0 gives "(0 h)" with no sign.
                if (hours.isNull("target")) {
                    value = hours.optInt("done") + " h";
                } else {
                    value = hours.optInt("done") + " / " + hours.optInt("target") + " h";
                }
                if (!hours.isNull("delta")) {
                    int delta = hours.optInt("delta");
                    value += " (" + (delta > 0 ? "+" : "") + delta + " h)";
                }
                summaryItems.add(new SummaryItem(
                        context.getString(R.string.widget_summary_hours),
                        value,
                        Color.rgb(56, 189, 248)));
            }
            summaryItems.add(new SummaryItem(
                    context.getString(R.string.widget_summary_work_days),
                    String.valueOf(summary.optInt("workDays")),
                    Color.rgb(244, 114, 182)));
            JSONObject cp = summary.optJSONObject("cp");
            if (cp != null) {
                summaryItems.add(new SummaryItem(
                        context.getString(R.string.widget_summary_cp),
                        context.getString(R.string.widget_summary_used_remaining,
                                cp.optInt("used"),
                                cp.optInt("remaining")),
                        Color.rgb(253, 224, 71)));
            }
            summaryItems.add(new SummaryItem(
                    context.getString(R.string.widget_summary_sick),
                    String.valueOf(summary.optInt("sickLeaveDays")),
                    Color.rgb(248, 113, 113)));
            JSONObject special = summary.optJSONObject("specialDays");
            if (special != null) {
                // Without a remaining count, only the used count is shown; otherwise the same
                // used/remaining format as the cp row is used.
                String value = special.isNull("remaining")
                        ? String.valueOf(special.optInt("used"))
                        : context.getString(R.string.widget_summary_used_remaining,
                                special.optInt("used"),
                                special.optInt("remaining"));
                summaryItems.add(new SummaryItem(
                        context.getString(R.string.widget_summary_special),
                        value,
                        Color.rgb(251, 146, 60)));
            }
        }

        /**
         * Reformats a yyyy-MM-dd string as day, French abbreviated month and year; any value that
         * fails to parse is returned unchanged.
         */
        private String shortDate(String value) {
            try {
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                SimpleDateFormat output = new SimpleDateFormat("d MMM yyyy", Locale.FRANCE);
                return output.format(input.parse(value));
            } catch (Exception ignored) {
                return value;
            }
        }

        @Override
        public void onDestroy() {
            items.clear();
            weeks.clear();
            summaryItems.clear();
        }

        @Override
        public int getCount() {
            // The error row is returned as the only row, whatever the mode.
            if (errorMessage != null) return 1;
            if ("month".equals(mode)) return weeks.size();
            if ("summary".equals(mode)) return summaryItems.size();
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            if (errorMessage != null) {
                // The error reuses the day-row layout with a "!" marker in the code column, so it
                // needs no extra view type.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planning_widget_row);
                views.setTextViewText(R.id.widget_row_date, "");
                views.setTextViewText(R.id.widget_row_code, "!");
                views.setTextViewText(R.id.widget_row_label, errorMessage);
                views.setTextColor(R.id.widget_row_code, Color.rgb(255, 229, 143));
                views.setTextColor(R.id.widget_row_label, Color.WHITE);
                views.setOnClickFillInIntent(R.id.widget_row, new Intent());
                return views;
            }
            if ("month".equals(mode)) {
                return monthWeekView(position);
            }
            if ("summary".equals(mode)) {
                return summaryView(position);
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planning_widget_row);
            PlanningItem item = items.get(position);
            views.setTextViewText(R.id.widget_row_date, item.formattedDate());
            views.setTextViewText(R.id.widget_row_code, item.code == null ? "—" : item.code);
            String label = item.label == null ? context.getString(R.string.widget_not_set) : item.label;
            // Hours are appended only when present and non-zero, then the holiday and sick-leave
            // tags, each joined with " · ", e.g. label X with hours 7 on a holiday becomes "X · 7
            // h · " plus the holiday text.
            if (item.hours != null && item.hours != 0) label += " · " + item.hours + " h";
            if (item.isHoliday) label += " · " + context.getString(R.string.widget_holiday);
            if (item.isSickLeave) label += " · " + context.getString(R.string.widget_sick_leave);
            views.setTextViewText(R.id.widget_row_label, label);
            views.setTextColor(R.id.widget_row_code, parseColor(item.textColor, Color.WHITE));
            views.setTextColor(
                    R.id.widget_row_label,
                    item.isSickLeave ? Color.rgb(255, 160, 160) : Color.rgb(214, 222, 242));
            views.setInt(
                    R.id.widget_row_code,
                    "setBackgroundColor",
                    parseColor(item.backgroundColor, Color.rgb(34, 48, 74)));
            // An empty fill-in intent adds no extras to the list's click template, so every row
            // triggers the same action.
            views.setOnClickFillInIntent(R.id.widget_row, new Intent());
            return views;
        }

        /**
         * Lays out one week as seven cells. Positions past a short week get empty day and code
         * text but keep the layout's own background. Sick leave replaces the code with the short
         * sick text. Days outside the selected month get muted text and a fixed dark background
         * that ignores server colours. In-month days use the server background, falling back to
         * blue for today or a dark shade otherwise.
         */
        private RemoteViews monthWeekView(int position) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planning_widget_month_week);
            int[] cells = {
                    R.id.widget_month_cell_1, R.id.widget_month_cell_2, R.id.widget_month_cell_3,
                    R.id.widget_month_cell_4, R.id.widget_month_cell_5, R.id.widget_month_cell_6,
                    R.id.widget_month_cell_7
            };
            int[] days = {
                    R.id.widget_month_day_1, R.id.widget_month_day_2, R.id.widget_month_day_3,
                    R.id.widget_month_day_4, R.id.widget_month_day_5, R.id.widget_month_day_6,
                    R.id.widget_month_day_7
            };
            int[] codes = {
                    R.id.widget_month_code_1, R.id.widget_month_code_2, R.id.widget_month_code_3,
                    R.id.widget_month_code_4, R.id.widget_month_code_5, R.id.widget_month_code_6,
                    R.id.widget_month_code_7
            };
            List<PlanningItem> week = weeks.get(position);
            for (int index = 0; index < 7; index += 1) {
                if (index >= week.size()) {
                    views.setTextViewText(days[index], "");
                    views.setTextViewText(codes[index], "");
                    continue;
                }
                PlanningItem item = week.get(index);
                views.setTextViewText(days[index], item.dayOfMonth());
                views.setTextViewText(
                        codes[index],
                        item.isSickLeave
                                ? context.getString(R.string.widget_sick_short)
                                : (item.code == null ? "" : item.code));
                int muted = Color.rgb(100, 116, 139);
                views.setTextColor(days[index], item.isCurrentMonth ? Color.WHITE : muted);
                views.setTextColor(
                        codes[index],
                        item.isCurrentMonth
                                ? parseColor(item.textColor, Color.rgb(214, 222, 242))
                                : muted);
                views.setInt(
                        cells[index],
                        "setBackgroundColor",
                        item.isCurrentMonth
                                ? parseColor(item.backgroundColor, item.isToday
                                        ? Color.rgb(37, 99, 235)
                                        : Color.rgb(18, 26, 39))
                                : Color.rgb(15, 23, 42));
            }
            views.setOnClickFillInIntent(R.id.widget_month_week, new Intent());
            return views;
        }

        private RemoteViews summaryView(int position) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.planning_widget_summary_row);
            SummaryItem item = summaryItems.get(position);
            views.setTextViewText(R.id.widget_summary_label, item.label);
            views.setTextViewText(R.id.widget_summary_value, item.value);
            views.setTextColor(R.id.widget_summary_value, item.color);
            views.setOnClickFillInIntent(R.id.widget_summary_row, new Intent());
            return views;
        }

        /**
         * Returns the fallback for null, blank or unparseable input; Color.parseColor throws
         * IllegalArgumentException on unknown formats, which is caught here.
         */
        private int parseColor(String raw, int fallback) {
            try {
                return raw == null || raw.trim().isEmpty() ? fallback : Color.parseColor(raw);
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Counts the three layouts used: day row, month week and summary row; the error row
            // reuses the day-row layout.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes whenever rows before it are added or
            // removed.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * One planning day as sent by the server; string fields are null when the JSON value is
     * missing or null.
     */
    private static class PlanningItem {
        String date;
        String code;
        String label;
        String backgroundColor;
        String textColor;
        Integer hours;
        boolean isToday;
        boolean isCurrentMonth;
        boolean isHoliday;
        boolean isSickLeave;

        static PlanningItem fromJson(JSONObject json) {
            PlanningItem item = new PlanningItem();
            item.date = json.optString("date", "");
            item.code = nullableString(json, "code");
            item.label = nullableString(json, "label");
            item.backgroundColor = nullableString(json, "backgroundColor");
            item.textColor = nullableString(json, "textColor");
            // Null when absent or JSON null; optInt coerces numeric strings and yields 0 for
            // values that are not numbers.
            item.hours = json.isNull("hours") ? null : Integer.valueOf(json.optInt("hours"));
            item.isToday = json.optBoolean("isToday");
            // Defaults to true, so items from non-month views that omit the flag render with full
            // colours.
            item.isCurrentMonth = json.optBoolean("isCurrentMonth", true);
            item.isHoliday = json.optBoolean("isHoliday");
            item.isSickLeave = json.optBoolean("isSickLeave");
            return item;
        }

        private static String nullableString(JSONObject json, String key) {
            // isNull covers both a missing key and JSON null; other values, numbers included, come
            // back as their string form.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        /**
         * Shows the yyyy-MM-dd date as French abbreviated weekday, day and month for the day rows;
         * unparseable dates are shown raw.
         */
        String formattedDate() {
            try {
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                SimpleDateFormat output = new SimpleDateFormat("EEE d MMM", Locale.FRANCE);
                return output.format(input.parse(date));
            } catch (Exception ignored) {
                return date;
            }
        }

        /**
         * Day number without a leading zero, as used in month cells, e.g. "05" becomes "5"; falls
         * back to the raw date.
         */
        String dayOfMonth() {
            try {
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                SimpleDateFormat output = new SimpleDateFormat("d", Locale.FRANCE);
                return output.format(input.parse(date));
            } catch (Exception ignored) {
                return date;
            }
        }
    }

    /**
     * Immutable label, value and colour for one summary row; the colour is applied only to the
     * value text.
     */
    private static class SummaryItem {
        final String label;
        final String value;
        final int color;

        SummaryItem(String label, String value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }
}
