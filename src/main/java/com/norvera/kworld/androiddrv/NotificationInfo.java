/*
 * Holds one scheduled notification and converts it to and from a Bundle so it can travel in an
 * Intent's extras. The constructor takes a fresh id from a static counter and sets defaults;
 * fromBundle then overwrites every field it carries, the id included. mIsTicked and
 * mNextNotifyTime are not carried, so a rebuilt object keeps their constructor values and starts
 * as never scheduled.
 */
package com.norvera.kworld.androiddrv;

import android.os.Bundle;

/**
 * Notification data
 */
class NotificationInfo
{
	// fire repeat type
	public static enum FireRepeatType
	{
		/**
		 * Stored as its ordinal in mFireRepeatType, so the order of these constants is part of the
		 * bundle format; moving one changes what existing int values mean.
		 */
		FRT_NO,// no repeat
		FRT_YEAR, // year
		FRT_MONTH, // month
		FRT_DAY, // day
		FRT_WEEK, // week
		FRT_HOUR, // hour
		FRT_MINIUTE,// minute
		FRT_SECOND// second
	}
	
	// id allocator
	protected static int mIDAllocator = 0;
	
	// members
	public int mID;// id for this notification
	public boolean mIsLocal;// is local or remote
	public boolean mIsTicked;// is ticked
	public String mTitle;
	public String mContent;
	public int mBadgeNumber;
	public int mFireYear;
	/**
	 * One-based: the service subtracts 1 before setting Calendar.MONTH, so 1 means January.
	 */
	public int mFireMonth;
	public int mFireDay;
	public int mFireHour;
	public int mFireMinute;
	public int mFireSecond;
	public int mFireRepeatType;
	/**
	 * When zero or more, the service uses this offset and ignores the repeat type and all the fire
	 * date fields.
	 */
	public int mFireOffSeconds;// fire in seconds, -1 means exact time
	public int mAppIcon;
	public String mActivityClass;// java class name for activity
	/**
	 * Epoch milliseconds; 0 means nothing is scheduled, and the service only fires when this is
	 * positive and already past.
	 */
	public long mNextNotifyTime;// calc by myself
	
	/**
	 * Constructor
	 */
	public NotificationInfo()
	{
		// Pre-increment, so the first id is 1 and each later construction gets the next number.
		mID = ++mIDAllocator;
		mIsLocal = true;
		mIsTicked = false;
		mTitle = "";
		mContent = "";
		mBadgeNumber = 0;
		mFireYear = 0;
		mFireMonth = 0;
		mFireDay = 0;
		mFireHour = 0;
		mFireMinute = 0;
		mFireSecond = 0;
		mFireRepeatType = FireRepeatType.FRT_NO.ordinal();
		mFireOffSeconds = -1;
		mAppIcon = 0;
		mActivityClass = "";
		mNextNotifyTime = 0;
	}
	
	/**
	 * From bundle
	 * @param bundle
	 */
	public void fromBundle(Bundle bundle)
	{
		// Keys must match toBundle exactly; by Bundle's rules a missing int reads as 0 and a
		// missing string as null.
		mID = bundle.getInt("ID");
		mIsLocal = bundle.getBoolean("IsLocal");
		mTitle = bundle.getString("Title");
		mContent = bundle.getString("Content");
		mBadgeNumber = bundle.getInt("BadgeNumber");
		mFireYear = bundle.getInt("FireYear");
		mFireMonth = bundle.getInt("FireMonth");
		mFireDay = bundle.getInt("FireDay");
		mFireHour = bundle.getInt("FireHour");
		mFireMinute = bundle.getInt("FireMinute");
		mFireSecond = bundle.getInt("FireSecond");
		mFireRepeatType = bundle.getInt("FireRepeatType");
		mFireOffSeconds = bundle.getInt("FireOffSeconds");
		mAppIcon = bundle.getInt("AppIcon");
		mActivityClass = bundle.getString("ActivityClass");
	}
	
	/**
	 * To bundle
	 * @return bundle obj
	 */
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		
		bundle.putInt("ID", mID);
		bundle.putBoolean("IsLocal", mIsLocal);
		bundle.putString("Title", mTitle);
		bundle.putString("Content", mContent);
		bundle.putInt("BadgeNumber", mBadgeNumber);
		bundle.putInt("FireYear", mFireYear);
		bundle.putInt("FireMonth", mFireMonth);
		bundle.putInt("FireDay", mFireDay);
		bundle.putInt("FireHour", mFireHour);
		bundle.putInt("FireMinute", mFireMinute);
		bundle.putInt("FireSecond", mFireSecond);
		bundle.putInt("FireRepeatType", mFireRepeatType);
		bundle.putInt("FireOffSeconds", mFireOffSeconds);
		bundle.putInt("AppIcon", mAppIcon);
		bundle.putString("ActivityClass", mActivityClass);
		
		return bundle;
	}
};
