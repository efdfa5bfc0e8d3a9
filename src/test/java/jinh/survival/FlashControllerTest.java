/*
 * Drives the flash controller through calls made with no camera open, a normal open, torch and
 * close cycle, and a repeated close. The camera parameters here are the same object the controller
 * reads and writes, so the test can set a mode before open and read it back after close.
 */
package jinh.survival;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlashControllerTest
{
    /** The parameters of the one camera, shared by every open. */
    final Camera.Parameters parameters = Camera.open().getParameters();

    @Test
    public void closeRestoresTheFoundModeOnceAndNothingHappensWithoutACamera()
    {
        // Before open() there is no camera, so turnOn, turnOff and close must do nothing and throw
        // nothing.
        FlashController flash = new FlashController();
        flash.turnOn();
        flash.turnOff();
        flash.close();

        // The mode set here is the one open() finds and close() is expected to put back.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        flash.open();
        flash.turnOn();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        flash.close();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());

        // A second close, and a turnOff after close, must not restore or change the mode again, so
        // red-eye stays.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
        flash.close();
        flash.turnOff();
        assertEquals(Camera.Parameters.FLASH_MODE_RED_EYE, parameters.getFlashMode());
    }
}
