package li.yapp.sdk.application;

import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Marketing Cloud's start on a build with its settings:
 * mvn test -Dmarketing.cloud.app.id=... -Dmarketing.cloud.access.token=... -Dtest=MarketingCloudTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MarketingCloudTest.NoPlayServices.class)
public class MarketingCloudTest {
    /** A device without Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    public void aDegradedStartWithoutPlayServicesShowsTheirErrorNotification() {
        // The application's start ran setupMarketingCloud with the build's id and token.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
