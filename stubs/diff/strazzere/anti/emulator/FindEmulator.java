// A small working replacement of the outside anti-emulator library FindEmulator,
// written from its callers: it does the real checks, on this device's build values, files and sockets.
package diff.strazzere.anti.emulator;

import android.content.Context;
import android.os.Build;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FindEmulator {
    private static final List<String> EMULATOR_BUILD_VALUES = Arrays.asList("unknown", "generic", "generic_x86",
            "generic_x86_64", "goldfish", "ranchu", "sdk", "google_sdk", "sdk_x86", "sdk_google", "vbox86p");
    private static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};
    private static final String[] QEMU_DRIVER_FILES = {"/proc/tty/drivers", "/proc/cpuinfo"};
    private static final String[] QEMU_FILES = {"/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props"};
    private static final String[] GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};
    private static final int EMULATOR_ADB_PORT = 5555;

    private FindEmulator() {}

    /** Any of the build's board, brand, device, hardware, model, product or fingerprint is an emulator value. */
    public static boolean hasEmulatorBuild(Context context) {
        for (String v : new String[] {Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MODEL, Build.PRODUCT, Build.FINGERPRINT}) {
            if (v != null && EMULATOR_BUILD_VALUES.contains(v.toLowerCase(Locale.ROOT))) return true;
        }
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        return fp.startsWith("generic") || fp.startsWith("unknown");
    }

    public static boolean hasPipes() { return anyExists(PIPES); }

    /** The tty driver list or the cpu description names the goldfish (qemu) hardware. */
    public static boolean hasQEmuDrivers() {
        for (String path : QEMU_DRIVER_FILES) if (read(path).contains("goldfish")) return true;
        return false;
    }

    public static boolean hasQEmuFiles() { return anyExists(QEMU_FILES); }

    public static boolean hasGenyFiles() { return anyExists(GENY_FILES); }

    /** Something listens on the emulator's adb port (5555), as /proc/net/tcp or tcp6 lists it. */
    public static boolean hasEmulatorAdb() {
        for (String path : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : read(path).split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 4 || !f[1].contains(":")) continue;
                try {
                    int port = Integer.parseInt(f[1].substring(f[1].lastIndexOf(':') + 1), 16);
                    if (port == EMULATOR_ADB_PORT && "0A".equalsIgnoreCase(f[3])) return true; // 0A: LISTEN
                } catch (NumberFormatException e) { /* header line */ }
            }
        }
        return false;
    }

    private static boolean anyExists(String[] paths) {
        for (String p : paths) if (new File(p).exists()) return true;
        return false;
    }

    private static String read(String path) {
        try { return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8); } catch (Exception e) { return ""; }
    }
}
