package io.garvilin.android.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeGestureListener implements SensorEventListener {
    private static final int MIN_FORCE = 10;
    private static final int MIN_DIRECTION_CHANGE = 3;
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
    private static final int MIN_DURATION_OF_SHAKE = 50;
    private long mFirstDirectionChangeTime = 0;
    private long mLastDirectionChangeTime;
    private int mDirectionChangeCount = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private OnShakeListener mShakeListener;

    public interface OnShakeListener {
        public void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        // get sensor data
        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];

        float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);

        // if the change is below 10, it's just noise and we don't care
        if (totalMovement > MIN_FORCE) {
            // set the current time
            long now = System.currentTimeMillis();

            // if this is the first direction change, set the first direction
            // change to now
            if (mFirstDirectionChangeTime == 0) {
                mFirstDirectionChangeTime = now;
                mLastDirectionChangeTime = now;
            }

            // check if the last movement was within the pause limit
            if (now - mLastDirectionChangeTime < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
                // store the last movement time
                mLastDirectionChangeTime = now;

                // store the last x,y,z values
                lastX = x;
                lastY = y;
                lastZ = z;

                // check if the number of movements is enough to pass as a
                // shake was made
                if (++mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
                    // check if the total duration was between acceptable
                    // boundaries
                    long totalDuration = now - mFirstDirectionChangeTime;

                    if (totalDuration > MIN_DURATION_OF_SHAKE && totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        mShakeListener.onShake();
                        resetShakeParameters();
                    }

                }

            } else {
                // time between shakes was too far apart
                resetShakeParameters();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }
}
