/*
 * Stores the two settings the planning widget reads, in the private "planning_mobile" preferences:
 * the widget token, taken from a launching link whose scheme matches custom_url_scheme, and the
 * server URL, typed into a dialog. Both go through store, which writes the value and then
 * broadcasts ACTION_REFRESH to PlanningWidgetProvider, so every placed widget reloads with the new
 * value.
 */
package fr.quatazo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Holds the settings that the planning widget reads: the server URL, entered here, and the widget
 * token, received through the deep link custom_url_scheme://login?token=...
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Uri link = getIntent().getData();
        // The token is null when the activity starts without data (as from the launcher), with a
        // link of another scheme, or with a link lacking a token parameter.
        String token = link != null && getString(R.string.custom_url_scheme).equals(link.getScheme())
                ? link.getQueryParameter("token")
                : null;
        // A link without a token leaves the stored token unchanged.
        if (token != null) {
            store("widget_token", token);
        }
    }

    /** Called by the server settings button of activity_main. */
    public void openServerSettings(View button) {
        EditText field = new EditText(this);
        // The field is prefilled with the stored URL, or left empty when none is stored.
        field.setText(getSharedPreferences("planning_mobile", Context.MODE_PRIVATE)
                .getString("server_url", ""));
        // There is only a save button, so dismissing the dialog stores nothing. Saving stores the
        // trimmed text, so typing only spaces stores an empty URL.
        new AlertDialog.Builder(this)
                .setTitle(R.string.server_dialog_title)
                .setMessage(R.string.server_dialog_message)
                .setView(field)
                .setPositiveButton(R.string.save,
                        (dialog, which) -> store("server_url", field.getText().toString().trim()))
                .show();
    }

    /**
     * apply updates the in-memory preferences at once, so the provider, running in the same
     * process, already reads the new value when the broadcast sent next reaches it.
     */
    private void store(String key, String value) {
        getSharedPreferences("planning_mobile", Context.MODE_PRIVATE).edit()
                .putString(key, value)
                .apply();
        // Without a widget id the refresh reloads every placed widget.
        sendBroadcast(new Intent(this, PlanningWidgetProvider.class)
                .setAction(PlanningWidgetProvider.ACTION_REFRESH));
    }
}
