/*
 * Android Service that owns one UpnpService. onCreate builds it and enables its router, onBind
 * gives clients a binder whose get() returns that instance, and onDestroy shuts it down.
 */
package org.cynovel.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.cynovel.UpnpService;

/**
 * ControlPoint implementation as an Android service
 */
@SuppressWarnings("ALL")
public class AndroidUpnpServiceImpl extends Service {

    private final Binder binder = new UpnpBinder();

    private UpnpService upnpService;

    /**
     * 在服务被创建的时候调用.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpService(getApplicationContext(),"Cling", "2.0");

        // Enable the router
        try {
            // Any failure, such as having no network, is only printed, so creating the service
            // still succeeds.
            upnpService.router.enable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 客户端调用bindService 会执行.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 服务销毁的时候调用
     */
    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    public interface AndroidUpnpService {
        UpnpService get();
    }

    /**
     * Clients in the same process cast the IBinder to AndroidUpnpService. get reads the field on
     * each call, so it returns the instance made in onCreate.
     */
    private class UpnpBinder extends Binder implements AndroidUpnpService {
        @Override
        public UpnpService get() {
            return upnpService;
        }
    }

}
