/*
 * Builds the launcher's list of running apps and lets the user close them. loadRunningAppsList
 * starts from the system's running tasks and matches each task's base activity against launcher
 * app entries. It then adds the owning process's importance and pid, so tasks with no live process
 * are left out. Two exception lists, filled through addExceptApp, either hide a component
 * completely or mark it as locked. ListAdapter shows each entry with its memory use, and for
 * lower-priority processes a close button that kills the package and then calls back into
 * AllApps2D.
 */
package net.elrivo.butterfly.launcher;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RunningApps {

	private final static boolean DEBUG = true;
	private final static String TAG = "RunningApps";

	private final Context mContext;

	/**
	 * Components listed here still appear but are flagged locked; those in mInvisibleExceptApps
	 * are skipped entirely. Duplicates are allowed, because addExceptApp does not check for them.
	 */
	private ArrayList<ComponentName> mVisibleExceptApps = new ArrayList<ComponentName>();
	private ArrayList<ComponentName> mInvisibleExceptApps = new ArrayList<ComponentName>();
	
	/**
	 * Cache of launcher activities, filled only when the caller passes no list and rebuilt from
	 * scratch on each such call.
	 */
	private ArrayList<ApplicationInfo> mAppInfo = new ArrayList<ApplicationInfo>();

	public RunningApps(Context context) {
		mContext = context;
	}

	public ArrayList<RunningApplicationInfo> loadRunningAppsList(ArrayList<ApplicationInfo> appsInfo) {
		
		// With a null argument, every activity reachable through MAIN/LAUNCHER is wrapped as an
		// ApplicationInfo, and that list becomes the lookup table for matching tasks.
		if (appsInfo == null) {
			mAppInfo.clear();
			//get all apps
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final PackageManager packageManager = mContext.getPackageManager();
			List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < apps.size(); i++){
				ApplicationInfo info = new ApplicationInfo(apps.get(i));
				mAppInfo.add(info);
			}
			
			appsInfo = mAppInfo;
		}
		
		final Context context = mContext;

		ArrayList<RunningApplicationInfo> runningList = new ArrayList<RunningApplicationInfo>();

		runningList.clear();

		//get running tasks
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 100 tasks; anything beyond that is never seen.
		List<RunningTaskInfo> appList = am.getRunningTasks(100);
		
		if (appList != null) {
			for (RunningTaskInfo rti : appList) {
				// Tasks with no running activities are skipped before any lookup.
				if (rti.numRunning <= 0)
					continue;
				ComponentName cn = rti.baseActivity;
				if (isInvisibleExceptApps(cn)) continue;
				
				// A task whose base activity has no launcher entry yields null here and never
				// enters the result.
				ApplicationInfo info = AllApps2D.getApplicationInfo(appsInfo, cn);
				
				RunningApplicationInfo rappInfo = null;
				if (info != null) {
					rappInfo = new RunningApplicationInfo(info);
				}
				
				if (rappInfo != null) {
					// The process is found by package name; when no process matches, the entry is
					// dropped even though the task exists.
					ActivityManager.RunningAppProcessInfo ai = 
						getRunningAppProcessInfo(context, rappInfo.componentName.getPackageName());
					
					if (ai != null) {
						rappInfo.importance = ai.importance;
						rappInfo.pid = ai.pid;
						
						// Locking only sets a flag; the entry is still returned.
						if (isVisibleExceptApps(cn)) {
							rappInfo.locked = true;
						}
						
						runningList.add(rappInfo);
					}
				}
				
				if (DEBUG) {
					if (rappInfo != null)
						Log.d(TAG, "RunningAppInfo=" + rappInfo.componentName);
				}
			}
		}
		
		return runningList;
	}
	
	public boolean isVisibleExceptApps(ComponentName comp) {
		for (ComponentName cn : mVisibleExceptApps) {
			if (cn.equals(comp)) return true;
		}
		return false;
	}
	
	public boolean isInvisibleExceptApps(ComponentName comp) {
		for (ComponentName cn : mInvisibleExceptApps) {
			if (cn.equals(comp)) return true;
		}
		return false;
	}
	
	public void addExceptApp(ComponentName comp, boolean visible) {
		if (visible) {
			mVisibleExceptApps.add(comp);
		} else {
			mInvisibleExceptApps.add(comp);
		}
	}
	
	/**
	 * Removes one occurrence from each list, so a component added twice keeps one copy.
	 */
	public void removeExceptApp(ComponentName comp) {
		mVisibleExceptApps.remove(comp);
		mInvisibleExceptApps.remove(comp);
	}
	
	public void clearVisibleExceptApps() {
		mVisibleExceptApps.clear();
	}
	
	public void clearInvisibleExceptApps() {
		mInvisibleExceptApps.clear();
	}
	
	public void clearAllExceptApps() {
		mVisibleExceptApps.clear();
		mInvisibleExceptApps.clear();
	}

	static void closeRunningTask(Context context, String pkgName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(pkgName);
	}
	
	static void closeAllRunningTasks(Context context, String[] pkgName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (String pkg : pkgName) {
			am.killBackgroundProcesses(pkg);
		}
	}

	/**
	 * The break only leaves the inner loop, so when several processes list the package, the pid of
	 * the last one in the system's order wins. The result is -1 if none matches.
	 */
	static int getPid(Context context, String pkgName) {
		int pid = -1;
		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo ai : list) {
			String[] pkgList = ai.pkgList;
			for (String pl : pkgList) {
				if (pl.equals(pkgName)) {
					pid = ai.pid;
					break;
				}
			}
		}
		return pid;
	}
	
	/**
	 * Same matching as getPid, but returns the whole process record, or null when no process
	 * carries the package.
	 */
	static ActivityManager.RunningAppProcessInfo getRunningAppProcessInfo(
			Context context, String pkgName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		ActivityManager.RunningAppProcessInfo ret = null;
		for (ActivityManager.RunningAppProcessInfo ai : list) {
			String[] pkgList = ai.pkgList;
			for (String pl : pkgList) {
				if (pl.equals(pkgName)) {
					ret = ai;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the total PSS of one process in kilobytes, as reported by Debug.MemoryInfo.
	 */
	static int getTotalPss(Context context, int pid) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		int[] pids = new int[] { pid };
		Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
		return infos[0].getTotalPss();
	}

	//adapter 
	static class ListAdapter extends ArrayAdapter<RunningApplicationInfo> {

		private final LayoutInflater mInflater;
		private final Context mContext;

		final AllApps2D mAllApps2D; //for Refresh Running Task List

		public ListAdapter(Context context, AllApps2D allapps2D, ArrayList<RunningApplicationInfo> apps) {
			super(context, 0, apps);
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mAllApps2D = allapps2D;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RunningApplicationInfo info = getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.running_application_list, parent, false);
			}
			final Context context = mContext;

			final ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
			
			iv.setBackgroundDrawable(new BitmapDrawable(context.getResources(), info.backgroundBitmap));
			iv.setImageDrawable(new BitmapDrawable(context.getResources(), info.iconBitmap));

			TextView textView = (TextView)convertView.findViewById(R.id.name);
			textView.setText(info.title);

			TextView memoryTextView = (TextView)convertView.findViewById(R.id.description);
			// A pid of -1 shows 0 instead of querying. Integer division truncates: 52000 KB gives
			// 50 MB.
			int mem = (info.pid == -1) ? 0 : getTotalPss(context, info.pid);
			memoryTextView.setText("RAM:" + (mem/1024) + "MB");

			Button btn = (Button)convertView.findViewById(R.id.close);
			// Larger importance values mean lower priority, so only service-level or less
			// important processes get a close button; foreground and visible apps do not.
			if (info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
				btn.setVisibility(View.VISIBLE);
				btn.setFocusable(false);
				// The position is stored on the button because rows are recycled; the listener
				// reads the tag at click time rather than capturing this row's item.
				btn.setTag(String.valueOf(position));
				//closeRunningTask()
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int position = Integer.valueOf(v.getTag().toString());
						RunningApplicationInfo info = getItem(position);
						closeRunningTask(info);
					}
				});
			} else {
				btn.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Kills the package's background processes, then after 100 ms calls setMenuType(1) on the
		 * AllApps2D view so the list is rebuilt from the new process state.
		 */
		public void closeRunningTask(RunningApplicationInfo info) {
			RunningApps.closeRunningTask(mContext, info.componentName.getPackageName());
			mAllApps2D.postDelayed(new Runnable() {
				public void run() {
					mAllApps2D.setMenuType(1);
				}
			} , 100);
		}

		public void closeRunningTask(int position) {
			RunningApplicationInfo info = getItem(position);
			closeRunningTask(info);
		}


	}
	
	/**
	 * A launcher app entry with process data added: importance and pid come from the matching
	 * process, and locked comes from the visible exception list.
	 */
	static public class RunningApplicationInfo extends ApplicationInfo {
		int importance;
		public int pid;
		boolean locked;  
		public long cpuUseCount;
		
		RunningApplicationInfo() {}
		
		/**
		 * Bitmaps and the component are shared with the source, while the intent is copied. A null
		 * title becomes an empty string, so later setText calls never receive null.
		 */
		RunningApplicationInfo(ApplicationInfo src) {
			backgroundBitmap = src.backgroundBitmap;
			iconBitmap = src.iconBitmap;
			componentName = src.componentName;
			title = (src.title != null) ? src.title.toString() : "";
			intent = new Intent(src.intent);
			flags = src.flags;
		}
	}

} //class RunningApps
