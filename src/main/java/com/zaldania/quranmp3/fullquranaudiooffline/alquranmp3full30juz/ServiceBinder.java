package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services to clients in the same process. The reference is weak
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
