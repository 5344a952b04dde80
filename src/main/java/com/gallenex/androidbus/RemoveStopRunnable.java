/*
 * Removes one stop from a RouteViewActivity by deleting the element at position from each per-stop
 * parallel list, then posts RefreshSpinnerRunnable to save and redraw on the UI thread.
 */
package com.gallenex.androidbus;

class RemoveStopRunnable implements Runnable {
	
		final RouteViewActivity activity;
		final int position;
		
		RemoveStopRunnable(final RouteViewActivity activity, final int position)
		{
			super();
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			// Every per-stop list is indexed the same way, so each must drop the same position. A
			// list added to the activity needs a matching removal here, or later entries shift out
			// of step.
			this.activity.fileNames.remove(this.position);
			this.activity.pointNames.remove(this.position);
			this.activity.addresses.remove(this.position);
			this.activity.pointDescriptions.remove(this.position);
			this.activity.pointTypes.remove(this.position);
			this.activity.latitudes.remove(this.position);
			this.activity.longitudes.remove(this.position);
			this.activity.pointTolerances.remove(this.position);
			this.activity.audioFilePaths.remove(this.position);
			
			this.activity.pointStatuses.remove(this.position);
			this.activity.fromTimes.remove(this.position);
			this.activity.pointToTimes.remove(this.position);
			this.activity.fromSpeeds.remove(this.position);
			this.activity.pointToSpeeds.remove(this.position);
			this.activity.pointDelays.remove(this.position);
			this.activity.pointPriorities.remove(this.position);
			this.activity.fromAccuracies.remove(this.position);
			this.activity.pointToAccuracies.remove(this.position);
			this.activity.fromDates.remove(this.position);
			this.activity.pointToDates.remove(this.position);
			this.activity.pointOnEveryDates.remove(this.position);
			this.activity.pointOnEveryMonths.remove(this.position);
			this.activity.pointOnEveryDays.remove(this.position);
			this.activity.pointRepeatNTimes.remove(this.position);
			this.activity.pointRepeatForever.remove(this.position);
			this.activity.fromOcdList.remove(this.position);
			this.activity.pointToOcds.remove(this.position);
			this.activity.onEveryOcdMeters.remove(this.position);
			this.activity.pointExcludeAdcse.remove(this.position);
			
			
			// Saving and redrawing run after all removals, so they see consistent lists.
			this.activity.runOnUiThread(new RefreshSpinnerRunnable(this));
		}
	}
