/*
 * Process-wide singleton reporting device resources. RAM figures come from ActivityManager and
 * from the first line of /proc/meminfo, and CPU load from two samples of /proc/stat taken 360 ms
 * apart. Internal and external storage sizes come from StatFs as formatted strings. setContext
 * must run before getAvailMemory or getmem_use_ur, which dereference mContext directly, and before
 * the storage formatters.
 */
package com.zalsadex.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AndroidInfo {

    /**
     * Null until setContext is called; it is the only place this field is assigned.
     */
    Context mContext;
    private AndroidInfo mAndroidInfo = this ;
    private static final String TAG = "wm:AndroidInfo:";

    /**
     * The nested holder class creates the instance on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class Holder {
        private static AndroidInfo instance = new AndroidInfo();
    }

    public static AndroidInfo getInstance() {
        return Holder.instance;
    }

    private AndroidInfo() {
    }

    public void setContext(Context context){
        this.mContext = context;
    }

    //测试cpu、手机剩余内存

    // 获取可用内存数量
    public long getAvailMemory() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    //可用内存占比
    public float getmem_use_ur(){
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Returns the free fraction of RAM in the range 0 to 1, not the used fraction. For
        // example, 1.5 GB free of 6 GB gives 0.25.
        return (float)memoryInfo.availMem/(float)memoryInfo.totalMem;
    }
    public long getTotalMemory() {
        long totalMemorySize = 0;
        String filePath = "/proc/meminfo";
        String lineString;
        String[] strs;
        FileReader localFileReader = null;
        try {
            localFileReader = new FileReader(filePath);
        BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
        // Only the first line is read, which in /proc/meminfo is the MemTotal line, for example
        // "MemTotal:        3882464 kB".
        lineString = localBufferedReader.readLine();
        localBufferedReader.close();
        strs = lineString.split("\\s+");
        for (String str : strs) {
            Log.e(lineString, str + "\t");
        }
        String sptr = lineString.toLowerCase();
        int num = 0;
        // The unit sets the multiplier. If the line contains neither "kb" nor "mb", num stays 0
        // and the method returns 0.
        if(-1 != sptr.indexOf("kb")){
            num = 1024;
        }
        if(-1 != sptr.indexOf("mb")){
            num = 1024*1024;
        }
        // Takes the text between the first space and "kb". "memtotal:        3882464 kb" yields "
        // 3882464 ", which is trimmed to "3882464" and multiplied by 1024 to give 3975643136.
        String sub= subString(sptr, " ", "kb");
        sub = sub.trim();
        // The cast to long comes before the multiplication, so a kB count times 1024 cannot
        // overflow int arithmetic.
        totalMemorySize = (long) Integer.parseInt(sub) * num;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return totalMemorySize;
    }

    /**
     * Returns the text after the first strStart up to the first strEnd. For ("a b kb", " ", "kb")
     * the indexes are 1 and 4, giving " b " and then "b ". When either marker is absent it returns
     * a diagnostic message instead of throwing. If strEnd occurs before strStart, substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String subString(String str, String strStart, String strEnd) {  
  
        /* 找出指定的2个字符在 该字符串里面的 位置 */
        int strStartIndex = str.indexOf(strStart);
        int strEndIndex = str.indexOf(strEnd);
  
        /* index 为负数 即表示该字符串中 没有该字符 */
        if (strStartIndex < 0) {
            return "字符串 :---->" + str + "<---- 中不存在 " + strStart + ", 无法截取目标字符串";
        }
        if (strEndIndex < 0) {
            return "字符串 :---->" + str + "<---- 中不存在 " + strEnd + ", 无法截取目标字符串";
        }
        /* 开始截取 */
        String result = str.substring(strStartIndex, strEndIndex).substring(strStart.length());
        return result;
    }

    public float getCpuUsed(){
        long total;
        long total2;
        long idle;
        long idle2;
        float cpu;
        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            // The first line reads "cpu  user nice system idle iowait irq softirq …". Because of
            // the double space, splitting on one space leaves index 1 empty, puts user, nice and
            // system at 2 to 4, idle at 5, and iowait, irq and softirq at 6 to 8.
            String[] cpuInfos = reader.readLine().split(" ");
            idle = Long.parseLong(cpuInfos[5]);
            total = 0;
            total += Long.parseLong(cpuInfos[2])
                    + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                    + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7])
                    + Long.parseLong(cpuInfos[8]);

            try {
                // The counters are cumulative ticks since boot, so load is only meaningful as a
                // difference over an interval; this sleep sets the interval length.
                Thread.sleep(360);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rewinding and reading again gives a second, later snapshot of the counters from the
            // same open file.
            reader.seek(0);
            String load = reader.readLine();
            reader.close();

            cpuInfos = load.split(" ");
            idle2 = Long.parseLong(cpuInfos[5]);
            total2 = 0;
            total2 += Long.parseLong(cpuInfos[2])
                   + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                   + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7])
                   + Long.parseLong(cpuInfos[8]);
            // Busy delta over all-ticks delta. If busy goes from 100 to 160 and idle from 400 to
            // 440, the result is 60/(600-500) = 0.6. With no ticks elapsed, float division gives
            // NaN rather than throwing.
            cpu = ((float)(total2 - total)) /((float) ((total2 + idle2) - (total + idle)));
        }
        catch (IOException ex)
        {
            // Only I/O failures map to 0; parsing errors are not caught here.
            ex.printStackTrace();
            return 0;
        }
        return cpu;
    }


    /** Method to check whether external media available. */

    public static boolean isExternalStorageAvailable()
    {
        // Only the mounted state counts as available.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /** Method to get the available size of internal memory */
    @SuppressWarnings("deprecation")
    public String getAvailableInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // getBlockSize returns an int. Assigning it to a long widens it first, so the block
        // product is computed in long and cannot overflow on large volumes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Returns display text scaled to a unit, such as "12.34 GB", not a byte count.
        return Formatter.formatFileSize(mContext, availableBlocks * blockSize);
    }

    /** Method to get the total size of internal memory */
    @SuppressWarnings("deprecation")
    public String getTotalInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return Formatter.formatFileSize(mContext, totalBlocks * blockSize);
    }

    /** Method to get the available size of external memory */
    @SuppressWarnings("deprecation")
    public String getAvailableExternalMemorySize()
    {
        if (isExternalStorageAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return Formatter.formatFileSize(mContext, availableBlocks * blockSize);
        }
        else
        {
            // The string "-1" marks unmounted external storage; the method does not return a size
            // or null in this case.
            return "-1";
        }
    }

    /** Method to get the total size of external memory */
    @SuppressWarnings("deprecation")
    public String getTotalExternalMemorySize()
    {
        if (isExternalStorageAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return Formatter.formatFileSize(mContext, totalBlocks * blockSize);
        }
        else
        {
            return "-1";
        }
    }
}
