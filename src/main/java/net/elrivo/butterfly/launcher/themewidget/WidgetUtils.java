/*
 * Reads CPU time counters from the proc filesystem: calcTotalCpuUsage returns system-wide ticks
 * since its previous call, keeping the last reading in static fields shared by every caller, while
 * getProcessCpuUsage returns one process's running user and system time.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class WidgetUtils {
	
	  private final static String TAG = "InternalWidget";

	  /**
	   * Previous /proc/stat reading; all start at 0, so the first call returns totals since boot.
	   */
	  static long mBaseIdle, mBaseIowait, mBaseIrq, mBaseSoftIrq;
	  static long mBaseUser, mBaseSystem;
	  static long calcUser, calcSystem, calcIdle, calcIowait, calcIrq, calcSoftIrq;

	  /**
	   * Current system cpu usage since the previous call, read from /proc/stat.
	   */
	  public static long calcTotalCpuUsage() {
	    // Reads only the first line, the aggregate cpu line, whose fields after the label are
	    // user, nice, system, idle, iowait, irq and softirq.
	    long ret = 0;
	    BufferedReader br = null;
	    try {
	      br = new BufferedReader(new FileReader(new File("/proc/stat")), 1024);
	    } catch (FileNotFoundException e) {
	      e.printStackTrace();
	      return ret;
	    }
	    String line = null;
	    try {
	      line = br.readLine();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        br.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    String ss[] = line.split("\\s+");
	    long currUser = Long.parseLong(ss[1]) + Long.parseLong(ss[2]);
	    long currSystem = Long.parseLong(ss[3]);
	    long currIdle = Long.parseLong(ss[4]);
	    long currIowait = Long.parseLong(ss[5]);
	    long currIrq = Long.parseLong(ss[6]);
	    long currSoftIrq = Long.parseLong(ss[7]);
	    // Deltas are taken before the bases move, so each call measures the interval since the one
	    // before.
	    calcUser = currUser - mBaseUser;
	    calcSystem = currSystem - mBaseSystem;
	    calcIdle = currIdle - mBaseIdle;
	    calcIowait = currIowait - mBaseIowait;
	    calcIrq = currIrq - mBaseIrq;
	    calcSoftIrq = currSoftIrq - mBaseSoftIrq;
	    mBaseUser = currUser;
	    mBaseSystem = currSystem;
	    mBaseIdle = currIdle;
	    mBaseIowait = currIowait;
	    mBaseIrq = currIrq;
	    mBaseSoftIrq = currSoftIrq;
	    // Sums the user (with nice), system, idle and irq deltas; iowait and softirq are logged
	    // but not counted.
	    ret = calcUser + calcSystem + calcIdle + calcIrq;

	    Log.i(TAG, "user:" + calcUser + " system:" + calcSystem + " idle:"
	        + calcIdle + " IO:" + calcIowait + " Irq:" + calcIrq + " sIrq:"
	        + calcSoftIrq);
	    return ret;
	  }
	  
	  /**
	   * Returns 0 if the stat file cannot be opened or read, as when no process has that pid.
	   */
	  public static long getProcessCpuUsage(int pid) {
		    long ret = 0;
		    String procCpuInfo = "/proc/" + pid + "/stat";
	        BufferedReader br = null;
	        try {
	          br = new BufferedReader(new FileReader(new File(procCpuInfo)), 1024);
	        } catch (FileNotFoundException e) {
	          e.printStackTrace();
	          return ret;
	        }
	        String line = null;
	        try {
	          line = br.readLine();
	        } catch (IOException e) {
	          e.printStackTrace();
	          return ret;
	        } finally {
	          try {
	            br.close();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }
	        }
	        String ss[] = line.split("\\s+");
	          // utime and stime fields of the process stat line
	          long currUser = Long.parseLong(ss[13]);
	          long currSystem = Long.parseLong(ss[14]);
	          // A running total with no stored base, unlike calcTotalCpuUsage.
	          ret = currUser + currSystem;
	    
		    return ret;
		  }

}
