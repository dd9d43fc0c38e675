/*
 * Holds an enabled flag, a count and a time, fixed at construction.
 */
package com.belberex.bebops;

class ValueBundle {

	ValueBundle(boolean enb, int cnt, long tim) {
		this.enabled = enb;
		this.count = cnt;
		this.time = tim;
	}

	public final boolean enabled;
	public final int count;
	public final long time;
}
