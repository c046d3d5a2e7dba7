/*
 * An app widget provider whose only own work is in onUpdate, while the other callbacks just pass
 * through to AppWidgetProvider. For each widget id, onUpdate builds a layout whose widScanRoot
 * view, when tapped, starts ActivityLogin with a launch_scan extra set to true. It then pushes
 * that layout to the widget, writes log lines and sends an analytics event.
 */
package com.ixralor.goods;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class widgetProvider extends AppWidgetProvider {
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	@Override
	public void onRestored(Context context, int[] oldWidgetIds,
			int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Runs once per id, so the event at the end of the loop is sent once for each widget, and
		// an empty array sends nothing.
		for (int i=0, l=appWidgetIds.length; i< l; i++){
			int appWidgetId = appWidgetIds[i];
			//Create intent to launch an activity
    		Intent intent = new Intent(context, ActivityLogin.class);
			// Starts the activity in a new task, as is needed when launching from outside an
			// activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT below replaces the extras of an existing matching PendingIntent
			// with the ones set here.
			intent.putExtra("launch_scan", true);

			// Request code 0 and an equal intent make every widget map to one PendingIntent;
			// FLAG_UPDATE_CURRENT keeps that one valid for widgets already bound to it.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			// A fresh RemoteViews is built on each pass and carries only the click binding;
			// updateAppWidget replaces the widget's view set with it.
			RemoteViews rViews = new RemoteViews(context.getPackageName(),
					R.layout.layout_widget_scan);
			// Binds the click to the widScanRoot view, so a tap on it fires the shared
			// PendingIntent.
			rViews.setOnClickPendingIntent(R.id.widScanRoot, pIntent);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, rViews);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			logger.w(String.format("Sending widget info... %d", i), true);
			// The label is an empty string, so the event carries only its category and action.
			AppGoods.sendEvent(AppGoods.analyticsEventCategory.WIDGET, AppGoods.analyticsEventAction.WIDGET_QUICK_SCAN_UPDATE, "");
		}
	}

}
