/*
 * Counts calls and keeps a running mean of durations under the object's lock. The call count and
 * the mean's sample count move separately.
 */
package com.telrito.dfc.microService.track.filter;

import java.io.Serializable;

public class MsCallStastic  implements Serializable{
	//调用
	long _count = 0;
	
	//平均值 = SUM(duration) / avgCount。
	long _avgCount = 0;
	
	//平均执行时间
	double _avgDuration = 0;
	
	public synchronized void reset() {
		_count = 0;
		_avgCount = 0;
		_avgDuration = 0;
	}
	
	/**
	 * 调用次数增1
	 */
	public synchronized long incremCall() {
		return ++_count;
	}
	
	/**
	 * 记录一次调用持续时长，调用次数并不会自增。
	 */
	public synchronized void putDuration(long dura) {
		// Folds one sample into the mean without keeping a sum. For example, a mean of 10 over 2
		// samples plus a duration of 16 gives (20+16)/3 = 12 over 3 samples.
		_avgDuration = (_avgDuration * _avgCount + dura) / (_avgCount + 1);
		_avgCount++;
	}
	
	
	
	public long getCount() {
		return _count;
	}

	public double getAvgDuration() {
		return _avgDuration;
	}
	
	@Override
	public String toString() {
		return _avgDuration + "(ms), " + getCount();
	}
	
}
