/*
 * Turns accelerometer readings into shake callbacks between start and stop. The context it is
 * built with must itself implement OnShakeListener.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls the listener (the context given) when the acceleration passes 2.7 g, at most once every
 * 500 ms.
 */
class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final long SHAKE_SLOP_TIME_MS = 500;

    private SensorManager sensorManager;
    private OnShakeListener listener;
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Throws ClassCastException when the context does not implement OnShakeListener.
        listener = (OnShakeListener) context;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each axis is divided by standard gravity, so a device at rest gives a magnitude near 1.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: readings (0, 0, 29.4) m/s² give about 3.0 g, above 2.7, so a shake fires if
        // more than 500 ms have passed since the last one.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        long now = System.currentTimeMillis();
        // lastShake starts at 0, so the first strong reading passes the time check.
        if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShake > SHAKE_SLOP_TIME_MS) {
            lastShake = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
