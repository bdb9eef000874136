/*
 * Exercises the Bluetooth tab and the status and model logic behind it: scanning and connecting
 * through the screen, then DeviceStatus.load, DeviceStatus.merge and DeviceProfile.identify called
 * directly. The screen tests set the tag.model property before start, so the tag object reports
 * that model. The direct tests give DeviceStatus.load a scripted reply function and check which
 * commands it sends, in what order, and which errors it raises.
 */
package com.quarorex.nfctest;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BluetoothTabTest extends AppTest {
    @Test
    public void scanListsOnlyTheTagAndConnectingShowsItsProfile() throws Exception {
        // The tag.model property picks the model the tag reports. The scan must list the tag's
        // name but not the unrelated Headphones device, and connecting must show the e3 profile at
        // 250×122 with driver 78 and the tag's address.
        System.setProperty("tag.model", "zk213-e3-nfc");
        start("蓝牙", "扫描");
        assertTrue(screen().contains("YMTX_ZK213-E3-NFC"));
        assertFalse(screen().contains("Headphones"));
        tap("YMTX_");
        assertTrue(screen(), screen().contains("显示 ZK213 E3 · 250×122 · 三色 · 驱动 78"));
        assertTrue(screen().contains("已连接 C0:FF:EE:26:66:01"));
    }

    @Test
    public void unknownModelShowsIdentifyError() throws Exception {
        System.setProperty("tag.model", "zz99");
        start("蓝牙", "扫描", "YMTX_");
        assertTrue(screen().contains("价签型号或驱动不在支持范围：zz99"));
    }

    @Test
    public void linkLostDuringStatusReturnsToNotConnected() throws Exception {
        start("蓝牙", "扫描");
        // The flag is set after the scan but before the tap, so the link drops while status is
        // being read. The screen must fall back to not connected and show the disconnect status
        // code 8.
        tag.dropOnStatus = true;
        tap("YMTX_");
        assertTrue(screen(), screen().contains("未连接"));
        assertTrue(screen().contains("蓝牙断开，状态码 8"));
    }

    /**
     * Each call records the command, and the n-th call merges the n-th answer into the status map.
     * Calls beyond the last answer merge nothing, so load sees an empty reply.
     */
    private static DeviceStatus.Query replies(List<Integer> asked, String... answers) {
        return (cmd, ms, status) -> {
            asked.add(cmd);
            if (asked.size() <= answers.length) DeviceStatus.merge(status, answers[asked.size() - 1]);
        };
    }

    @Test
    public void statusLoadRetriesAndAsksActivationOnlyWhereNeeded() throws Exception {
        List<Integer> asked = new ArrayList<>();
        // Trace: the first command 1 gets only model=sd213 and the second gets fw=V139. No
        // activation state has arrived yet, so command 228 follows and gets active=1, which gives
        // the order 1, 1, 228.
        Map<String, String> status = DeviceStatus.load(replies(asked, "model=sd213", "fw=V139", "active=1"));
        assertEquals(List.of(1, 1, 228), asked);
        assertEquals("1", status.get("active"));
        asked.clear();
        // For this zk21 model, one complete reply ends load after a single command 1, even without
        // an active key, while the sd213 model above went on to 228.
        DeviceStatus.load(replies(asked, "model=zk21-bwry-6626\ndriver=79\nfw=V139"));
        assertEquals(List.of(1), asked);
        // Each failure repeats its answer for the two command 1 attempts seen above. Empty replies
        // give the no-reply error, and a reply holding only a driver gives the missing model or
        // firmware error.
        for (String[] failure : new String[][]{{"", "蓝牙已连接，但价签没有回复状态"}, {"driver=79", "价签回复缺少型号或固件版本"}}) {
            try {
                DeviceStatus.load(replies(new ArrayList<>(), failure[0], failure[0]));
                fail();
            } catch (IOException e) {
                assertEquals(failure[1], e.getMessage());
            }
        }
        Map<String, String> merged = new HashMap<>();
        // merge keeps the first value of a repeated key (active stays 1), trims values (fw becomes
        // V1), accepts CRLF line ends, and adds nothing for the empty key or for Model.
        DeviceStatus.merge(merged, "active=1\r\nModel=x\n=y\nactive=2\nfw= V1 ");
        assertEquals(Map.of("active", "1", "fw", "V1"), merged);
        // A lower-case ymtx_ name counts as a tag, and so does a null name when the second flag is
        // true; other names do not.
        assertTrue(DeviceStatus.isTagAdvertisement("ymtx_1", false));
        assertTrue(DeviceStatus.isTagAdvertisement(null, true));
        assertFalse(DeviceStatus.isTagAdvertisement("Headphones", false));
    }

    @Test
    public void identifyCoversModelsAliasesAndDrivers() throws Exception {
        // Each row holds model, driver and the expected board, size and four-colour flag. For
        // example, hs213rn maps to sd213, li213-a and HS213RN-LI map to li213, and zk21 drivers 78
        // and 79 select e3 at 250×122 or e4 at 250×128.
        String[][] cases = {{"zk21-bwr-6626", "78", "e3 250x122"}, {"zk21-bwry-6626", "79", "e4 250x128 four"},
                {"zk42-bwry-6626", "12", "42-bwry 400x300 four"}, {"hs213rn", "", "sd213 250x128"},
                {"li213-a", "", "li213 250x128"}, {"HS213RN-LI", "", "li213 250x128"},
                {"hs213li_e4", "", "hs213li_e4 250x128 four"}, {"bz266", "", "bz266 296x152"}};
        for (String[] c : cases) {
            DeviceProfile p = DeviceProfile.identify(Map.of("model", c[0], "driver", c[1], "fw", "V1"));
            assertEquals(c[0], c[2], p.board + " " + p.width + "x" + p.height + (p.fourColor ? " four" : ""));
        }
        // Each row gives the unsupported-model error naming the model: a model paired with a
        // driver it is not listed with, a zk42 bwr model without a driver, and an unknown model.
        for (String[] bad : new String[][]{{"zk213-e3-nfc", "79"}, {"zk42-bwr-6626", ""}, {"x1", "1"}}) {
            try {
                DeviceProfile.identify(Map.of("model", bad[0], "driver", bad[1]));
                fail(bad[0]);
            } catch (IOException e) {
                assertEquals("价签型号或驱动不在支持范围：" + bad[0], e.getMessage());
            }
        }
        // For e4, rle and nfc_cap in the status turn on rle and imageCapable. A firmware string
        // starting with NFC- makes the e3 board NFC and image capable without those keys, while
        // sd213 ignores rle=1.
        DeviceProfile e4 = DeviceProfile.identify(Map.of("model", "zk21-bwry-6626", "driver", "79", "fw", "V139", "nfc_cap", "1", "rle", "1"));
        assertTrue(e4.imageCapable && e4.rle);
        DeviceProfile boot = DeviceProfile.identify(Map.of("model", "zk21-bwr-6626", "driver", "78", "fw", "NFC-D9-e3"));
        assertTrue(boot.nfcCapable && boot.imageCapable);
        assertFalse(DeviceProfile.identify(Map.of("model", "sd213", "rle", "1", "nfc_cap", "1")).rle);
    }
}
