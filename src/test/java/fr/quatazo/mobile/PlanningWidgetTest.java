/*
 * Drives PlanningWidgetProvider, PlanningWidgetService and MainActivity under Robolectric, the way
 * a launcher and a user would, against a local HttpServer. That server records each request and
 * answers with the status and body fields, which tests change between calls. startServer points
 * server_url at that server and stores token T before each test, so widgets placed afterwards get
 * data at once. rows builds a new service factory and reloads on every call, so a test can change
 * status or body and call rowTexts again to see the new outcome without tapping. The static
 * helpers are also used by PlanningWidgetExample.
 */
package fr.quatazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The widget and the app, driven as the launcher, the user and the planning server drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlanningWidgetTest {
    private Application app;
    private SharedPreferences preferences;
    private HttpServer server;
    /**
     * Holds one entry per request, written as "query Authorization", e.g. "view=summary Bearer T".
     * Tests clear it just before the load they check.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * This status is returned for every request until a test changes it.
     */
    private int status = 200;
    private String body = "{\"items\":[]}";

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("planning_mobile", Context.MODE_PRIVATE);
        // Port 0 lets the system pick a free port, which is read back below to build server_url.
        // Tests therefore never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/mobile/widget", exchange -> {
            // getQuery gives null when there is no query string, so such a request is logged as
            // "null ...".
            requests.add(exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every answer carries Location: /login, so the 302 case looks like a redirect to a
            // login page.
            exchange.getResponseHeaders().add("Location", "/login");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // apply updates the in-memory preferences at once, so the provider and service, running in
        // the same process, see these values in the test body.
        preferences.edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("widget_token", "T")
                .apply();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Places a widget as the launcher does, in a host view, and returns that host. */
    static AppWidgetHostView place(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The shadow manager registers a widget bound to PlanningWidgetProvider with the
        // planning_widget layout and returns its id. That id keys the per-widget preferences such
        // as widget_mode_<id>.
        int id = shadowOf(manager).createWidget(PlanningWidgetProvider.class, R.layout.planning_widget);
        AppWidgetHostView host = new AppWidgetHostView(context);
        host.setAppWidget(id, manager.getAppWidgetInfo(id));
        host.addView(shadowOf(manager).getViewFor(id));
        // The refresh tap makes the provider draw this widget from the current preferences, so
        // callers get a host that already shows its mode and list intent.
        tap(host, R.id.widget_refresh);
        return host;
    }

    /** Taps a view of the widget and lets its broadcast reach the provider. */
    static void tap(AppWidgetHostView host, int viewId) {
        // The click fires the broadcast that the widget view carries. Idling the main looper then
        // delivers it to the provider. Without idling, assertions would see the views from before
        // the tap.
        host.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that the provider gave the widget's list. */
    static Intent listIntent(AppWidgetHostView host) {
        ListView list = host.findViewById(R.id.widget_list);
        // The cast fails if the list's adapter is not a RemoteViewsAdapter. The returned intent
        // carries the widget_mode, selected_year and selected_month extras that the tests read.
        return ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
    }

    /** Loads the widget's list through PlanningWidgetService and returns each row drawn. */
    static List<View> rows(Context context, AppWidgetHostView host) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(PlanningWidgetService.class).onGetViewFactory(listIntent(host));
        // onDataSetChanged is where the factory loads its data. Each rows call therefore makes
        // exactly one server request, as upcomingRowsComeFromTheServer asserts.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int position = 0; position < factory.getCount(); position += 1) {
            // Each RemoteViews is applied against a throwaway FrameLayout parent to inflate a real
            // view whose texts and colours can be read.
            rows.add(factory.getViewAt(position).apply(context, new FrameLayout(context)));
        }
        return rows;
    }

    /** The texts of a view and its children, space-separated. */
    static String text(View view) {
        // Visibility is not checked, so texts of GONE children are included too. A plain View that
        // is not a group gives "".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index += 1) {
            String child = text(((ViewGroup) view).getChildAt(index));
            // A space is added only between non-empty texts. For example, children "1", "" and "J"
            // give "1 J".
            builder.append(builder.length() > 0 && !child.isEmpty() ? " " : "").append(child);
        }
        return builder.toString();
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    private static int background(View view, int id) {
        // This throws ClassCastException unless the background is a plain colour.
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    private String rowTexts(AppWidgetHostView host) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(app, host)) texts.add(text(row));
        // Rows are joined with newlines, and no rows give "".
        return String.join("\n", texts);
    }

    @Test
    public void placedWidgetShowsUpcomingAndOpensTheApp() {
        AppWidgetHostView host = place(app);
        assertEquals(Color.WHITE, color(host, R.id.widget_tab_upcoming));
        // rgb(170, 182, 211) is the text colour of an unselected tab.
        assertEquals(Color.rgb(170, 182, 211), color(host, R.id.widget_tab_month));
        assertEquals(View.GONE, host.findViewById(R.id.widget_month_navigation).getVisibility());
        Intent list = listIntent(host);
        assertEquals("upcoming", list.getStringExtra("widget_mode"));
        // Calendar.MONTH counts from 0, while the intent's selected_month counts from 1.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, list.getIntExtra("selected_month", 0));

        tap(host, R.id.widget_header);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsStoreTheModeAndShowTheMonthNavigation() {
        AppWidgetHostView host = place(app);
        int id = host.getAppWidgetId();
        tap(host, R.id.widget_tab_month);
        assertEquals("month", preferences.getString("widget_mode_" + id, null));
        assertEquals(Color.WHITE, color(host, R.id.widget_tab_month));
        assertEquals(View.VISIBLE, host.findViewById(R.id.widget_weekdays).getVisibility());
        String month = new SimpleDateFormat("MMMM yyyy", Locale.FRANCE).format(Calendar.getInstance().getTime());
        // The label is the French month and year with its first letter upper-cased, e.g. "décembre
        // 2026" becomes "Décembre 2026".
        assertEquals(month.substring(0, 1).toUpperCase(Locale.FRANCE) + month.substring(1),
                text(host.findViewById(R.id.widget_month_label)));
        assertEquals("month", listIntent(host).getStringExtra("widget_mode"));

        tap(host, R.id.widget_next_month);
        tap(host, R.id.widget_tab_summary);
        // A default of -1 proves the key exists. Switching to summary after one step forward
        // leaves the stored offset at 0, not 1.
        assertEquals(0, preferences.getInt("widget_month_offset_" + id, -1));
        assertEquals(View.GONE, host.findViewById(R.id.widget_month_navigation).getVisibility());
        assertEquals("summary", listIntent(host).getStringExtra("widget_mode"));
    }

    @Test
    public void monthNavigationMovesTheListAndStopsAt24Months() {
        AppWidgetHostView host = place(app);
        tap(host, R.id.widget_tab_month);
        tap(host, R.id.widget_previous_month);
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, -1);
        assertEquals(expected.get(Calendar.YEAR), listIntent(host).getIntExtra("selected_year", 0));
        assertEquals(expected.get(Calendar.MONTH) + 1, listIntent(host).getIntExtra("selected_month", 0));

        // Starting from -1, thirty taps would reach +29, but the offset stops at 24.
        for (int step = 0; step < 30; step += 1) tap(host, R.id.widget_next_month);
        assertEquals(24, preferences.getInt("widget_month_offset_" + host.getAppWidgetId(), 0));
        // The expected month moves from -1 to +24, i.e. by 25 months, which checks that the year
        // rolls over.
        expected.add(Calendar.MONTH, 25);
        assertEquals(expected.get(Calendar.YEAR), listIntent(host).getIntExtra("selected_year", 0));
    }

    @Test
    public void refreshWithoutIdRedrawsEveryWidget() {
        AppWidgetHostView first = place(app);
        AppWidgetHostView second = place(app);
        // The modes are written directly rather than tapped, so only the refresh below can make
        // the widgets show them.
        preferences.edit()
                .putString("widget_mode_" + first.getAppWidgetId(), "summary")
                .putString("widget_mode_" + second.getAppWidgetId(), "month")
                .apply();
        // The broadcast has no EXTRA_APPWIDGET_ID, and both widgets are redrawn with their own
        // stored mode.
        app.sendBroadcast(new Intent(app, PlanningWidgetProvider.class)
                .setAction(PlanningWidgetProvider.ACTION_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("summary", listIntent(first).getStringExtra("widget_mode"));
        assertEquals(Color.WHITE, color(second, R.id.widget_tab_month));
    }

    @Test
    public void deletionDropsTheWidgetsPreferences() {
        AppWidgetHostView first = place(app);
        AppWidgetHostView second = place(app);
        tap(first, R.id.widget_tab_summary);
        tap(second, R.id.widget_tab_month);
        // Only the second widget's id is sent, so only its mode and month-offset keys may
        // disappear.
        app.sendBroadcast(new Intent(app, PlanningWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second.getAppWidgetId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.contains("widget_mode_" + second.getAppWidgetId()));
        assertFalse(preferences.contains("widget_month_offset_" + second.getAppWidgetId()));
        assertTrue(preferences.contains("widget_mode_" + first.getAppWidgetId()));
    }

    @Test
    public void upcomingRowsComeFromTheServer() {
        // The first item is complete: its textColor #000000 gives BLACK, its backgroundColor
        // #22C55E gives rgb(34, 197, 94), and isHoliday adds "Férié". The second has a null code
        // and label, 0 hours, an unparsable colour and sick leave.
        body = "{\"items\":[{\"date\":\"2026-12-16\",\"code\":\"M\",\"label\":\"Matin\",\"hours\":7,"
                + "\"backgroundColor\":\"#22C55E\",\"textColor\":\"#000000\",\"isHoliday\":true},"
                + "{\"date\":\"2026-12-17\",\"code\":null,\"label\":null,\"hours\":0,"
                + "\"backgroundColor\":\"bad\",\"isSickLeave\":true}]}";
        List<View> rows = rows(app, place(app));
        assertEquals("[view=upcoming&days=21 Bearer T]", requests.toString());
        assertEquals("mer. 16 déc. M Matin · 7 h · Férié", text(rows.get(0)));
        assertEquals(Color.BLACK, color(rows.get(0), R.id.widget_row_code));
        assertEquals(Color.rgb(34, 197, 94), background(rows.get(0), R.id.widget_row_code));
        // A null code shows as "—", a null label as "Non planifié", and 0 hours adds no "· 0 h".
        assertEquals("jeu. 17 déc. — Non planifié · Arrêt maladie", text(rows.get(1)));
        // The unparsable "bad" colour falls back to rgb(34, 48, 74), and the sick-leave label is
        // tinted rgb(255, 160, 160).
        assertEquals(Color.rgb(34, 48, 74), background(rows.get(1), R.id.widget_row_code));
        assertEquals(Color.rgb(255, 160, 160), color(rows.get(1), R.id.widget_row_label));
    }

    @Test
    public void monthRowsAreWeeksOfSevenDays() {
        StringBuilder items = new StringBuilder();
        // This builds days 2026-12-01 to 2026-12-08, which is valid only for single-digit days.
        // Day 1 lies outside the month, day 3 is today and day 4 is sick leave.
        for (int day = 1; day <= 8; day += 1) {
            items.append(day > 1 ? "," : "").append("{\"date\":\"2026-12-0").append(day)
                    .append("\",\"code\":\"J\",\"isCurrentMonth\":").append(day > 1)
                    .append(",\"isToday\":").append(day == 3)
                    .append(",\"isSickLeave\":").append(day == 4).append('}');
        }
        body = "{\"items\":[" + items + "]}";
        AppWidgetHostView host = place(app);
        tap(host, R.id.widget_tab_month);
        requests.clear();
        List<View> rows = rows(app, host);
        Calendar now = Calendar.getInstance();
        assertEquals("[view=month&year=" + now.get(Calendar.YEAR) + "&month=" + (now.get(Calendar.MONTH) + 1)
                + " Bearer T]", requests.toString());
        // Eight days make one full week of seven and a second row holding the remaining day.
        assertEquals(2, rows.size());
        // The sick-leave day shows "AM" in place of its code "J".
        assertEquals("1 J 2 J 3 J 4 AM 5 J 6 J 7 J", text(rows.get(0)));
        assertEquals("8 J", text(rows.get(1)));
        int muted = Color.rgb(100, 116, 139);
        // An out-of-month day gets muted text on rgb(15, 23, 42). An in-month day gets white text
        // on rgb(18, 26, 39), and today's cell is rgb(37, 99, 235).
        assertEquals(muted, color(rows.get(0), R.id.widget_month_day_1));
        assertEquals(Color.rgb(15, 23, 42), background(rows.get(0), R.id.widget_month_cell_1));
        assertEquals(Color.WHITE, color(rows.get(0), R.id.widget_month_day_2));
        assertEquals(Color.rgb(18, 26, 39), background(rows.get(0), R.id.widget_month_cell_2));
        assertEquals(Color.rgb(37, 99, 235), background(rows.get(0), R.id.widget_month_cell_3));
    }

    @Test
    public void summaryRowsShowHoursDaysAndAllowances() {
        body = "{\"items\":[],\"summary\":{\"period\":{\"start\":\"2026-12-01\",\"end\":\"2026-12-31\"},"
                + "\"hours\":{\"done\":140,\"target\":151,\"delta\":-11},\"workDays\":20,"
                + "\"cp\":{\"used\":3,\"remaining\":22},\"sickLeaveDays\":1,"
                + "\"specialDays\":{\"used\":2,\"remaining\":null}}}";
        AppWidgetHostView host = place(app);
        tap(host, R.id.widget_tab_summary);
        requests.clear();
        // specialDays has a null remaining, so only the used count "2" is shown.
        assertEquals("Période 1 déc. 2026 → 31 déc. 2026\nHeures 140 / 151 h (-11 h)\n"
                + "Jours travaillés 20\nCP 3 pris / 22 restants\nJours d'arrêt 1\nJours spéciaux 2",
                rowTexts(host));
        assertEquals("[view=summary Bearer T]", requests.toString());

        // A null target drops "/ target", and a positive delta gets a "+". Missing period, cp and
        // specialDays drop their rows, while missing workDays and sickLeaveDays show 0.
        body = "{\"items\":[],\"summary\":{\"hours\":{\"done\":12,\"target\":null,\"delta\":4}}}";
        assertEquals("Heures 12 h (+4 h)\nJours travaillés 0\nJours d'arrêt 0", rowTexts(host));
    }

    @Test
    public void errorsShowOneRowWhateverTheMode() {
        AppWidgetHostView host = place(app);
        tap(host, R.id.widget_tab_summary);
        // Each failure replaces the list with a single row: 401 and 302 ask for login, and 500
        // shows its code.
        status = 401;
        assertEquals("! Connectez-vous dans l'application", rowTexts(host));
        status = 302;
        assertEquals("! Connectez-vous dans l'application", rowTexts(host));
        status = 500;
        assertEquals("! Erreur du serveur (500)", rowTexts(host));
        status = 200;
        // A 200 answer that is not JSON gives the same message as a server that does not answer.
        body = "<html>";
        assertEquals("! Serveur injoignable", rowTexts(host));
        server.stop(0);
        assertEquals("! Serveur injoignable", rowTexts(host));
        // The server is already stopped here, yet a blank token and then a missing URL each give
        // their own message rather than "Serveur injoignable".
        preferences.edit().putString("widget_token", " ").apply();
        assertEquals("! Connectez-vous dans l'application", rowTexts(host));
        preferences.edit().remove("server_url").apply();
        assertEquals("! Indiquez le serveur dans l'application", rowTexts(host));
    }

    /** Taps the app's server settings button, types into the dialog's field and taps save. */
    static AlertDialog saveServer(Activity activity, String typed) {
        // The settings button is taken as the first child of the layout's root, so this relies on
        // the order of activity_main.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the refresh broadcast that store sends after saving.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void serverDialogStoresTheUrlAndRefreshesEveryWidget() {
        AppWidgetHostView host = place(app);
        String url = preferences.getString("server_url", null);
        preferences.edit().remove("server_url").apply();
        // The surrounding spaces must be trimmed away for the stored URL to equal the original.
        saveServer(Robolectric.setupActivity(MainActivity.class), "  " + url + " ");
        assertEquals(url, preferences.getString("server_url", null));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PlanningWidgetProvider.ACTION_REFRESH, refresh.getAction());
        // The refresh carries no widget id, so it reloads every placed widget.
        assertFalse(refresh.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
        // The default body has no items, so a working server gives an empty list.
        assertEquals("", rowTexts(host));

        // Spaces alone store an empty URL, which the widget treats the same as no URL.
        saveServer(Robolectric.setupActivity(MainActivity.class), " ");
        assertEquals("! Indiquez le serveur dans l'application", rowTexts(host));
    }

    @Test
    public void deepLinkStoresTheToken() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("fr.quatazo.mobile://login?token=abc"))).setup();
        assertEquals("abc", preferences.getString("widget_token", null));
    }
}
