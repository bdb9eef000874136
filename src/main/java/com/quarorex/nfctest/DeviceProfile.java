/*
 * Turns the status map reported by a tag into a fixed profile. identify normalises the model text,
 * checks the driver field for the 6626 boards, and chooses the board key, label, panel size and
 * colour flags. The private constructor then derives the firmware, maintenance and capability
 * flags from the remaining status fields. An unsupported model or driver combination raises
 * IOException rather than returning null, so a caller either gets a complete profile or stops.
 */
package com.quarorex.nfctest;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class DeviceProfile {
    public final String board, label, model, driver, firmware, target;
    public final boolean om6626, rle, fourColor, maintenance, nfcCapable, imageCapable;
    public final int width, height;

    /**
     * bootRom is true only when firmware is exactly NFC-D6 through NFC-D11 followed by a hyphen
     * and this board, e.g. "NFC-D9-e3" on board e3. imageCapable also accepts "V140" on e3 and
     * "V139" on e4, ignoring case. Example: board e4, fw "V139", nfc_cap "1" gives nfcCapable true
     * and imageCapable true.
     */
    private DeviceProfile(Map<String,String> status, String board, String label, int width, int height,
                          boolean om6626, boolean fourColor) {
        this.board = board; this.label = label; this.width = width; this.height = height;
        this.om6626 = om6626; this.fourColor = fourColor; model = status.get("model");
        driver = status.getOrDefault("driver", "—"); firmware = status.getOrDefault("fw", "未知版本");
        maintenance = "1".equals(status.get("maintenance_cap"));
        // rle counts only on om6626 boards, so an rle field from other models is ignored. target
        // is always NFC-D11 plus the board, whatever firmware is running.
        rle = om6626 && "1".equals(status.get("rle")); target = "NFC-D11-" + board;
        boolean bootRom = firmware.matches("NFC-D(?:6|7|8|9|10|11)-" + board);
        nfcCapable = "1".equals(status.get("nfc_cap")) || (supportsD11() && bootRom);
        imageCapable = supportsD11() && nfcCapable && (bootRom
            || ("e3".equals(board) && "V140".equalsIgnoreCase(firmware))
            || ("e4".equals(board) && "V139".equalsIgnoreCase(firmware)));
    }

    public static DeviceProfile identify(Map<String,String> status) throws IOException {
        // A missing model becomes "" and reaches the default branch, so it throws. The li213
        // aliases are collapsed into "li213" before the switch so that they share one case.
        String model = status.getOrDefault("model", "").trim().toLowerCase(Locale.ROOT);
        if (model.startsWith("li213-") || model.equals("hs213li") || model.equals("hs213rn-li"))
            model = "li213";
        String driver = status.getOrDefault("driver", "");
        switch (model) {
            case "zk213-e3-nfc":
            case "zk21-bwr-6626":
                // The ZK213 models need exactly driver 78 or 79. A non-matching driver breaks out
                // of the switch into the throw below.
                if ("78".equals(driver)) return new DeviceProfile(status, "e3", "ZK213 E3", 250, 122, true, false);
                break;
            case "zk21-bwry-6626":
                if ("79".equals(driver)) return new DeviceProfile(status, "e4", "ZK213 E4", 250, 128, true, true);
                break;
            case "zk42-bwr-6626":
                // The ZK42 models accept any all-digit driver, but an empty driver fails the
                // match.
                if (driver.matches("[0-9]+")) return new DeviceProfile(status, "42-bwr", "ZK42 三色", 400, 300, true, false);
                break;
            case "zk42-bwry-6626":
                if (driver.matches("[0-9]+")) return new DeviceProfile(status, "42-bwry", "ZK42 四色", 400, 300, true, true);
                break;
            case "sd213":
            case "hs213rn":
                return new DeviceProfile(status, "sd213", "HS213RN", 250, 128, false, false);
            case "li213":
            case "hs213-li":
                return new DeviceProfile(status, "li213", "HS213-LI", 250, 128, false, false);
            case "hs213li-e4":
            case "hs213li_e4":
                return new DeviceProfile(status, "hs213li_e4", "HS213LI-E4", 250, 128, false, true);
            case "bz266":
                return new DeviceProfile(status, "bz266", "BZ2.66", 296, 152, false, false);
            default:
        }
        throw new IOException("价签型号或驱动不在支持范围：" + model);
    }
    /**
     * Only e3 and e4 count. This check feeds both nfcCapable and imageCapable in the constructor.
     */
    public boolean supportsD11() { return "e3".equals(board) || "e4".equals(board); }
}
