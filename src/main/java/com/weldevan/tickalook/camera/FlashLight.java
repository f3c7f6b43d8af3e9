/*
 * Keeps the chosen flash mode and applies it to a Camera. It also runs a timed capture: an
 * 11-second countdown that reports whole seconds to a Listener and then tells it to take the
 * picture. The flash variant additionally blinks the torch. A 10-second timer ticking every 10 ms
 * toggles it, speeding up after the first 3 seconds; then a 0.5-second timer toggles on every
 * tick, and the chosen mode is restored. The inner timers share the outer isNormalFlash and
 * flashCountDownTimer fields, which select the blink phase and let a stop call end either phase.
 */
package com.weldevan.tickalook.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.CountDownTimer;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.utils.GeneralUtils;

public class FlashLight {

    /*
     * Inner Classes
     */

    public enum FlashMode {
        FlashLightModeOff,
        FlashLightModeAuto,
        FlashLightModeOn;

        /**
         * Maps each mode to a string resource through GeneralUtils.applicationContext, which must
         * be set before any mode is turned into text.
         */
        @Override
        public String toString() {
            String value;
            switch (this) {
                case FlashLightModeOff:
                    value = GeneralUtils.applicationContext.getString(R.string.flashlight_off_icon);
                    break;
                case FlashLightModeAuto:
                    value = GeneralUtils.applicationContext.getString(R.string.flashlight_auto_icon);
                    break;
                case FlashLightModeOn:
                    value = GeneralUtils.applicationContext.getString(R.string.flashlight_on_icon);
                    break;
                default:
                    value = GeneralUtils.applicationContext.getString(R.string.flashlight_off_icon);
                    break;
            }
            return value;
        }
    }

    public interface Listener {
        void onFlashLightDidFinishFlash();
        void onFlashLightCountDown(long second);
    }

    /*
     * Keys
     */
    private static final int CAPTURE_COUNT_DOWN_PERIOD = 11000;
    /**
     * Timer lengths and tick intervals in milliseconds. The blink runs 10,000 ms and then 500 ms,
     * both ticking every 10 ms, so it ends about 500 ms before the 11,000 ms capture countdown
     * does.
     */
    private static final int FLASH_LIGHT_NORMAL_PERIOD = 10000;
    private static final int FLASH_LIGHT_FAST_PERIOD = 500;
    private static final int FLASH_LIGHT_NORMAL_DURATION = 10;
    private static final int FLASH_LIGHT_FAST_DURATION = 10;

    /*
     * Variables
     */
    private Context context;
    private Listener listener;
    private FlashMode flashLightMode;
    /**
     * True during the steady and speeding-up blink phase, false during the fast phase.
     */
    private boolean isNormalFlash;
    private FlashCountDownTimer flashCountDownTimer;
    private CaptureCountDownTimer captureCountDownTimer;

    /*
     * Init
     */
    public FlashLight(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // Starts with the flash off; a mode can be stored even before any camera exists.
        this.flashLightMode = FlashMode.FlashLightModeOff;
    }

    public FlashMode getFlashLightMode() {
        return flashLightMode;
    }

    /**
     * Returns true for auto and on, false for off.
     */
    public boolean haveFlash(){
        if (flashLightMode==FlashMode.FlashLightModeAuto || flashLightMode==FlashMode.FlashLightModeOn){
            return true;
        }
        return false;
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void startTimerCapture(){
        // Cancels any running countdown first, so starting again restarts from 11 seconds instead
        // of running two timers.
        this.stopTimerCapture();

        // Ticks once per second over 11 seconds.
        this.captureCountDownTimer = new CaptureCountDownTimer(CAPTURE_COUNT_DOWN_PERIOD, 1000);
        this.captureCountDownTimer.start();
    }

    public void stopTimerCapture(){
        if (this.captureCountDownTimer!=null){
            this.captureCountDownTimer.cancel();
            this.captureCountDownTimer = null;
        }
    }

    public void startFlashTimerCapture(Camera camera){
        this.stopFlashTimerCapture();

        // The blink timer and the capture countdown start together, and the blink sequence
        // finishes before the countdown does.
        this.isNormalFlash = true;
        this.flashCountDownTimer = new FlashCountDownTimer(FLASH_LIGHT_NORMAL_PERIOD, FLASH_LIGHT_NORMAL_DURATION, camera);
        this.flashCountDownTimer.start();

        this.startTimerCapture();
    }

    public void stopFlashTimerCapture(){
        this.stopTimerCapture();
        if (this.flashCountDownTimer!=null){
            this.flashCountDownTimer.cancel();
            // Restores the chosen mode so the torch is not left on after a cancelled blink.
            this.flashCountDownTimer.resetFlashLight();
            this.flashCountDownTimer = null;
            // Resets the phase so the next start begins with the normal blink.
            this.isNormalFlash = true;
        }
    }

    public void stopCapture(){
        this.stopTimerCapture();
        this.stopFlashTimerCapture();
    }

    /**
     * The mode is stored before the hardware check. A mode set with no camera or no flash
     * therefore still takes effect when this is called again with a camera.
     */
    public void setFlashLightMode(FlashMode flashMode, Camera camera) {
        //set flag mode
        flashLightMode = flashMode;

        //check hardware support flash light.
        if (camera == null || (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH))) {
            return;
        }

        //apply flash light mode to the camera.
        Camera.Parameters p = camera.getParameters();
        // Each mode maps directly to the matching Camera flash mode and is written back
        // immediately.
        switch (flashMode) {
            case FlashLightModeOff:
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                break;
            case FlashLightModeAuto:
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                camera.setParameters(p);
                break;
            case FlashLightModeOn:
                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(p);
                break;
        }
    }

    private void toggleFlashLight(Camera camera){
        if (camera == null || (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH))) {
            return;
        }

        Camera.Parameters p = camera.getParameters();

        // Flips between torch and off based on what the camera currently reports, so each call
        // inverts the previous one.
        if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        else
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        camera.setParameters(p);
    }

    /*
     * Capture Count Down Timer
     */
    class CaptureCountDownTimer extends CountDownTimer {

        public CaptureCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            //call didFinish function to start capture picture.
            if (listener!=null){
                // Fires after the full 11 seconds so the listener can take the picture.
                listener.onFlashLightDidFinishFlash();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

            //report remaining seconds of the count down
            if (listener!=null){
                // Integer division truncates, so 10,999 ms remaining is reported as 10.
                long second = millisUntilFinished/1000;

                listener.onFlashLightCountDown(second);
            }
        }
    }

    /*
     * Flash Light Count Down Timer
     */
    class FlashCountDownTimer extends CountDownTimer{

        private Camera camera;
        private int counter=0, flashDuration;
        private boolean progressiveFlash;

        public FlashCountDownTimer(long millisInFuture, long countDownInterval, Camera camera) {
            super(millisInFuture, countDownInterval);
            this.camera = camera;
            // At 10 ms ticks, 50 ticks between toggles means roughly one toggle every 500 ms.
            this.flashDuration = 50; //Ticks between toggles in normal flash
            this.progressiveFlash = false;
        }

        public void onFinish() {
            // start fast flash, after normal flash.
            if (isNormalFlash && flashCountDownTimer!=null){
                // The fast phase is a new 500 ms timer with 10 ms ticks that reuses the same
                // camera.
                flashCountDownTimer = new FlashCountDownTimer(FLASH_LIGHT_FAST_PERIOD, FLASH_LIGHT_FAST_DURATION, this.camera);
                flashCountDownTimer.start();
                isNormalFlash = false;
            }
            // restore the selected flash mode, after fast flash.
            else{
                // After the fast phase the chosen mode is put back, which replaces the torch
                // setting.
                resetFlashLight();
                flashCountDownTimer = null;
            }
        }

        public void onTick(long millisUntilFinished) {

            if (isNormalFlash){
                // Normal flash

                if (millisUntilFinished>=7000) //Steady speed until 7s remain, then progressively faster
                {
                    // During the first 3 seconds the torch toggles on every 50th tick.
                    if(counter++%flashDuration==0){
                        toggleFlashLight(this.camera);
                    }
                }
                else {
                    // On entering the last 7 seconds the counter restarts at 0 and the gap drops
                    // to 49, so the next tick toggles at once.
                    if (!this.progressiveFlash)
                    {
                        this.progressiveFlash = true;
                        this.counter = 0;
                        this.flashDuration = this.flashDuration - 1;
                    }

                    if (counter++%flashDuration==0){
                        toggleFlashLight(this.camera);

                        // After each toggle the gap shrinks by 1 while above 34, by 2 while
                        // between 11 and 34, and then stays at 10. The counter is not reset, so
                        // each toggle waits for the next multiple of the new gap: gaps of 49, 48
                        // and 47 put toggles at counter 0, 48 and 94.
                        if (flashDuration<=34 && flashDuration>10)
                        {
                            this.flashDuration = this.flashDuration - 2;
                        }
                        else if (flashDuration>34)
                        {
                            this.flashDuration = this.flashDuration - 1;
                        }
                    }
                }
            }
            else{
                // In the fast phase every 10 ms tick toggles the torch.
                toggleFlashLight(this.camera);
            }
        }

        public void resetFlashLight(){
            // Reapplies the chosen mode to this timer's camera, replacing any torch setting.
            setFlashLightMode(flashLightMode, this.camera);
        }
    }

}
