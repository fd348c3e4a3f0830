/*
 * Runs the app and a widget end to end under Robolectric with native graphics, printing each state
 * and saving it as a PNG. Unlike PlanningWidgetTest, it starts no server, so rows come from
 * whatever answers at the -Dserver URL. It reuses that test's static helpers (saveServer, place,
 * tap, rows, text), so it follows the same launcher and user path. The order matters: the server
 * URL and token are stored before place, so the widget's first refresh already uses them, and each
 * tap acts on the state the previous tap left.
 */
package fr.quatazo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app and its widget as a user and a launcher do, against the planning server
 * given by -Dserver, logging in with -Dtoken. Prints what the widget shows and writes pictures
 * under target/pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanningWidgetExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The launcher intent carries no data, so MainActivity stores no token here.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AlertDialog dialog = PlanningWidgetTest.saveServer(activity,
                System.getProperty("server", "http://127.0.0.1:8787"));
        picture(activity.getWindow().getDecorView(), 720, 1280, "app");
        picture(dialog.getWindow().getDecorView(), 720, 600, "server_dialog");

        // The scheme must equal custom_url_scheme, or MainActivity ignores the link and stores no
        // token. The token defaults to "T".
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("fr.quatazo.mobile://login?token=" + System.getProperty("token", "T")))).setup();

        AppWidgetHostView host = PlanningWidgetTest.place(app);
        show(host, "upcoming");
        // taps and names are paired by index, so both arrays must keep the same length and order.
        // The sequence shows the month tab, then the following month, then the summary tab, then a
        // manual refresh.
        int[] taps = {R.id.widget_tab_month, R.id.widget_next_month, R.id.widget_tab_summary, R.id.widget_refresh};
        String[] names = {"month", "next_month", "summary", "refresh"};
        for (int index = 0; index < taps.length; index += 1) {
            PlanningWidgetTest.tap(host, taps[index]);
            show(host, names[index]);
        }
    }

    /** Prints the widget's frame and rows, and draws them as the launcher would. */
    private void show(AppWidgetHostView host, String name) throws Exception {
        String frame = "";
        for (int tab : new int[]{R.id.widget_tab_upcoming, R.id.widget_tab_month, R.id.widget_tab_summary}) {
            TextView view = host.findViewById(tab);
            // The selected tab is the one drawn in white, as the tests assert. If none is white,
            // the frame stays empty.
            if (view.getCurrentTextColor() == Color.WHITE) frame = "[" + view.getText() + "]";
        }
        // The month label and weekday row are printed only while the month navigation is visible,
        // which is only in month mode.
        if (host.findViewById(R.id.widget_month_navigation).getVisibility() == View.VISIBLE) {
            frame += " " + PlanningWidgetTest.text(host.findViewById(R.id.widget_month_label))
                    + "\n  " + PlanningWidgetTest.text(host.findViewById(R.id.widget_weekdays));
        }
        System.out.println("== " + name + ": " + frame);
        // Each call builds a fresh factory and loads the list again, so the printed rows reflect
        // the server's answer at this moment.
        List<View> rows = PlanningWidgetTest.rows(app, host);
        for (View row : rows) System.out.println("  " + PlanningWidgetTest.text(row));

        // The launcher's list would hold these rows: hand them to the list to draw them.
        ListView list = host.findViewById(R.id.widget_list);
        // The launcher's adapter is kept so it can be put back once the picture is taken.
        // PlanningWidgetTest.listIntent casts the adapter to RemoteViewsAdapter, so the next show
        // would fail if the temporary adapter stayed in place.
        ListAdapter launcherAdapter = list.getAdapter();
        // This adapter hands back the already-built row views and ignores convertView.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        picture(host, 720, 900, "widget_" + name);
        list.setAdapter(launcherAdapter);
    }

    /**
     * The view is measured and laid out at exactly width × height, because it has not been
     * attached to a window. It is then drawn into an ARGB bitmap and written, overwriting any
     * earlier file, under target/pictures relative to the working directory.
     */
    private static void picture(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/pictures/" + name + ".png");
        // mkdirs creates target/pictures on the first picture and does nothing once the folder
        // exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }
}
