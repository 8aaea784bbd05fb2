/*
 * Covers the splash screen with a full-screen image on the first start of a new day, or after the
 * installed version code of package tv.telvador.ynyd rises. The image is hidden five seconds
 * later. The constructor runs the check at once. showAd stores the ImageView in imageView, which
 * hiddenAD later reads, so hiddenAD is only scheduled after showAd has run. The last shown date
 * and version code are kept in the default SharedPreferences.
 */
package tv.telvador.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import tv.telvador.R;
import tv.telvador.SplashActivity;

public class AdvertisingManager {

    private static final String TAG = "AdvertisingManager";
    private static final String DATE = "date";
    private static final String VERSION_KEY = "versionCode";
    private SplashActivity mSplashActivity;
    private Context mContext;
    private ImageView imageView;

    public AdvertisingManager(SplashActivity splashActivity) {
        mSplashActivity = splashActivity;
        mContext = splashActivity;
        // hiddenAD runs only when firstStartAD returned true, the one case in which imageView was
        // created.
        if (firstStartAD()) {
            hiddenAD();
        }
    }

    private boolean firstStartAD() {
        Log.i(TAG, "firstStartAD");
        PackageInfo packageInfo = null;
        try {
            // If the package is not installed, packageInfo stays null and versionCode stays 0, so
            // only a new date can show the image.
            packageInfo = mContext.getPackageManager().getPackageInfo("tv.telvador.ynyd", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = 0;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        String dateKey = getDate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int oldVersionCode = prefs.getInt(VERSION_KEY, 0);
        // The fallback date sorts below any date getDate builds, so a fresh install shows the
        // image on its first start.
        String oldDate = prefs.getString(DATE, "19000101");
        // Dates are compared as strings, which works because getDate always yields four year
        // digits and two each for month and day.
        if (versionCode > oldVersionCode || dateKey.compareTo(oldDate) > 0) {
            showAd();
            // The date and version are stored only after showing, so a start that shows nothing
            // leaves both records unchanged.
            prefs.edit().putString(DATE, dateKey).apply();
            prefs.edit().putInt(VERSION_KEY, versionCode).apply();
            return true;
        }
        return false;
    }

    private void showAd() {
        Log.i(TAG, "showAd");
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);
        imageView.setImageResource(R.drawable.bg_black_loading);
        // addContentView layers the image above the views SplashActivity has already set, at full
        // size.
        mSplashActivity.addContentView(imageView, params);
    }

    @SuppressLint("CheckResult")
    private void hiddenAD() {
        Log.i(TAG, "hiddenAD");
        // The timer fires off the main thread, so the result is moved to the main thread before
        // the view is changed.
        Observable.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        imageView.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // The image is hidden on error as well, so the splash is never left
                        // covered.
                        imageView.setVisibility(View.GONE);
                    }
                });
    }

    private String getDate() {
        String month;
        String data;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so the month part runs from 00 to 11.
        int m = cal.get(Calendar.MONTH);
        if (m < 10) month = "0" + m;
        else month = String.valueOf(m);
        int day = cal.get(Calendar.DATE);
        // Pads to two digits, so day 7 becomes "07" and string order matches date order.
        if (day < 10) data = "0" + day;
        else data = String.valueOf(day);
        return year + month + data;
    }
}
