/*
 * Shows database counters in a table: onCreate reads the statistics once and adds a row for the
 * total tracks, delivered tracks and total events.
 */
package com.ixvilix.trackchecker_mobile.ui;

import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvilix.trackchecker_mobile.DbHelper;
import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.TC_Application;

public class TC_StatisticsActivity extends AppCompatActivity {
    /**
     * Each row holds two TextViews, the resource title with ": " appended and the value, and is
     * added at the end of the table, so rows appear in call order.
     */
    private void addStatRow(TableLayout tableLayout, int titleResId, String value) {
        //Create row
        TableRow tblRow = new TableRow(this);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(getString(titleResId) + ": ");
        tblRow.addView(tvTitle);

        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tblRow.addView(tvValue);

        tableLayout.addView(tblRow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied after super.onCreate but before setContentView inflates the layout.
        TC_Application.applyTheme(this);

        //Prepare UI
        setContentView(R.layout.statistics);

        TableLayout tableStats = findViewById(R.id.stat_table_database);

        //Get values
        DbHelper.Statistics stats = TC_Application.getInstance().dbHelper.getStatistics(false);

        //Fill UI
        addStatRow(tableStats, R.string.title_stat_tracks_total, String.valueOf(stats.tracksTotal));
        addStatRow(tableStats, R.string.title_stat_tracks_delivered, String.valueOf(stats.tracksDelivered));
        addStatRow(tableStats, R.string.title_stat_events_total, String.valueOf(stats.eventsTotal));
    }
}
