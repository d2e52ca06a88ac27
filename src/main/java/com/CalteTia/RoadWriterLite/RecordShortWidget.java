/*
 * Drives a home-screen widget whose icon and three buttons each open an activity. Every update
 * builds four PendingIntents and one RemoteViews holding all four click targets, then pushes that
 * same view to each widget id.
 */
package com.CalteTia.RoadWriterLite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class RecordShortWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        Log.i("RoadWriter Widget", "Updating widgets " + Arrays.toString(appWidgetIds));

        Intent intent = new Intent(context, MainActivity.class);
        Intent intent1 = new Intent(context, RehearseActivity.class);
        Intent intent2 = new Intent(context, MainActivity.class);
        Intent intent3 = new Intent(context, RecordActivity.class);
        // Distinct actions make the four intents unequal under Intent.filterEquals, which ignores
        // extras. Without them, intent and intent2, which both target MainActivity with request
        // code 0, would resolve to the same PendingIntent.
        intent.setAction("action1");
        intent1.setAction("action2");
        intent2.setAction("action3");
        intent3.setAction("action4");
        // Each click target carries a distinct position value, 0 to 3, under the same extra key.
        intent.putExtra("com.CalteTia.RoadWriterPreview.position", 0);
        intent1.putExtra("com.CalteTia.RoadWriterPreview.position", 1);
        intent2.putExtra("com.CalteTia.RoadWriterPreview.position", 2);
        intent3.putExtra("com.CalteTia.RoadWriterPreview.position", 3);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the layout for the App Widget and attach on-click listeners
        // to the icon and buttons
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setOnClickPendingIntent(R.id.widgeticon, pendingIntent);
        views.setOnClickPendingIntent(R.id.button1, pendingIntent1);
        views.setOnClickPendingIntent(R.id.button2, pendingIntent2);
        views.setOnClickPendingIntent(R.id.button3, pendingIntent3);
        // Applies the identical RemoteViews to every widget id; an empty id array simply skips the
        // loop.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
