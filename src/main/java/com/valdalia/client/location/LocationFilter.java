/*
 * Screens fixes with two checks: a speed test against a reference fix, and a ring of the last
 * count accuracies whose running sum is kept in accuracySum. A fix passes unchanged unless its
 * speed is too high. The reference fix is replaced only by fixes that are accurate enough or that
 * arrive after a long gap.
 */
package com.valdalia.client.location;

import android.location.Location;

public class LocationFilter {
	int count = 3;
	float maxSpeed = 300.0f;
	int maxInterval = 120000;//毫秒	
	/**
	 * The constructor replaces these defaults with an array of count entries, all set to
	 * initAccuracy.
	 */
	float[] accuracys = { 10000.0f, 10000.0f, 10000.0f };
	
	Location lastLoc = null;
	long lastTime = 0;
	int index;
	float accuracySum = 0;

	public LocationFilter(int count, float initAccuracy, float maxSpeed,
			int maxInterval) {
		this.accuracys = new float[count];
		for (int i = 0; i < this.accuracys.length; i++) {
			this.accuracys[i] = initAccuracy;
			this.accuracySum += initAccuracy;
		}
		this.index = 0;
		this.count = count;
		this.maxInterval = maxInterval;
		this.maxSpeed = maxSpeed;
	}

	public Location filter(Location pLoc) {
		// Null fixes are returned as-is and speed-rejected fixes yield the reference fix, lastLoc;
		// neither touches the ring.
		if (pLoc == null)
			return pLoc;
		if (!this.speedFilter(this.lastLoc, pLoc))
			return this.lastLoc;
		
		// A fix becomes the reference when its accuracy is under five times the ring's mean. For
		// example, with count 3 and all entries 20, the mean is 20 and the limit is 100, so 150
		// only becomes the reference if more than maxInterval ms have passed.
		if (this.accuracySum / (float) this.count * 5.0f > pLoc.getAccuracy()
				|| (pLoc.getTime() - this.lastTime) > this.maxInterval) {
			this.lastLoc = pLoc;
			this.lastTime = pLoc.getTime();
		}	
		
		// Each accepted fix replaces the oldest slot, so accuracySum stays equal to the sum of the
		// array.
		this.accuracySum = this.accuracySum
				- this.accuracys[this.index] + pLoc.getAccuracy();
		this.accuracys[this.index] = pLoc.getAccuracy();
		this.index = (this.index + 1) % this.count;
		
				
		return pLoc;
	}

	private Boolean speedFilter(Location loc, Location pLoc) {
		if (loc == null) {
			return true;
		}
		
		float distance = loc.distanceTo(pLoc);
		// Jumps under 2000 m are accepted whatever the elapsed time.
		if(distance<2000)
			return true;

		// Times are in ms, so this is metres per second. For example, 3000 m in 10000 ms gives
		// 300, which is not under 300, so the fix is rejected.
		float speed = 1000 * distance / (pLoc.getTime() - loc.getTime());		
		
		if (speed < this.maxSpeed){				
			return true;
		}else {						
			return false;
		}
	}

}
