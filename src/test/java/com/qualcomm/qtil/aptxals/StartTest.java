package com.qualcomm.qtil.aptxals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void startReadsVendorCodecIdsAndBuildsTheApp() {
        aptxalsApplication app = Phone.boot();
        assertEquals(8, aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE);
        assertEquals(aptxalsUIDefs.SOURCE_QVA_CODEC_TYPE_MAX, aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE);
        assertTrue(app.mUI != null && app.mProfilePrefFile != null);
        String dump = Phone.run("dumpsys activity service com.qualcomm.qtil.aptxals/.aptxalsService");
        System.out.println(dump);
        assertTrue(dump, dump.contains("A2dp Offload enabled: true"));
    }
}
