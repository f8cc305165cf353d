/*
 * Checks what SdkInfo gathers from the device and what each ad request body carries. startOnDevice
 * seeds the Robolectric device (location, packages, app signature, Android id and a bindable
 * open-id service) before TestSupport.start runs. The first test reads the JSON bodies the server
 * recorded for two loads. The second walks the OAID order: stored value first, then
 * Settings.Global "pps_oaid", then the bound service, with the found value stored under
 * "pelridex_sdk_oaid". nextProcessOaid repeats the collection by clearing sInfoCollected and
 * constructing another SdkInfo.
 */
package com.pelridex.sdk.ad;

import static com.pelridex.sdk.TestSupport.await;
import static com.pelridex.sdk.TestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelridex.sdk.TestSupport;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.ad.utils.IOpenDeviceIdentifier;
import com.pelridex.sdk.ad.utils.OaidHelper;
import com.pelridex.sdk.ad.utils.OaidServiceConnection;
import com.pelridex.sdk.ad.utils.SpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * What the bound open-id service returns; it becomes the OAID when nothing is stored and
     * "pps_oaid" is unset.
     */
    private static final String HUAWEI_OAID = "huawei-open-id";

    @Test
    public void adRequestCarriesTheDeviceAndASign() throws Exception {
        startOnDevice();
        // Set after the SDK start but before the loads; the body checks below expect these values.
        WNAdSdk.setOaid("app-oaid");
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("ELS-AN00");
        // The server keeps requests for the whole JVM, so the size before loading marks where this
        // test's two bodies begin.
        List<String> requests = TestSupport.server().adRequests();
        int before = requests.size();
        load("video_landing");
        load("video_landing");
        JSONObject body = new JSONObject(requests.get(before));
        JSONObject next = new JSONObject(requests.get(before + 1));

        String deviceId = SpHelper.getString("pelridex_device_id", null);
        // UUID.fromString throws unless the stored id parses as a UUID, and comparing with
        // toString also requires the canonical lower-case form.
        assertEquals(UUID.fromString(deviceId).toString(), body.getString("device_id"));
        assertEquals("0123456789abcdef", body.getString("androidid"));
        assertEquals("HUAWEI", body.getString("brand"));
        assertEquals("ELS-AN00", body.getString("model"));
        assertEquals("ANDROID", body.getString("os"));
        assertEquals(Build.VERSION.RELEASE, body.getString("osv"));
        String packages = body.getJSONArray("pkg_list").toString();
        // pkg_list holds the package installed with no flags and leaves out the one marked
        // FLAG_SYSTEM.
        assertTrue(packages, packages.contains("\"com.example.installed\""));
        assertFalse(packages, packages.contains("com.example.system"));
        JSONObject location = body.getJSONObject("location");
        // Location values come back as strings: 12f for accuracy becomes "12.0", and the time is
        // the millisecond value set in startOnDevice.
        assertEquals("30.5", location.getString("lat"));
        assertEquals("114.25", location.getString("lon"));
        assertEquals("12.0", location.getString("accuracy"));
        assertEquals("1700000000000", location.getString("time"));
        // app_sign is derived from the single Signature placed on the app's own PackageInfo in
        // startOnDevice.
        assertEquals("08d6c05a21512a79a1dfeb9d2a8f262f", body.getString("app_sign")); // MD5 of {1, 2, 3, 4}
        assertEquals("app-oaid", body.getString("oaid"));

        // Each request gets a new nonce, so two requests from the same device still carry
        // different signs.
        assertNotEquals(body.getString("nonce"), next.getString("nonce"));
        assertFalse(body.getString("sign").isEmpty());
        assertNotEquals(body.getString("sign"), next.getString("sign"));

        // cpu_core_num counts the cpuN folders, N of any length
        SdkInfo.CpuDirFilter cpus = SdkInfo.getInstance().new CpuDirFilter();
        assertTrue(cpus.accept(new File("cpu0")) && cpus.accept(new File("cpu10")));
        assertFalse(cpus.accept(new File("cpufreq")) || cpus.accept(new File("cpuidle")));
    }

    @Test
    public void oaidFromTheStoreTheVendorOrTheOpenIdService() throws Exception {
        Application app = startOnDevice();
        // none stored, none from the vendor: Huawei's open id service gives it, and it is stored
        assertEquals(HUAWEI_OAID, SdkInfo.getInstance().oaid);
        assertEquals(HUAWEI_OAID, SpHelper.getString("pelridex_sdk_oaid", ""));

        // With a vendor value present, the value stored by the first collection still wins.
        // Storing "" lets the next collection read "vendor-oaid" and store it.
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "vendor-oaid");
        assertEquals(HUAWEI_OAID, nextProcessOaid()); // the stored one comes first
        SpHelper.putString("pelridex_sdk_oaid", "");
        assertEquals("vendor-oaid", nextProcessOaid());
        assertEquals("vendor-oaid", SpHelper.getString("pelridex_sdk_oaid", ""));

        Settings.Global.putString(app.getContentResolver(), "pps_oaid", null);
        // With "pps_oaid" removed, fetchOaid finds nothing and returns "".
        assertEquals("", OaidHelper.fetchOaid(app));
        final List<String> results = new ArrayList<>();
        // The connection is driven by hand. A null binder gives no callback, and a service whose
        // getOpenId returns null gives one result, "", so the list is exactly [""].
        OaidServiceConnection connection = new OaidServiceConnection(new OaidHelper.Callback() {
            @Override
            public void onResult(String oaid) {
                results.add(oaid);
            }
        });
        connection.onServiceConnected(null, null); // no binder: no result
        connection.onServiceConnected(null, new OpenIdService(null));
        assertEquals(Collections.singletonList(""), results);
    }

    /** A start on a device with all that SdkInfo reads (it collects once per process, in the first test), then its OAID lookup. */
    private static Application startOnDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.5);
        location.setLongitude(114.25);
        location.setAccuracy(12f);
        location.setTime(1700000000000L);
        // The fine-location permission is granted so the last known GPS location can be read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.installed", 0));
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.system", ApplicationInfo.FLAG_SYSTEM));
        // getInternalMutablePackageInfo edits the app's own package entry, so the signature read
        // at collection time is this one-element array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Binding to any component in that package connects to an OpenIdService that returns
        // HUAWEI_OAID.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.huawei.hwid", "x"), new OpenIdService(HUAWEI_OAID));
        TestSupport.start(true);
        // The OAID arrives asynchronously through the bind, so the test waits until it is
        // non-empty.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TextUtils.isEmpty(SdkInfo.getInstance().oaid);
            }
        });
        return app;
    }

    /** The OAID that the one-time collection of a later process finds. */
    private static String nextProcessOaid() throws Exception {
        // Clearing the flag lets the new instance collect again; callConstructor reaches the
        // constructor through reflection.
        ReflectionHelpers.setStaticField(SdkInfo.class, "sInfoCollected", false);
        final SdkInfo next = ReflectionHelpers.callConstructor(SdkInfo.class);
        // If every source yields an empty OAID, this wait fails after 10 s instead of returning
        // "".
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TextUtils.isEmpty(next.oaid);
            }
        });
        return next.oaid;
    }

    private static PackageInfo packageInfo(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Only these flags differ between the installed package and the system package, so
        // FLAG_SYSTEM alone decides inclusion in pkg_list.
        info.applicationInfo.flags = flags;
        return info;
    }

    /** Huawei's open id service. */
    private static class OpenIdService extends IOpenDeviceIdentifier.Stub {
        private final String id;

        OpenIdService(String id) {
            this.id = id;
        }

        @Override
        public String getOpenId() {
            return id;
        }

        @Override
        public boolean isTrackingLimited() {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
