/*
 * Background service that drives two repeating alarms and reacts to network changes. Each alarm
 * fires a PendingIntent back into onStartCommand with its own action. One fires every 30 seconds
 * and sends count data. The other fires at an interval read from SystemDAO and advances the
 * wallpaper through SystemDAO's timer set. The boot action starts both timers and MyPaperAction
 * once per service instance, the two change actions restart the wallpaper timer, and a
 * connectivity receiver retries MyPaperAction and count sending when the network is usable.
 */
package com.prisanex.ccas.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.prisanex.ccas.model.action.CountDataAction;
import com.prisanex.ccas.model.action.MyPaperAction;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.util.BitmapUtils;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;

import java.io.File;
import java.util.Set;

public class WallpaperService extends Service {
	
	public static final String TAG = "WallpaperService";
	
	/**
	 * Set by the first boot action so repeated boot intents to the same instance do not re-arm the
	 * timers. It starts false again whenever the service object is recreated.
	 */
	private boolean hasBoot = false;
	
	private AlarmManager alarmManager;
	private WallpaperManager wallpaperManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Alarm Manager
		alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		// WallpaperManager
		wallpaperManager = WallpaperManager.getInstance(this);
		// Register Broadcast Receiver
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// UnregisterReceiver
		unregisterReceiver(receiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {// 开机启动初始化
				if (!hasBoot) {
					hasBoot = true;
					startCountTimer();
					startWallpaperTimer();
					MyPaperAction.getInstance().start();
				}
			} else if ("INTENT_TIMER_CONFIG_CHANGE".equals(intent.getAction())) {// 修改定时设置时重置定时器
				startWallpaperTimer();
			} else if ("INTENT_TIMER_WALLPAPER_CHANGE".equals(intent.getAction())) {// 设置自轮播壁纸时重置定时器			
				startWallpaperTimer();
			} else if ("INTENT_TIMER_ALARM_PENDING".equals(intent.getAction())) {// 定时拦截处理
				// Passes one past the stored position, and showWallpaper reduces it modulo the
				// size of the set.
				showWallpaper(SystemDAO.getInstance().getTimerPosition() + 1);
			} else if ("INTENT_COUNT_ALARM_PENDING".equals(intent.getAction())) {//每30秒提交一次数据
				CountDataAction.getInstance().send();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void startCountTimer() {
		Intent countIntent = new Intent(this, WallpaperService.class);
		countIntent.setAction("INTENT_COUNT_ALARM_PENDING");
		countIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Request code 0 is shared with the wallpaper alarm, but the differing actions keep the
		// two PendingIntents distinct. FLAG_CANCEL_CURRENT replaces any earlier one for this
		// action.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, 
				countIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 30000L, 
				30000L, pendingIntent);
		//立即执行
		CountDataAction.getInstance().send();
	}
	
	private void startWallpaperTimer() {
		// prepare intent
		Intent wallpaperIntent = new Intent(this, WallpaperService.class);
		wallpaperIntent.setAction("INTENT_TIMER_ALARM_PENDING");
		wallpaperIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, 
				wallpaperIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// start timer
		long interval = SystemDAO.getInstance().getTimerConfig();
		if (interval == 0) {// 取消定时器
			alarmManager.cancel(pendingIntent);
		} else {// 启动定时器
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() + interval, interval, pendingIntent);
			showWallpaper(0); // 立即启动一次
		}
	}
	
	/**
	 * 显示壁纸
	 * @param position
	 */
	private void showWallpaper(int position) {
		try {
			Set<String> paperSet = SystemDAO.getInstance().getTimerSet();
			if (paperSet != null && !paperSet.isEmpty()) {
				Object[] paperArray = paperSet.toArray();
				// The stored position keeps growing and is reduced here. With 3 papers and a
				// stored position of 4, the alarm passes 5, and 5 % 3 picks index 2. Index order
				// follows the Set's iteration order.
				File file = FileUtils.createWallpaperFile((String) paperArray[position % paperArray.length]);
				// A missing file is skipped, but the position is still saved, so the next tick
				// moves on to the following paper.
				if (file.exists() && file.isFile()) {
					Bitmap bitmap = BitmapUtils.decodeWallpaper(file.getPath(), 
							wallpaperManager.getDesiredMinimumWidth(), 
							wallpaperManager.getDesiredMinimumHeight());
					wallpaperManager.setBitmap(bitmap);
					// Recycling right after setBitmap frees the decoded pixels at once.
					bitmap.recycle();
				}
				SystemDAO.getInstance().setTimerPosition(position);
			}
		} catch (Throwable t) {
			LOG.error(TAG, "Show Wallpaper Failed!", t);
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {// 检测网络状态
				// Restarts MyPaperAction and sends counts only when NetworkUtils reports a usable
				// network, not on every connectivity change.
				if (NetworkUtils.isNetworkValid()) {
					MyPaperAction.getInstance().start();
					CountDataAction.getInstance().send();
				}
			}
		}
	};

}
