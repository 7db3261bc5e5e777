/*
 * Counts calls and keeps a running mean of reported durations. The call count and the duration
 * sample count are separate, so incremCall and putDuration need not be paired; the mutators are
 * synchronized.
 */
package tiny.service.track;

import java.io.Serializable;

public class TsCallStastic implements Serializable{
	
	long _count = 0;
	long _avgCount = 0;
	double _avgDuration = 0;
	
	public TsCallStastic() {	}
	
	public synchronized void reset(){
		_count = 0;
		_avgCount = 0;
		_avgDuration = 0;
	}
	
	public synchronized long incremCall(){
		return ++_count;
	}
	
	public synchronized void putDuration(long dura){
		// Incremental mean. With an average of 10 over 2 samples, a duration of 16 gives (20+16)/3
		// = 12.
		_avgDuration = (_avgDuration*_avgCount + dura)/(_avgCount + 1);
		_avgCount ++;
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
