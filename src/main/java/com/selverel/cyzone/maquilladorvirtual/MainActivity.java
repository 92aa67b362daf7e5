package com.selverel.cyzone.maquilladorvirtual;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.bars.MainPresenter;
import com.selverel.cyzone.maquilladorvirtual.notification.ReminderScheduler;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.livefacetracking.widgets.FaceTrackingView;
import com.selverel.libs.signal.SignalActivity;

import java.util.ArrayList;

/**
 * The app's only activity: it inflates the main layout that every bar and screen binds to, hands
 * it to the MainPresenter, and sends its lifecycle to the listeners of its SignalManager (the
 * tracking view, the photo picker, the request codes).
 */
public class MainActivity extends SignalActivity
{
    static final int PERMISSIONS_REQUEST = 1;
    // the camera for live makeup, the storage for photos from the gallery and saved captures
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    // held here: the bars hold the presenter only weakly
    private MainPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // the request codes handed out are saved on each pause, so they stay the same next run
        RequestCodes.register(this);

        FaceTrackingView faceTrackingView = (FaceTrackingView) findViewById(R.id.main_face_tracking_view);
        faceTrackingView.setToReceiveSignals(this);
        presenter = new MainPresenter(this, faceTrackingView, findViewById(android.R.id.content));

        // the weekly reminders count from the last time the app was opened
        ReminderScheduler.startReminder(this);

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            presenter.startCamera();
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS)
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty())
        {
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST)
        {
            presenter.onPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateFullyResumed();
    }

    /**
     * Hides the system bars again, so the camera view keeps the whole screen; the soft keyboard
     * brings them back, so the survey calls this each time it dismisses the keyboard.
     */
    public void updateFullyResumed()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onDestroy()
    {
        // releases the renderer: the makeup chain, the tracking view and the native tracker
        presenter.resumeMakeup();
        super.onDestroy();
    }
}
