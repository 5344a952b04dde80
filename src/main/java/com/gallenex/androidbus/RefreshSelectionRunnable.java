/*
 * Runs on the UI thread after RemoveRouteRunnable: redraws the routes list, selects the removed
 * route's index, then saves the routes.
 */
package com.gallenex.androidbus;

class RefreshSelectionRunnable implements Runnable {
	
		final RemoveRouteRunnable removeRouteRunnable;
		RefreshSelectionRunnable(RemoveRouteRunnable removeRouteRunnable)
		{
			this.removeRouteRunnable = removeRouteRunnable;
		}

		@Override
		public void run() {
			this.removeRouteRunnable.activity.refreshRoutesList();
			this.removeRouteRunnable.activity.routesListView.setSelection(this.removeRouteRunnable.position);
			this.removeRouteRunnable.activity.saveRoutes();
		}
	}
