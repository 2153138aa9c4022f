package com.torsavik.service.vision

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.torsavik.service.R

/**
 * mediaProjection 类型的前台服务，带一条常驻通知。
 */
class MediaProjectionFgs : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channelId = "torsavik_capture"
        // Channels exist only from Android O, and the notification must name one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                channelId, "屏幕截屏", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
        val n = Notification.Builder(this, channelId)
            .setContentTitle("财小智")
            .setContentText("屏幕截屏服务运行中")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .build()
        // The media projection type passed here must also be declared on the service in the
        // manifest; before Q the two-argument form is used. Id 1 must be non-zero for startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, n)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 前台服务停掉时，顺带释放截屏资源
        ScreenCapture.release()
    }
}
