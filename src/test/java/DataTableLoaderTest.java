/*
 * Builds a small archive in memory whose single entry holds every table laid out field by field,
 * loads it into DataTableLoader's static fields with and without verification, and checks the
 * values the tests expect; a third test checks the loader's case-insensitive string pool.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class DataTableLoaderTest {

    /**
     * Shared by the helpers below; archive() points it at a fresh buffer before writing, so the
     * helpers only work after that.
     */
    private static DataOutputStream out;

    /**
     * Each value is written big-endian as two bytes.
     */
    private static void shorts(int... values) throws IOException {
        for (int value : values) {
            out.writeShort(value);
        }
    }

    private static void ints(int... values) throws IOException {
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /**
     * writeByte keeps only the low 8 bits, so 255 is stored as 0xff.
     */
    private static void bytes(int... values) throws IOException {
        for (int value : values) {
            out.writeByte(value);
        }
    }

    // Both tables come from the entry with the empty name: the numbers below, the strings read from the same bytes
    private static byte[] archive() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        out = new DataOutputStream(data);
        // base entries: count, parent indexes, offsets, D, E, F, G, H, flag I (the second flagged 1)
        shorts(2, 3, 7);
        ints(1000, 2000);
        bytes(4, 5, 6, 7);
        shorts(300, 400);
        ints(100000005, 42);
        bytes(8, 9, 0, 1);
        // materials: count, category, stack limit, value base, weight, flags, 12 slots each, E, F, G, H, groups
        shorts(2);
        bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // The first slot, 255, is expected back as -1 in itemSlotMatrix[0].
        bytes(255, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        bytes(new int[12]);
        ints(11, 12, 13, 14, 15, 16, 17, 100000000);
        shorts(20, 21, 22, 23);
        bytes(24, 25, 26, 27, 28, 29);
        // clips, maps, sequences, sounds
        shorts(2, 0, 0, 0);
        // effects: G, H
        shorts(2);
        bytes(30, 31, 32, 33);
        // tracks, aux count, sub-tables: A, B, C, refs, sub refs
        shorts(0, 5, 2);
        // After A, B and C (1 and 2, 3 and 4, 5 and 6), the trailing 2 is the first sub-table's
        // ref count, so 40 and 41 below become entryRefs[0], then a count of 1 gives entryRefs[1]
        // = {42}.
        bytes(1, 2, 3, 4, 5, 6, 2);
        shorts(40, 41);
        bytes(1);
        shorts(42);
        // Sub-ref counts and values are single bytes: 1 then 99 gives entrySubRefs[0] = {99}, and
        // 0 leaves entrySubRefs[1] empty.
        bytes(1, 99, 0);
        // variants
        shorts(0);
        out.write(new byte[64]);

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the ZIP stream writes its central directory, so toByteArray must come after this
        // block.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(""));
            zip.write(data.toByteArray());
        }
        return zipped.toByteArray();
    }

    @Test
    public void loadFillsTablesAndKeepsFlaggedEntryWhenVerifying() throws IOException {
        DataTableLoader.load(archive(), true);

        assertEquals(2, DataTableLoader.baseCount);
        assertArrayEquals(new int[] {1000, 2000}, DataTableLoader.nodeOffsets);
        assertArrayEquals(new int[] {6, 7}, DataTableLoader.nodeTypeE);
        assertArrayEquals(new int[] {300, 400}, DataTableLoader.nodeValueF);
        assertArrayEquals(new int[] {-6, 42}, DataTableLoader.nodeValueG);
        assertArrayEquals(new int[] {8, 9}, DataTableLoader.nodeValueH);
        assertArrayEquals(new int[] {0, 1}, DataTableLoader.nodeFlagI);
        assertEquals(2, DataTableLoader.materialCount);
        assertArrayEquals(new int[] {9, 10}, DataTableLoader.itemFlags);
        assertArrayEquals(new int[] {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, DataTableLoader.itemSlotMatrix[0]);
        assertArrayEquals(new int[] {17, -1}, DataTableLoader.materialTypesH);
        assertArrayEquals(new int[] {28, 29}, DataTableLoader.groupTypeC);
        assertEquals(2, DataTableLoader.clipCount);
        assertEquals(0, DataTableLoader.sequenceCount);
        assertArrayEquals(new int[] {32, 33}, DataTableLoader.effectIdsH);
        assertEquals(5, DataTableLoader.auxCount);
        assertArrayEquals(new int[] {5, 6}, DataTableLoader.entryTypeC);
        assertArrayEquals(new int[] {40, 41}, DataTableLoader.entryRefs[0]);
        assertArrayEquals(new int[] {42}, DataTableLoader.entryRefs[1]);
        assertArrayEquals(new int[] {99}, DataTableLoader.entrySubRefs[0]);
        assertArrayEquals(new int[0], DataTableLoader.entrySubRefs[1]);
        assertEquals(0, DataTableLoader.variantCount);
    }

    @Test
    public void loadWithoutVerifyReplacesOnlyFlaggedEntry() throws IOException {
        // Without verification the flagged second entry is expected to have its offset, E and F
        // cleared and H set to 1, while D, G and the unflagged first entry keep their written
        // values.
        DataTableLoader.load(archive(), false);

        assertArrayEquals(new int[] {1000, 0}, DataTableLoader.nodeOffsets);
        assertArrayEquals(new int[] {4, 5}, DataTableLoader.nodeTypeD);
        assertArrayEquals(new int[] {6, 0}, DataTableLoader.nodeTypeE);
        assertArrayEquals(new int[] {300, 0}, DataTableLoader.nodeValueF);
        assertArrayEquals(new int[] {-6, 42}, DataTableLoader.nodeValueG);
        assertArrayEquals(new int[] {8, 1}, DataTableLoader.nodeValueH);
    }

    @Test
    public void findOrAddStringAddsANameOnceIgnoringCase() {
        // The pool is static and may already hold names, so the checks are relative to its size
        // before the call.
        int size = DataTableLoader.stringPoolSize;

        int index = DataTableLoader.findOrAddString("Forest Path");
        assertEquals(size, index);
        // A different case finds the same slot, and the final size check shows only one name was
        // added.
        assertEquals(index, DataTableLoader.findOrAddString("FOREST PATH"));
        assertEquals(0, DataTableLoader.findOrAddString(""));
        assertEquals(size + 1, DataTableLoader.stringPoolSize);
    }

}
