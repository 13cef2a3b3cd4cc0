/*
 * Reads battery level and charging state from the sticky ACTION_BATTERY_CHANGED broadcast. Each
 * call reads it afresh and logs the value it returns.
 */
package com.aldetia.artplatform.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryStatusHelper {

    /**
     * 获取当前电池电量（百分比）
     * @param context 上下文
     * @return 电池电量（0-100），获取失败返回 -1
     */
    public static int getBatterypct(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery intent without listening for
        // later ones, so there is nothing to unregister.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        if (batteryStatus == null) {
            System.out.println("无法获取电池状态");
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is divided as a float before scaling, and the cast truncates. Example: level 45 of
        // scale 100 gives 45, and 87.9 would become 87.
        int batteryPct = (int) ((level / (float) scale) * 100);
        System.out.println("当前电池电量: " + batteryPct + "%");
        return batteryPct;
    }

    /**
     * 获取当前是否正在充电
     * @param context 上下文
     * @return 是否正在充电（true-充电中，false-未充电或无法获取状态）
     */
    public static boolean getBatteryStatus(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        if (batteryStatus == null) {
            System.out.println("无法获取电池状态");
            return false;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging, so a plugged-in device at 100% reports true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        System.out.println("是否正在充电: " + (isCharging ? "是" : "否"));
        return isCharging;
    }
}
