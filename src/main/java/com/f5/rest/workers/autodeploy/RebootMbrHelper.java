/*
 * Switches netboot at the disk level by rewriting the two boot signature bytes at offset 510 of
 * every whole sd or hd disk under /dev. Enabling netboot replaces the bootable signature with a
 * different pair, so the MBR no longer reads as valid, and disabling puts it back. Any other byte
 * pair is left as it is. Each disk is handled on its own, and I/O errors are only logged.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * This class contains methods and structures for interacting with device MBR (Master Boot Records)
 */
public class RebootMbrHelper {

    private static final RestLogger LOGGER = new RestLogger(RebootMbrHelper.class, "");
    private static final File DEV_DIR = new File("/", "dev");

    private static final EnumSet<StandardOpenOption> READ_WRITE_OPTS = EnumSet.of(
            StandardOpenOption.READ,
            StandardOpenOption.WRITE);

    // The 510-511 byte signature is set/unset to make the MBR either valid or invalid.
    //
    private static final int BOOT_SIG_OFFSET = 510;
    private static final byte[] BOOTABLE_SIG = {0x55, (byte) 0xAA};
    private static final byte[] UNBOOTABLE_SIG = {0x56, (byte) 0xAB};
    private static final int SIG_SIZE = 2;

    // Static helper only; not meant to be instantiated.
    //
    private RebootMbrHelper() {
    }

    /**
     * Enable or disable netboot for block devices. This will locate all attached sd/hd disks and
     * update their MBRs to impact the device's ability to PXE boot (or not)
     *
     * @param enableNetboot Enables netboot if true, disables netboot if false
     */
    public static void modifyMbrForNetboot(boolean enableNetboot) {
        FilenameFilter disks = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only whole-disk names match: sda or hdb pass, while partitions such as sda1 and
                // names like sdaa do not.
                return name.matches("^[sh]d[a-z]$");
            }
        };

        for (File f : DEV_DIR.listFiles(disks)) {
            modifyDeviceForNetboot(enableNetboot, f);
        }
    }

    private static void modifyDeviceForNetboot(boolean enableNetboot, File device) {

        try (SeekableByteChannel chan = Files.newByteChannel(device.toPath(), READ_WRITE_OPTS)) {
            ByteBuffer buf = ByteBuffer.allocate(SIG_SIZE);
            // Offset 510 plus two bytes reaches the last two bytes of the first 512-byte sector.
            int read = chan.position(BOOT_SIG_OFFSET).read(buf);

            // A short read, such as on a device shorter than 512 bytes, aborts this disk through
            // the catch below.
            if (read != SIG_SIZE) {
                throw new IOException("Wrong number of bytes read");
            }

            LOGGER.fineFmt("Boot signature bytes: %s", Arrays.toString(buf.array()));

            byte[] newSig = null;
            // A write happens only when the current bytes are in the opposite state, so a repeated
            // call changes nothing and unknown signatures are never overwritten.
            if (enableNetboot && Arrays.equals(buf.array(), BOOTABLE_SIG)) {
                LOGGER.warningFmt("Making %s unbootable", device);
                newSig = UNBOOTABLE_SIG;
            } else if (!enableNetboot && Arrays.equals(buf.array(), UNBOOTABLE_SIG)) {
                LOGGER.infoFmt("Making %s bootable", device);
                newSig = BOOTABLE_SIG;
            }

            if (newSig != null) {
                // The channel is repositioned because the read left it at 512.
                int wrote = chan.position(BOOT_SIG_OFFSET).write(ByteBuffer.wrap(newSig));
                if (wrote != SIG_SIZE) {
                    LOGGER.severeFmt("Updating MBR on %s, wrote an unexpected number of bytes (%d)", device, wrote);
                }
            }
        } catch (IOException exc) {
            // Errors are logged and swallowed, so the loop in modifyMbrForNetboot goes on to the
            // next disk.
            LOGGER.severeFmt("Error trying to update MBR on %s: %s", device, RestHelper.throwableStackToString(exc));
        }
    }
}
