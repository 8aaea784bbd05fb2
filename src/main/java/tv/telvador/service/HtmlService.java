package tv.telvador.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that H5AndroidBridge.initServer starts with the page's settings as extras.
 */
public class HtmlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
