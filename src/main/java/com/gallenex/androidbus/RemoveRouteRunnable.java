/*
 * Deletes one route in the background. It clears the shared preferences file named by the route
 * id, deletes the route file, removes the entry at position from MainActivity's four parallel
 * static lists, then posts a UI refresh.
 */
package com.gallenex.androidbus;

import android.content.Context;
import android.content.SharedPreferences;

class RemoveRouteRunnable implements Runnable {

		final MainActivity activity;
		final Context context;
		final int position;

		RemoveRouteRunnable(MainActivity activity, Context context, int position)
		{
			this.activity = activity;
			this.context = context;
			this.position = position;
		}

		@Override
		public void run() {
			SharedPreferences routeFilePrefs = context.getSharedPreferences( MainActivity.routeIds.get(this.position) ,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = routeFilePrefs.edit();
			editor.clear();
			editor.commit();
			this.activity.deleteRouteFile( MainActivity.routeIds.get(this.position) );
			// The id is read before the lists shrink, and all four lists must drop the same index
			// to stay aligned.
			MainActivity.routeIds.remove(this.position);
			MainActivity.routeNames.remove(this.position);
			MainActivity.routeDetails1.remove(this.position);
			MainActivity.routeDetails2.remove(this.position);

			this.activity.runOnUiThread(new RefreshSelectionRunnable(this));
		}
	}
