/*
 * Runs on the UI thread after RemoveStopRunnable: saves the route, redraws the stop list, and
 * selects the index where the removed stop was.
 */
package com.gallenex.androidbus;

class RefreshSpinnerRunnable implements Runnable {
	
		final RemoveStopRunnable removeStopRunnable;
		RefreshSpinnerRunnable(final RemoveStopRunnable removeStopRunnable)
		{
			this.removeStopRunnable = removeStopRunnable;
		}

		@Override
		public void run() {
			this.removeStopRunnable.activity.persistRoute();
			this.removeStopRunnable.activity.refreshListView();
			this.removeStopRunnable.activity.pointsListView.setSelection( removeStopRunnable.position);
		}
	}
