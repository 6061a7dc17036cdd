package app.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.hydx.water.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Context context = MyApplication.getContext();

    @Test
    public void appStartsFromTheManifest() {
        assertEquals("1.0.0", DeviceUtils.getVersionName(context));
        assertEquals("oppo", DeviceUtils.getChannel(context));
    }
}
