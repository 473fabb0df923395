/*
 * Measures display scale factors once at process start into static fields that views read to size
 * text, and runs the patient database initialisation on a background thread.
 */
package com.mimero.bmonitor;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import storage.PatientDatabase;

public class MyApplication extends Application {

    /**
     * Pixels per dp, e.g. 2.0 on a screen whose density is 2.0; spScale also includes the user's
     * font scale, and mmScale is pixels per millimetre.
     */
    public static float dipScale;
    public static float mmScale;
    public static float spScale;
    public        Context appContext;

    @Override
    public void onCreate ( )
    {
        super.onCreate ( );
        //-----------------screen density---------------------
        appContext = this;
        //像素与DIP像素的比例
        dipScale = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources ( ).getDisplayMetrics () );//屏幕密度缩放因子
        mmScale = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_MM, 1.0f, getResources ( ).getDisplayMetrics ( ) );//每毫米像素数
        spScale = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_SP, 1.0f, getResources ( ).getDisplayMetrics ( ) );//屏幕字体缩放因子
        int sc = ( int ) getResources ( ).getConfiguration ( ).screenLayout;
        WindowManager wm = ( WindowManager ) getSystemService ( Context.WINDOW_SERVICE );
        DisplayMetrics dm = new DisplayMetrics ( );
        wm.getDefaultDisplay ( ).getMetrics ( dm );
        getResources ( );
        new Thread ( new Runnable ( )
        {
            @Override
            public void run ( )
            {
                // MainActivity.onCreate also calls PatientDatabase.init on the main thread, so
                // init runs twice, this time off the main thread.
                PatientDatabase.init ( appContext );
            }
        } ).start ( );

    } // end onCreate();
}
