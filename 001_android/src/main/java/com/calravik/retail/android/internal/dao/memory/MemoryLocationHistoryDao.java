/*
 * Keeps a bounded in-memory window of recent Location fixes and derives an average speed and a
 * stall verdict from it. addLocation trims the oldest entries so the window holds at most the
 * larger of the two configured counts. getAverageSpeed reads only the newest
 * locationUpdatesForAverageSpeed entries, and isStalled compares the newest
 * locationUpdatesForStallDetection entries pairwise. canCalculateSpeed tells callers whether the
 * speed window is full yet.
 */
package com.calravik.retail.android.internal.dao.memory;

import android.location.Location;

import com.calravik.retail.android.internal.dao.LocationHistoryDao;
import com.calravik.retail.android.internal.util.DistanceCalculation;

import java.util.LinkedList;
import java.util.ListIterator;

public final class MemoryLocationHistoryDao implements LocationHistoryDao {
	private final LinkedList<Location> history;

	//read-only
	private final int locationUpdatesForAverageSpeed;
	private final int locationUpdatesForStallDetection;

	public MemoryLocationHistoryDao(
			int locationUpdatesForAverageSpeed,
			int locationUpdatesForStallDetection) {

		this.history = new LinkedList<>();

		this.locationUpdatesForAverageSpeed = locationUpdatesForAverageSpeed;
		this.locationUpdatesForStallDetection = locationUpdatesForStallDetection;
	}

	@Override
	public void addLocation (Location location) {
		// The one list serves both calculations, so it is sized by the larger count; with counts 5
		// and 3 it keeps the five newest fixes.
		int history_length = Math.max(locationUpdatesForAverageSpeed, locationUpdatesForStallDetection);

		// Removes from the head, where the oldest fix sits, until there is room for one more at
		// the tail.
		while (history.size() >= history_length) {
			history.remove();
		}
		history.add(location);
	}

	@Override
	public boolean canCalculateSpeed() {
		return history.size() >= locationUpdatesForAverageSpeed;
	}

	@Override
	public double getAverageSpeed() {
		Location lastLocation = null;
		double totalDistanceMeters = 0;
		long totalTimeMillis = 0;

		// count is the position from the oldest entry; with 5 entries and a speed count of 3, only
		// positions 2, 3 and 4 pass the test below, so three fixes and two segments are summed.
		int count = 0;
		for (Location location : history) {
			// Only the most recent locations are used for the average speed
			if (history.size() - count <= locationUpdatesForAverageSpeed) {
				if (lastLocation != null) {
					double distanceMeters = DistanceCalculation.pointsToDistance(
							lastLocation.getLatitude(),
							lastLocation.getLongitude(),
							location.getLatitude(),
							location.getLongitude());
					// abs keeps each segment's time positive even if fixes are not in time order.
					long timeMillis = Math.abs(location.getTime() - lastLocation.getTime());

					totalDistanceMeters += distanceMeters;
					totalTimeMillis += timeMillis;
				}

				lastLocation = location;
			}
			count++;
		}

		// Zero total time, as with fewer than two fixes in the window or equal timestamps, gives
		// 0.0 instead of dividing by zero; otherwise 30 m over 5000 ms gives 6.0 per second.
		if (totalTimeMillis > 0) {
			double totalSeconds = totalTimeMillis / 1000.0;
			return totalDistanceMeters / totalSeconds;
		} else {
			return 0.0;
		}
	}

	@Override
	public boolean isStalled() {
		if (history.size() < locationUpdatesForStallDetection) {
			return false;
		}

		boolean withinRange = true;
		// The outer walk goes back from the newest fix, and for each one the inner walk compares
		// it with every newer fix, so each pair in the window is checked once; a count of 3 means
		// three pairs. The first pair too far apart ends both loops and the result is false.
		ListIterator<Location> iteratorOuter = history.listIterator(history.size());
		int outerIndex = 0;
		while (outerIndex < locationUpdatesForStallDetection
				&& iteratorOuter.hasPrevious()
				&& withinRange) {
			Location a = iteratorOuter.previous();


			ListIterator<Location> iteratorInner = history.listIterator(history.size());

			int innerIndex = 0;
			while (innerIndex < outerIndex && iteratorInner.hasPrevious() && withinRange) {
				Location b = iteratorInner.previous();
				double distanceMeters = DistanceCalculation.pointsToDistance(
						a.getLatitude(),
						a.getLongitude(),
						b.getLatitude(),
						b.getLongitude()
				);

				// Two locations cannot be distinguished from remaining still
				// when they are no further apart than the sum of their accuracies.
				withinRange = distanceMeters <= a.getAccuracy() + b.getAccuracy();

				innerIndex++;
			}

			outerIndex++;
		}

		return withinRange;
	}

}
