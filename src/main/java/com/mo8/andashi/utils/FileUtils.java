/*
 * Deletes and moves files on the /system partition by chaining shell commands that remount it
 * read-write, act, then remount it read-only. Success is judged by checking the files afterwards.
 * Also reports total and free size of the data partition.
 */
package com.mo8.andashi.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class FileUtils {

    /**
     * 删除指定文件
     */
    public static boolean rm(String file){
        boolean result = false;
        // An empty path returns false; a path that already does not exist returns true without
        // running anything.
        if(TextUtils.isEmpty(file)){
        }else if(!new File(file).exists()) {
            result = true;
        }else{
            String dev = ShellUtils.getSystemDev();
            String cmd = "mount -o remount,rw "+dev+" /system && " +
                    "rm -r "+shellQuote(file)+" && " +
                    "mount -o remount,ro "+dev+" /system";
            ShellUtils.runCmdWithoutResult(cmd);
            if(!new File(file).exists()) {
                result = true;
            }
        }
        return result;
    }


    public static int rmAll(List<File> fileList){
        // One command chain covers all files, and the result counts files absent afterwards; for
        // example, 3 files with one still present gives 2. A null list gives 0, and an empty list
        // only remounts and gives 0.
        if(fileList != null){
            String dev = ShellUtils.getSystemDev();
            String cmd = "mount -o remount,rw "+dev+" /system && ";
            for(File file : fileList){
                cmd += "rm -r "+shellQuote(file.getPath())+" && ";
            }
            cmd += "mount -o remount,ro "+dev+" /system";
            ShellUtils.runCmdWithoutResult(cmd);
            int i = 0 ;
            for(File file : fileList){
                if(!file.exists()){
                    i++;
                }
            }
            return i;
        }
        return 0;
    }
    /**
     * 移动指定文件
     */
    public static boolean mv(String src , String dst){
        String dev = ShellUtils.getSystemDev();
        // The copy goes through cat with a redirect before the source is removed. The result is
        // true only when the source is gone and the destination exists.
        String cmd = "mount -o remount,rw "+dev+" /system && " +
                "cat "+shellQuote(src)+" > "+shellQuote(dst)+" && " +
                "rm -r "+shellQuote(src)+" && " +
                "mount -o remount,ro "+dev+" /system";
        ShellUtils.runCmdWithoutResult(cmd);
        return !new File(src).exists() && new File(dst).exists();
    }

    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * 获得机身内存总大小
     */
    public static long getRomTotalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Block size and count are held as long before multiplying, so large partitions do not
        // overflow int.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }

    /**
     * 获得机身可用内存
     */
    public static long getRomAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }
}
