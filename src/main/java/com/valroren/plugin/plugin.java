/*
 * Exposes storage and memory queries to the Unity side, all going through the Activity that
 * UnityPlayer reports as current when the object is built. Path getters return absolute
 * directories ending in a slash, or null when external storage has no directory. The mount checks
 * report whether external storage can be read or written. The StatFs helpers turn block counts
 * into byte sizes and return 0 or false when anything fails. get_used_heap gathers heap and system
 * memory figures into one array.
 */
package com.valroren.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class plugin {

  /**
   * Captured once when the object is constructed, so every method uses the Activity that was
   * current at that moment.
   */
  final Activity _parent = UnityPlayer.currentActivity;
  /**
   * Appended to the external storage root in mode 1 of get_empty_mem_chk; while empty, the root
   * itself is measured.
   */
  String galaxy_sd = "";

  //SDカードアクセスPath取得
  public String get_sdcard_path() {
    // Passing a null type asks for the app's own external files directory. When none is available
    // the method returns null instead of a path.
    File file = _parent.getExternalFilesDir(null);
    String path = null;
    if(file != null)
      path = file.getAbsolutePath() + "/";
    return path;
  }
  //メモリアクセスPath取得
  public String get_mem_path() {
    // Resolving an empty name gives the internal files directory itself; the trailing slash lets
    // callers append a file name directly.
    return _parent.getFileStreamPath("").getAbsolutePath() + "/";
  }

  //SDカード読み込みチェック
  public boolean sdcard_read_chk() {
    String state = Environment.getExternalStorageState();
    // A read-only mount counts as readable here, but sdcard_write_chk rejects it.
    return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
  }
  //SDカード書き込みチェック
  public boolean sdcard_write_chk() {
    String state = Environment.getExternalStorageState();
    return state.equals(Environment.MEDIA_MOUNTED);
  }

  // 使用可能なサイズ取得
  long getAvailableSize(String path){
    long size = 0;
    try {
      StatFs fs = new StatFs(path);
      // The cast to long happens before the multiply so large volumes do not overflow int:
      // 4096-byte blocks × 1,000,000 blocks = 4,096,000,000, above int's maximum. Any failure,
      // such as a bad path, leaves 0.
      size = (long) fs.getBlockSize() * fs.getAvailableBlocks();
    } catch (Exception e) {}
    return size;
  }
  // 最大サイズ取得
  long getAllSize(String path){
    long size = 0;
    try {
      StatFs fs = new StatFs(path);
      // Same long arithmetic over the total block count; failures also give 0.
      size = (long) fs.getBlockSize() * fs.getBlockCount();
    } catch (Exception e) {}
    return size;
  }
  //空きメモリチェック
  boolean get_empty_mem_chk(long size,int mode) {
    boolean check = false;
    try {
      String path = null;
      // Mode 0 measures the internal data partition; any other mode measures external storage.
      if(mode == 0){
        path = Environment.getDataDirectory().getAbsolutePath();
      }else{
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + galaxy_sd;
        // Unreadable external storage reports false before StatFs is tried.
        if(!sdcard_read_chk()){
          return check;
        }
      }
      StatFs fs = new StatFs(path);
      long mem = (long) fs.getBlockSize() * fs.getAvailableBlocks();
      // Equal counts as enough: asking for 100 bytes with exactly 100 free returns true.
      if(mem >= size){
        check  = true;
      }
    } catch (Exception e) {}
    return check;
  }

  //使用ヒープメモリ取得
  public long[] get_used_heap() {
    Runtime runtime = Runtime.getRuntime();
    long used_native_heap = Debug.getNativeHeapAllocatedSize();
    // Java heap in use is the heap the runtime has reserved minus the part of it still free.
    long used_java_heap = runtime.totalMemory() - runtime.freeMemory();
    // Layout: [0] native heap bytes, [1] Java heap bytes, [2] available system memory, [3]
    // low-memory flag as 1 or 0, [4] the system's low-memory threshold.
    long[] ret_data = new long[5];
    ret_data[0] = used_native_heap;
    ret_data[1] = used_java_heap;
    //メモリ情報取得
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager)_parent.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memoryInfo);
    //空きメモリ
    ret_data[2] = memoryInfo.availMem;
    //メモリ不足フラグ
    ret_data[3] = 0;
    if (memoryInfo.lowMemory == true) {
      ret_data[3] = 1;
    }
    //低メモリと判定される閾値
    ret_data[4] = memoryInfo.threshold;

    return ret_data;
  }

  public String get_package_name(){
    return _parent.getApplicationContext().getPackageName();
  }
}
