/*
 * Reads big-endian numbers from byte arrays and pulls one named entry out of an in-memory ZIP
 * archive.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {

    /**
     * Masking each byte with 0xff stops sign extension, so the result lies in 0 to 65535; bytes
     * 0x01, 0x2C give 300.
     */
    public static int getUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * The first byte lands in the sign bit, so the result can be negative.
     */
    public static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    // Returns the inflated bytes of the ZIP entry called name, the archive starting at offset, or null
    public static byte[] unpackData(String name, int offset, byte[] archive) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive, offset, archive.length - offset))) {
            ZipEntry entry;
            // Entries are scanned in order and the first one with a matching name wins.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
