package com.taldario.hiup.helper.GPS;

import android.location.Location;

public interface LocationTracker {

	public interface LocationUpdateListener {
		/**
		 * Called when the location has changed.
		 *
		 * @param oldLoc The previous location.
		 * @param oldTime The time at which the previous location was set.
		 * @param newLoc The new (current) location.
		 * @param newTime The time at which the new location was set.
		 */
		public void onUpdate( Location oldLoc , long oldTime , Location newLoc , long newTime );
	}

    public void start();

    public void start(LocationUpdateListener listener);

    public void stop();

    public boolean hasLocation();

    public boolean hasPossiblyStaleLocation();

    public Location getLocation();

    public Location getPossiblyStaleLocation();
}
