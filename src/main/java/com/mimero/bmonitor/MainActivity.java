/*
 * Sets up the app's shared state: the Bluetooth manager, patient database, preferences and image
 * state, plus one RenderScript context and image script held in static fields. It also creates a
 * text-to-speech engine whose readiness comes back through onInit. On first creation it adds a
 * patient fragment (shown) and a single shared monitor fragment (hidden) to one container, and it
 * starts a background service that onDestroy stops. Permission results chain: a grant for code 101
 * starts the Bluetooth permission requester, and a grant for code 102 asks for BLUETOOTH_CONNECT
 * on Android 12 and later.
 */
package com.mimero.bmonitor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.renderscript.RenderScript;

import app.bluetooth.BleManager;
import bluetooth.BluetoothPermissionRequester;
import bluetooth.LocationPermissionRequester;
import com.mimero.bmonitor.service.MyService;
import config.AppPreferences;
import config.ImageState;
import storage.PatientDatabase;
import app.render.ScriptProcessor;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import scripts.DscScript;
import app.patient.BMonitorFragment;
import app.patient.PatientFragment;

import java.util.Locale;

public class MainActivity
        extends AppCompatActivity
        implements TextToSpeech.OnInitListener{

    /**
     * Built in onCreate with this activity as its init listener, handed to the monitor fragment
     * when that is first created, and shut down in onDestroy.
     */
    public TextToSpeech tts = null;

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_main );
        BleManager.getInstance ( this );
        PatientDatabase.init ( this );
        AppPreferences.init ( this );
        ImageState.init ( );

        RenderScript rs = RenderScript.create ( this );
        DscScript imageScript = new DscScript ( rs );
        // Static fields, so every later user of the processor shares this one RenderScript context
        // and script.
        ScriptProcessor.sRenderScript = rs;
        ScriptProcessor.sScript = imageScript;

        AppPreferences.init ( this );

        //文本阅读
        tts = new TextToSpeech (this, this);

        Thread thread;
        thread = new Thread ( new Runnable ( )
        {
            @Override
            public void run()
            {
                ;
            }
        });
        thread.start ( );

        thread =new Thread ( new LocationPermissionRequester ( this ) );
        thread.start ( );

        // A null bundle means a fresh start; on recreation the fragment manager restores the
        // fragments it already holds, and adding them again would stack duplicates in the
        // container.
        if (savedInstanceState == null) {
            Fragment fragment	;
            //病人信息界面
            PatientFragment patientFragment		= new PatientFragment ( );
            int cineLoopCount = BMonitorFragment.cineLoopCount;
            //单例创建
            synchronized ( BMonitorFragment.class )
            {
                // Locking the class keeps one monitor fragment even across activity instances; an
                // existing instance is reused as is, keeping the speech engine it was built with.
                if ( BMonitorFragment.instance == null )
                {
                    BMonitorFragment.instance = new BMonitorFragment ( tts );
                }
                fragment = BMonitorFragment.instance;
            }

            FragmentManager fragmentManager		= getSupportFragmentManager() ;

            FragmentTransaction transaction	= fragmentManager.beginTransaction ( );

            // Both fragments share the container and are told apart by their tags; the patient
            // view starts visible and the monitor hidden.
            transaction.add ( R.id.container, patientFragment, "Patient");
            transaction.add ( R.id.container,   fragment, "BMonitor");

            transaction.show ( patientFragment );
            transaction.hide ( fragment );

            transaction.commit ( );
        }

        Intent sintent = new Intent ( this, MyService.class );

        startService ( sintent );

    }

    @Override
    public void onDestroy()
    {

        super.onDestroy ( );

        // The shared Bluetooth state outlives this activity; its receiver and speech engine do not.
        BleManager bleManager = BleManager.getInstance ( null );
        // The receiver is unregistered only when the shared manager's context is this activity.
        if ( bleManager.context == this )
        {
            unregisterReceiver ( bleManager.stateReceiver );
        }
        tts.shutdown ( );

        //停止后台服务
        Intent sintent = new Intent ( this, MyService.class );

        stopService ( sintent );

    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
    {

        Thread thread;

        super.onRequestPermissionsResult ( requestCode, permissions, grantResults );

        switch ( requestCode )
        {
            case 101:
            {

                // An empty result array means the request was interrupted, so it counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                {

                    thread =new Thread ( new BluetoothPermissionRequester(this) );
                    thread.start();

                }

            }

            break;

            case 102:
            {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31);
                    // older versions skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {

                        if (ContextCompat.checkSelfPermission ( this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        {

                            // No case handles code 103, so its result only reaches the superclass.
                            ActivityCompat.requestPermissions ( this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 103);

                        }

                    }

                }

            }

            break;
        }

    }

    @Override
    public void onInit (int status)
    {

        if(status == TextToSpeech.SUCCESS)
        {
            int supportState = tts.setLanguage(Locale.getDefault());
            // Missing or unsupported voice data for the device locale sends the user to the
            // engine's data installer; other results keep the language as set.
            if(supportState == TextToSpeech.LANG_MISSING_DATA
                    || supportState == TextToSpeech.LANG_NOT_SUPPORTED){
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(intent);
            }
        }

    }

}
