/*
 * Startup activity that decides whether to launch MBE and then finishes itself in every case.
 * needStartApp scans the running tasks for one whose base activity is in this package. MBE is
 * started when no such task is found, or when that task holds only one activity, and is skipped
 * when the task already holds more.
 */
package com.syravan.mbedemo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class StartupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("StartupActivity","oncreate()");		
	
		if( needStartApp() )
		{
			Intent intent = new Intent(this, MBE.class);
			startActivity(intent);
		}
		finish();
		
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		 super.onConfigurationChanged( newConfig );
	}

	
	private boolean needStartApp()
	{
		boolean ret = true;
		
		ActivityManager							activityMgr;
		List<ActivityManager.RunningTaskInfo>	listRuningTask;
		ActivityManager.RunningTaskInfo			taskInfo;
		
		activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Up to 1024 tasks are requested. Newer platform releases return only the caller's own
		// tasks from this call.
		listRuningTask = activityMgr.getRunningTasks(1024);
		//start the app unless our task already holds more than one activity
		if( !listRuningTask.isEmpty() )
		{
			String ourAppPackageName = getPackageName();
			
			int listSize = listRuningTask.size();
			for(int i = 0; i < listSize; ++i )
			{
				taskInfo = listRuningTask.get(i);
				if( ourAppPackageName.equals( taskInfo.baseActivity.getPackageName() ) )
				{
					// Only the first task from this package decides the result; a count of one is
					// taken to mean a fresh launch.
					ret = (taskInfo.numActivities == 1);
					break;
				}
			}
		}
		
		return ret;
	}
}
