/*
 * Runs as a started service that keeps a table of pending notifications and posts them as system
 * notifications. onStart handles "create", "cancel" and "clear" requests from Intent extras,
 * editing the table and the notifications already shown. A background thread wakes every 5
 * seconds, asks getNotifyCalendar for each entry's next fire time, and posts a notification that
 * opens the entry's activity once that time has passed. getNotifyCalendar compares the current
 * pass with the previous one, kept in mLastCalendar, to detect when a repeat period has changed.
 */
package com.norvera.kworld.androiddrv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Notification service to alert user at special time
 *
 */
public class NotificationService extends Service 
{
	// members
	private NotificationService mNotificationService = null;
	private NotificationThread mNotificationThread = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Keyed by NotificationInfo.mID; written by onStart and read and pruned by the worker thread,
	 * so both threads touch it.
	 */
	private Hashtable<Integer, NotificationInfo> mNotificationInfos;
	/**
	 * Calendar of the previous completed pass; stays null until the first pass finishes.
	 */
	private Calendar mLastCalendar;
	
	/**
	 * Notification thread
	 */
	private class NotificationThread extends Thread
	{
		// members
		public boolean mIsRunning;
				
		/**
		 * Constructor
		 */
		public NotificationThread()
		{
			// set running
			mIsRunning = true;
		}
		/**
		 * Run
		 */
		public void run()
		{
			// loop
			while(mIsRunning)
			{
				try
				{
					// get current time
					long nowTime = System.currentTimeMillis();
					// The calendar is taken after nowTime, so its time is never earlier than
					// nowTime.
					Calendar nowCalendar = Calendar.getInstance(Locale.CHINA);
					
					// enum info
					for(Enumeration<Integer> keys = mNotificationInfos.keys(); keys.hasMoreElements(); )
					{
						Integer id = (Integer)keys.nextElement();
						NotificationInfo ni = mNotificationInfos.get(id);
						// An entry removed by onStart after its key was enumerated reads as null
						// here and is skipped.
						if(ni == null)
							continue;
						
						// get next notify time
						Calendar calendar = getNotifyCalendar(nowCalendar, ni);
						// Null leaves the earlier next time in place; for example an offset entry
						// keeps the time computed on its first pass.
						if(calendar != null)
							ni.mNextNotifyTime = calendar.getTimeInMillis();
						
						// fired or not
						ni.mIsTicked = true;
						// Because mIsTicked is set only after getNotifyCalendar, that method sees
						// false on an entry's first pass and true on every later one.
						if(ni.mNextNotifyTime > 0 && nowTime > ni.mNextNotifyTime)
						{
							// reset fire time
							ni.mNextNotifyTime = 0;
							
							// get activity class
							Class<?> activityClass = null;
							try
							{
								activityClass = mNotificationService.getClassLoader().loadClass(ni.mActivityClass);
							}
							catch(Exception ex)
							{
								// An entry whose activity class cannot be loaded is dropped
								// without posting anything.
								mNotificationInfos.remove(id);
							}
							if(activityClass != null)
							{
								// remove from hash
								if(ni.mFireOffSeconds >= 0 || ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_NO.ordinal())
									mNotificationInfos.remove(id);
								
								// launch intent for the activity
								Intent intent = new Intent(mNotificationService, activityClass);
								// MAIN plus LAUNCHER makes the tap open the activity as a launch
								// from the home screen would.
								intent.setAction(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								// Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier
								// PendingIntent is reused with its extras replaced.
								PendingIntent pendingIntent = PendingIntent.getActivity(mNotificationService, 
									0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								
								Notification notification = new Notification.Builder(mNotificationService).
										setAutoCancel(true).
										setContentTitle(ni.mTitle).
										setContentText(ni.mContent).
										setContentIntent(pendingIntent).
										setSmallIcon(ni.mAppIcon).
										setWhen(nowTime).
										build();
								
								// Posting with the entry id replaces any notification shown
								// earlier under that id, and lets the cancel request remove it.
								mNotificationManager.notify(ni.mID, notification);
							}
						}
					}
					// Set after all entries are handled, so during the next pass it still
					// describes this one.
					mLastCalendar = nowCalendar;
					
					// sleep
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep only cuts the wait short; the loop carries on while
					// mIsRunning holds.
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Get notify calendar
	 * @param nowCalendar
	 * @param ni
	 * @return
	 */
	protected Calendar getNotifyCalendar(Calendar nowCalendar, NotificationInfo ni)
	{
		// calc nextFireTime
		Calendar calendar = null;
		if(ni.mFireOffSeconds >= 0)
		{
			// The offset counts from the first pass; later passes keep that time.
			if(!ni.mIsTicked)
			{
				calendar = (Calendar)nowCalendar.clone();
				// Calendar is lenient by default, so overflow rolls over: second 50 plus an offset
				// of 30 gives second 20 of the next minute.
				calendar.set(Calendar.SECOND, nowCalendar.get(Calendar.SECOND) + ni.mFireOffSeconds);
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_SECOND.ordinal())
		{
			// Due on every pass after the first: the last pass's time is already past.
			if(ni.mIsTicked)
				calendar = mLastCalendar;
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_MINIUTE.ordinal())
		{
			// A ticked entry whose minute equals that of the last pass is left alone; this branch
			// is not reached by an entry on its first pass, so mLastCalendar is set whenever it is
			// read.
			if(ni.mIsTicked && mLastCalendar.get(Calendar.MINUTE) == nowCalendar.get(Calendar.MINUTE))
				calendar = null;
			else
			{
				calendar = nowCalendar;
				long totalNowSeconds = calendar.get(Calendar.SECOND);
				long totalThisSeconds = ni.mFireSecond;
				// Example: fire second 30 at 12:00:10 gives 10 < 30, so 12:00:30; at 12:00:40 a
				// new entry gets null, while a ticked one in a new minute gets now and becomes
				// due.
				if(totalNowSeconds < totalThisSeconds)
				{
					calendar = (Calendar)nowCalendar.clone();
					calendar.set(Calendar.SECOND, ni.mFireSecond);
				}
				else
				{
					if(!ni.mIsTicked)
						calendar = null;
				}
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_HOUR.ordinal())
		{
			if(ni.mIsTicked && mLastCalendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY))
				calendar = null;
			else
			{
				calendar = nowCalendar;
				long totalNowSeconds = calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
				// Example: minute 15, second 20 gives 920; at 10:05:00 the current value is 300,
				// so the fire time is 10:15:20.
				long totalThisSeconds = ni.mFireMinute * 60 + ni.mFireSecond;
				if(totalNowSeconds < totalThisSeconds)
				{
					calendar = (Calendar)nowCalendar.clone();
					calendar.set(Calendar.MINUTE, ni.mFireMinute);
					calendar.set(Calendar.SECOND, ni.mFireSecond);
				}
				else
				{
					if(!ni.mIsTicked)
						calendar = null;
				}
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_DAY.ordinal())
		{
			if(ni.mIsTicked && mLastCalendar.get(Calendar.DAY_OF_MONTH) == nowCalendar.get(Calendar.DAY_OF_MONTH))
				calendar = null;
			else
			{
				calendar = nowCalendar;
				long totalNowSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
				// Seconds since midnight; 8:30:00 is 30600, compared against the same sum for the
				// current time.
				long totalThisSeconds = ni.mFireHour * 3600 + ni.mFireMinute * 60 + ni.mFireSecond;
				if(totalNowSeconds < totalThisSeconds)
				{
					calendar = (Calendar)nowCalendar.clone();
					calendar.set(Calendar.HOUR_OF_DAY, ni.mFireHour);
					calendar.set(Calendar.MINUTE, ni.mFireMinute);
					calendar.set(Calendar.SECOND, ni.mFireSecond);
				}
				else
				{
					if(!ni.mIsTicked)
						calendar = null;
				}
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_MONTH.ordinal())
		{
			if(ni.mIsTicked && mLastCalendar.get(Calendar.MONTH) == nowCalendar.get(Calendar.MONTH))
				calendar = null;
			else
			{
				calendar = nowCalendar;
				long totalNowSeconds = calendar.get(Calendar.DAY_OF_MONTH) * 24 * 3600 +
						calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
				// Both sides count days from 1, so the comparison orders day, hour, minute and
				// second together within the month.
				long totalThisSeconds = ni.mFireDay * 24 * 3600 +
						ni.mFireHour * 3600 + ni.mFireMinute * 60 + ni.mFireSecond;
				if(totalNowSeconds < totalThisSeconds)
				{
					calendar = (Calendar)nowCalendar.clone();
					calendar.set(Calendar.DAY_OF_MONTH, ni.mFireDay);
					calendar.set(Calendar.HOUR_OF_DAY, ni.mFireHour);
					calendar.set(Calendar.MINUTE, ni.mFireMinute);
					calendar.set(Calendar.SECOND, ni.mFireSecond);
				}
				else
				{
					if(!ni.mIsTicked)
						calendar = null;
				}
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_YEAR.ordinal())
		{
			if(ni.mIsTicked && mLastCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR))
				calendar = null;
			else
			{
				// As with the other repeat types, the yearly date is waited for while it is ahead;
				// once it has passed, it fires at the change of period, never on the first pass.
				long nowTime = nowCalendar.getTimeInMillis();
				calendar = (Calendar)nowCalendar.clone();
				// Calendar.MONTH is zero-based, hence the minus 1.
				calendar.set(Calendar.MONTH, ni.mFireMonth - 1);
				calendar.set(Calendar.DAY_OF_MONTH, ni.mFireDay);
				calendar.set(Calendar.HOUR_OF_DAY, ni.mFireHour);
				calendar.set(Calendar.MINUTE, ni.mFireMinute);
				calendar.set(Calendar.SECOND, ni.mFireSecond);
				long time = calendar.getTimeInMillis();
				if(nowTime >= time)
				{
					calendar = nowCalendar;
					if(!ni.mIsTicked)
						calendar = null;
				}
			}
		}
		else if(ni.mFireRepeatType == NotificationInfo.FireRepeatType.FRT_NO.ordinal())
		{
			// Recomputed on every pass; a date already past on the first pass still has a positive
			// time, so it fires on that pass.
			calendar = (Calendar)nowCalendar.clone();
			calendar.set(Calendar.YEAR, ni.mFireYear);
			calendar.set(Calendar.MONTH, ni.mFireMonth - 1);
			calendar.set(Calendar.DAY_OF_MONTH, ni.mFireDay);
			calendar.set(Calendar.HOUR_OF_DAY, ni.mFireHour);
			calendar.set(Calendar.MINUTE, ni.mFireMinute);
			calendar.set(Calendar.SECOND, ni.mFireSecond);
		}
		
		// Null tells the caller to keep the entry's previous next time.
		return calendar;
	}
	
	/**
	 * Bind
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; requests arrive only through started Intents.
		return null;
	}
	
	/*  (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// The worker thread uses this as the Context for class loading, intents and notifications.
		mNotificationService = this;
		
		// create
		mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Created before the thread starts, because run reads the table on its first pass.
		mNotificationInfos = new Hashtable<Integer, NotificationInfo>();

		// start thread
		mNotificationThread = new NotificationThread();
		mNotificationThread.mIsRunning = true;
		mNotificationThread.start();
		
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// close thread
		mNotificationThread.mIsRunning = false;
		// The loop ends when it next tests the flag, so a pass or sleep in progress finishes
		// first.
		super.onDestroy();
	}

	/**
	 * OnStart
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		if(intent != null)
		{
			// get data
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
			    // op
				String op = bundle.getString("op");
				if(op != null)
				{
					// create or update
					if(op.equals("create"))
					{
						// construct
						NotificationInfo ni = new NotificationInfo();
						// Replaces the id just allocated with the caller's "ID", so a create with
						// an id already present replaces that entry.
						ni.fromBundle(bundle);
						
						// put to hash
						mNotificationInfos.put(ni.mID, ni);
					}
					else if(op.equals("cancel"))
					{
						// id
						int id = bundle.getInt("id");
						
						// remove id
						mNotificationInfos.remove(id);
						// Removes both the pending entry and any notification already shown under
						// that id.
						mNotificationManager.cancel(id);
					}
					else if(op.equals("clear"))
					{
						// clear all
						mNotificationInfos.clear();
						// Empties the table and removes every notification this app has posted.
						mNotificationManager.cancelAll();
					}
				}
			}
		}
	}
};
