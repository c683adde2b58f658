/*
 * Process helpers and a weighted random pick. Both process checks scan the running app processes
 * that ActivityManager reports, treating a null list as empty. One asks whether the current pid's
 * process name ends with the suffix; the other asks whether a process named exactly package plus
 * suffix is running.
 */
package com.raltatia.datacollection.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Utils {

    private static final String PROCESS_SUFFIX = ":raltatia";

    /**
     * The name of this pid's process ends in ":raltatia".
     */
    public static boolean isInRaltaTiaProcess(Context context) {
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : getRunningProcesses(context)) {
            if (process.pid == pid) {
                // Returns at the first pid match, and a process with a null name counts as not
                // matching.
                return process.processName != null && process.processName.endsWith(PROCESS_SUFFIX);
            }
        }
        return false;
    }

    /**
     * A running process is named after the app's package followed by ":raltatia".
     */
    public static boolean isRaltaTiaProcessRunning(Context context) {
        // An exact-name match, so a process of another package with the same suffix does not
        // count.
        String processName = context.getPackageName() + PROCESS_SUFFIX;
        for (ActivityManager.RunningAppProcessInfo process : getRunningProcesses(context)) {
            if (processName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    private static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null. An empty list instead makes both checks return
        // false.
        return processes != null ? processes
                : Collections.<ActivityManager.RunningAppProcessInfo>emptyList();
    }

    /**
     * A random index whose chance is proportional to its weight; -1 when the weights sum to 0
     * or less.
     */
    public static int pickWeightedIndex(int[] weights) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        // Covers an empty array as well, since its total is 0.
        if (total <= 0) {
            return -1;
        }
        int pick = new Random().nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            // Walks the running sums. With weights {2, 0, 3} the total is 5: picks 0 and 1 return
            // 0, picks 2 to 4 return 2, and a zero weight is never chosen.
            pick -= weights[i];
            if (pick < 0) {
                return i;
            }
        }
        return -1;
    }
}
