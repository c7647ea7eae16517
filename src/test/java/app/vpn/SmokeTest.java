package app.vpn;

import static org.junit.Assert.assertNotNull;

import app.fenlazo.vpn.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void attaches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.engine.handler("app.vpn"));
        assertNotNull(activity.getString(app.fenlazo.vpn.R.string.not_set));
    }
}
