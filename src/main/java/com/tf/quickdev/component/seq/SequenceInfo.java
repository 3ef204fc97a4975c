/*
 * Mutable holder for one sequence's cached block: the last number issued, the last number the
 * block covers, and the padding width.
 */
package com.tf.quickdev.component.seq;

public class SequenceInfo {
	
	private int maxInCache;
	
	private int currInCache;
	
	private int sequenceWidth;

	/**
	 * The arguments come in the order current, max, width, which differs from the field order.
	 */
	public SequenceInfo(int currInCache,int maxInCache,int sequenceWidth) {
		
		this.currInCache = currInCache;
		this.maxInCache = maxInCache;
		this.sequenceWidth = sequenceWidth;
	}
	
	public int getCurrInCache() {
		return currInCache;
	}

	public int getMaxInCache() {
		return maxInCache;
	}

	public int getSequenceWidth() {
		return sequenceWidth;
	}

	public void setCurrInCache(int currInCache) {
		this.currInCache = currInCache;
	}

	public void setMaxInCache(int maxInCache) {
		this.maxInCache = maxInCache;
	}

	public void setSequenceWidth(int sequenceWidth) {
		this.sequenceWidth = sequenceWidth;
	}
}
