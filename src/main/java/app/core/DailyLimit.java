/*
 * Keeps a per-day usage count in a stored preference string of the form date|count and uses it to
 * gate a chained handler. setLevel adds to today's count, acquireLocal refuses once today's count
 * reaches maxCount, and getCapacity reports the larger of this handler's capacity and the next
 * handler's. When AppFlags reports mode 1, counting and gating are skipped.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

public final class DailyLimit extends ChainedHandler {
	// daily limit
	private int maxCount;
	private Context context;
	private String key;
	private boolean enabled;
	private int fallbackLimit;
	private int limit;

	public DailyLimit(Context context, boolean enabled, int limit, int maxCount, String key, int fallbackLimit) 
	{
		this.context = context;
		this.enabled = enabled;
		this.limit = limit;
		this.maxCount = maxCount;
		this.key = key;
		this.fallbackLimit = fallbackLimit;
	}
	@Override
	public void setLevel(int level)
	{
		if (AppFlags.getMode(context)==1)
			return;
		// value format <datecode>|<count>
		// ex: 20101123|95
		String today = Codec.formatTime(System.currentTimeMillis(), "yyyyMMdd");
		String v = CrashReporter2.getPref(context, key);
		if (!TextUtils.isEmpty(v)) {
			String[] tmp = v.split("\\|");
			if (tmp==null || tmp.length<2) {
				CrashReporter2.removePref(context, key);
			} else {
				String stromDate = tmp[0];
				// A count stored for an earlier day is ignored, so a stored 95 from yesterday plus
				// level 5 writes today's date with 5.
				if (today.equals(stromDate)) 
					level += Integer.parseInt(tmp[1]);
			}
		}
		CrashReporter2.putPref(context, key, today+"|"+level);
	}
	@Override
	protected boolean acquireLocal() {
		if (AppFlags.getMode(context)==1)
			return true;
		if (!enabled)
			return false; 
		// daily limit
		String v = CrashReporter2.getPref(context, key);
		if (TextUtils.isEmpty(v))
			return true;
		String[] tmp = v.split("\\|");
		// A value without a separator is deleted and counts as no usage today.
		if (tmp==null || tmp.length<2) {
			CrashReporter2.removePref(context, key);
		}
		else {
			String stromDate = tmp[0];
			if (Codec.formatTime(System.currentTimeMillis(), "yyyyMMdd").equals(stromDate)  
				&&  Integer.parseInt(tmp[1]) >= maxCount) 
				return false;
		}
		return true;
	}
	@Override
	public int getCapacity() {
		// With limit 0, fallbackLimit 50 gives 50, and when both are non-positive the result is
		// Integer.MAX_VALUE.
		int n =  (AppFlags.getMode(context)!=1 && limit>0) ? limit : 
			(fallbackLimit>0 && fallbackLimit<Integer.MAX_VALUE) ? fallbackLimit : 
			Integer.MAX_VALUE;
		return (next==null) ? n : Math.max(n, next.getCapacity());
	}

}
