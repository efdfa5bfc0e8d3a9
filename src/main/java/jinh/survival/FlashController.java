/*
 * Drives the device torch through the legacy Camera API. open() takes the camera and remembers its
 * original flash mode. turnOn and turnOff switch between torch and off mode and start or stop the
 * preview. close() restores the remembered mode and releases the camera. Every method is
 * synchronized on the instance, and turnOn, turnOff and close do nothing until open() has obtained
 * a camera.
 */
package jinh.survival;

import android.hardware.Camera;

public class FlashController
{
    private Camera camera = null;
    private Camera.Parameters parameters;
    private String flashMode = null;

    public synchronized void turnOn()
    {
        if (camera != null)
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    public synchronized void turnOff()
    {
        if (camera != null)
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
        }
    }

    public synchronized void open()
    {
        // Camera.open() returns null on a device with no back-facing camera; parameters then stay
        // unset, and the other methods skip their camera work.
        camera = Camera.open();
        if (camera != null)
        {
            parameters = camera.getParameters();
            flashMode = parameters.getFlashMode();
        }

        // A camera without flash reports a null mode, so OFF is stored and close() has a real mode
        // to restore.
        if (flashMode == null) flashMode = Camera.Parameters.FLASH_MODE_OFF;
    }

    public synchronized void close()
    {
        if (camera != null)
        {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
            camera.release();
            // Clearing the field makes a second close() a no-op.
            camera = null;
        }
    }
}
