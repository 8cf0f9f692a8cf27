/**
 * Parses a packed archive into many parallel static arrays, one array per field, grouped into
 * sections of nodes, materials, clips, maps, sequences, labels, effects, tracks, sub-tables and
 * variants. load unpacks two byte streams, one holding zero-terminated strings and one holding
 * numbers, and walks both with separate cursors through the read helpers. Each section starts with
 * an unsigned-short count, then stores every field for all entries before the next field, so the
 * exact read order is the file format. One string column is turned into indices into a shared,
 * case-insensitive pool by findOrAddString. The static initializer must have built the preset
 * strings and pools before load runs.
 */
public class DataTableLoader {

    public static int sequenceCount = 0;
    public static int baseCount = 0;
    public static int clipCount = 0;
    public static int materialCount = 0;
    public static int mapCount = 0;
    /**
     * Strings are read from stringBytes at stringPos and every numeric field from dataBytes at
     * dataPos. load sets both buffers and nulls them at its end, so the read helpers only work
     * while load is running.
     */
    static byte[] stringBytes;
    static byte[] dataBytes;
    static int stringPos;
    static int dataPos;
    public static int[] clipStartsW;
    public static int[] soundOffsetsD;
    public static int[] soundOffsetsC;
    public static int trackCount = 0;
    public static int[] itemFlags;
    public static int effectCount = 0;
    public static int[] effectIdsG;
    /**
     * Case-insensitive intern table filled by findOrAddString, with stringPoolSize counting the
     * used slots. load never resets the size, so indices already handed out stay valid across
     * repeated loads.
     */
    public static String[] stringPool;
    public static int stringPoolSize = 0;
    public static int[] itemValueBase;
    public static int[] entryTypeC;
    public static int[] itemWeight;
    public static String[] materialLabels;
    public static int[] entryTypeA;
    public static String[] subLabels;
    public static int subTableCount = 0;
    public static String[] stringPoolA;
    public static String[] sequenceKindsW;
    public static String[] sequenceLabels;
    public static int[][] entrySubRefs;
    public static int[] groupTypeC;
    public static String[] soundPaths;
    public static int[] clipLengthsY;
    public static int[] groupCount;
    public static int[] soundOffsetsB;
    public static int[] entryTypeB;
    public static int[] effectIdsH;
    public static String[] sequenceNames;
    public static int[] variantIds;
    public static String[] materialNames;
    public static int[] groupTypeB;
    public static String[] variantLabels;
    public static int spareCounter = 0;
    public static String[] animNames;
    public static String[] soundAliases;
    public static String[] animPaths;
    public static int[] nodeParentIndex;
    public static int[] itemCategory;
    public static String[] materialPaths;
    public static int[] nodeTypeE;
    public static int[] variantOffsets;
    public static int[] nodeOffsets;
    public static int[] nodeFlagI;
    public static int[] materialTypesE;
    public static int[] materialTypesF;
    public static int[] nodeValueH;
    public static int[] widgetValueR;
    public static int[] nodeValueF;
    public static int[] groupFirstIndex;
    public static String[] subNames;
    public static int[] groupTypeA;
    public static int[] clipLengthsX;
    public static int[][] entryRefs;
    public static String[] auxStrings;
    public static String[] sequenceKindsV;
    public static int[] itemStackLimit;
    public static int[] nodeValueG;
    public static String[] animLabels;
    public static String[] variantNames;
    public static String[] clipNames;
    public static int[] nodeTypeD;
    public static int[] clipFlagsZ;
    public static String[] clipLabels;
    public static int labelCount = 0;
    public static int[] clipStartsV;
    public static int[] widgetValueS;
    public static int[][] itemSlotMatrix;
    public static int variantCount = 0;
    public static int[] widgetValueQ;
    public static int auxCount = 0;
    public static int[] nodeCodeL;
    public static int[] nodeCodeJ;
    public static int[] nodeCodeK;
    public static int[] widgetValueP;
    public static int[] nodeCodeM;
    public static int[] widgetIndexO;
    public static int[] nodeCodeN;
    /**
     * One more than the largest nodeParentIndex read. load only raises it and never resets it, so
     * after several loads it covers all of them since class initialization.
     */
    public static int maxIndex;
    public static int[] materialTypesH;
    public static String[] soundNames;
    public static String[] soundLabels;
    public static int[] materialTypesG;
    public static String[] mapNames;

    /**
     * Five strings decoded once in the static initializer. Slots 0 and 3 name the archive entries
     * that load unpacks, slots 1 and 2 are the placeholder name and label for flagged nodes, and
     * slot 4 is the name that findOrAddString maps straight to index 0.
     */
    private static String[] presetStrings;

    /**
     * Returns the pool index of name, compared ignoring case, and adds the name if it is absent,
     * so equal names always share one index. A null name throws NullPointerException at the first
     * comparison.
     */
    public static int findOrAddString(String name) {
        // A name matching presetStrings[4] returns 0 without searching or storing, so index 0
        // stands for it even though slot 0 may hold another name.
        if (!name.equalsIgnoreCase(presetStrings[4])) {
            // Linear scan over the used slots only, returning the first match. Because of this, a
            // later duplicate differing only in case is never stored.
            for (int j = 0; j < stringPoolSize; j++) {
                if (stringPool[j].equalsIgnoreCase(name))
                    return j;
            }

            // The name is appended after the last used slot. The pool holds 5000 entries, so a
            // 5001st distinct name throws ArrayIndexOutOfBoundsException.
            stringPool[stringPoolSize++] = name;
            return stringPoolSize - 1;
        }

        return 0;
    }

    /**
     * Masking removes sign extension, so the result is 0..255; for example, byte 0xF0 reads as -16
     * and yields 240. The cursor advances by one.
     */
    public static int readUnsignedByte() {
        return dataBytes[dataPos++] & 0xff;
    }

    /**
     * DataUtils decodes the value and the cursor then moves past the two bytes consumed, keeping
     * the next read aligned.
     */
    public static int readUnsignedShort() {
        int value = DataUtils.getUnsignedShort(dataBytes, dataPos);
        dataPos += 2;
        return value;
    }

    /**
     * Reads four bytes through DataUtils.getInt and always advances dataPos by 4, whatever the
     * value turns out to be.
     */
    public static int readCompactInt() {
        int raw = DataUtils.getInt(dataBytes, dataPos);
        dataPos += 4;

        // values above 99999999 encode negative numbers
        if (raw > 99999999) {
            // Worked example: a raw value of 100000005 becomes 99999999 - 100000005 = -6, and
            // 100000000 becomes -1. A raw value of exactly 99999999 stays positive.
            raw = 99999999 - raw;
        }
        return raw;
    }

    /**
     * Reads one zero-terminated string from the string stream. Each byte becomes one char by a
     * plain cast, so no charset decoding is applied.
     */
    public static String readString() {
        String result = "";
        int b;
        // With the bytes 'a', 'b', 0 the loop builds "ab", stops at the zero and leaves stringPos
        // on the terminator. A stream without a terminator runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        while ((b = stringBytes[stringPos]) != 0) {
            result = result + (char) b;
            stringPos++;
        }
        // Skips the terminator so that the next call starts on the following string. A leading
        // zero yields an empty string and still advances by one.
        stringPos++;
        return result;
    }

    /**
     * Fills every table from the archive in one pass. When verify is false, nodes flagged with 1
     * are masked after being read. Calling load again rebuilds all arrays but keeps maxIndex and
     * the string pool.
     */
    public static void load(byte[] archive, boolean verify) {
        // Both streams are unpacked from the same archive under different preset names, and each
        // cursor restarts at 0 for a fresh load.
        stringBytes = DataUtils.unpackData(presetStrings[0], 0, archive);
        stringPos = 0;
        dataBytes = DataUtils.unpackData(presetStrings[3], 0, archive);
        dataPos = 0;

        // Node section: one count, then three string columns from the string stream and the
        // numeric columns from the data stream, each read for all nodes before the next column.
        baseCount = readUnsignedShort();
        animNames = new String[baseCount];
        animLabels = new String[baseCount];
        animPaths = new String[baseCount];
        nodeParentIndex = new int[baseCount];
        nodeOffsets = new int[baseCount];
        nodeTypeD = new int[baseCount];
        nodeTypeE = new int[baseCount];
        nodeValueF = new int[baseCount];
        nodeValueG = new int[baseCount];
        nodeValueH = new int[baseCount];
        nodeFlagI = new int[baseCount];

        for (int i = 0; i < baseCount; i++) {
            animNames[i] = readString();
        }
        for (int i = 0; i < baseCount; i++) {
            animLabels[i] = readString();
        }
        for (int i = 0; i < baseCount; i++) {
            animPaths[i] = readString();
        }

        // maxIndex ends up one past the largest parent index. For parent indices 3, 7 and 2 it
        // becomes 8, unless an earlier load had already raised it higher.
        for (int i = 0; i < baseCount; i++) {
            nodeParentIndex[i] = readUnsignedShort();
            if (nodeParentIndex[i] + 1 > maxIndex) {
                maxIndex = nodeParentIndex[i] + 1;
            }
        }

        for (int i = 0; i < baseCount; i++) {
            nodeOffsets[i] = readCompactInt();
        }

        for (int i = 0; i < baseCount; i++) {
            nodeTypeD[i] = readUnsignedByte();
        }
        for (int i = 0; i < baseCount; i++) {
            nodeTypeE[i] = readUnsignedByte();
        }
        for (int i = 0; i < baseCount; i++) {
            nodeValueF[i] = readUnsignedShort();
        }
        for (int i = 0; i < baseCount; i++) {
            nodeValueG[i] = readCompactInt();
        }
        for (int i = 0; i < baseCount; i++) {
            nodeValueH[i] = readUnsignedByte();
        }
        for (int i = 0; i < baseCount; i++) {
            nodeFlagI[i] = readUnsignedByte();
        }

        // Unless verify is set, entries flagged with 1 are replaced by placeholder values
        for (int i = 0; i < baseCount; i++) {
            // Only the fields listed here are overwritten. nodeParentIndex, nodeTypeD, nodeValueG
            // and nodeFlagI keep the values read, and maxIndex has already counted the flagged
            // nodes.
            if (!verify && nodeFlagI[i] == 1) {
                animNames[i] = presetStrings[1];
                animLabels[i] = presetStrings[2];
                nodeOffsets[i] = 0;
                animPaths[i] = "";
                nodeTypeE[i] = 0;
                nodeValueF[i] = 0;
                nodeValueH[i] = 1;
            }
        }

        // Material section: same column-by-column layout, with the paths read after all the
        // numeric columns.
        materialCount = readUnsignedShort();
        materialNames = new String[materialCount];
        materialLabels = new String[materialCount];
        materialPaths = new String[materialCount];
        itemCategory = new int[materialCount];
        itemStackLimit = new int[materialCount];
        itemValueBase = new int[materialCount];
        itemWeight = new int[materialCount];
        itemFlags = new int[materialCount];
        // Every material has exactly 12 slot bytes, read row by row, so the data stream advances
        // 12 * materialCount bytes here.
        itemSlotMatrix = new int[materialCount][12];
        materialTypesE = new int[materialCount];
        materialTypesF = new int[materialCount];
        materialTypesG = new int[materialCount];
        materialTypesH = new int[materialCount];
        groupFirstIndex = new int[materialCount];
        groupCount = new int[materialCount];
        groupTypeA = new int[materialCount];
        groupTypeB = new int[materialCount];
        groupTypeC = new int[materialCount];

        for (int i = 0; i < materialCount; i++) {
            materialNames[i] = readString();
        }
        for (int i = 0; i < materialCount; i++) {
            materialLabels[i] = readString();
        }
        for (int i = 0; i < materialCount; i++) {
            itemCategory[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            itemStackLimit[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            itemValueBase[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            itemWeight[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            itemFlags[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            for (int j = 0; j < 12; j++) {
                itemSlotMatrix[i][j] = readUnsignedByte();
                // Byte 255 is stored as -1, so each slot holds either -1 or a value from 0 to 254.
                if (itemSlotMatrix[i][j] == 255) {
                    itemSlotMatrix[i][j] = -1;
                }
            }
        }
        for (int i = 0; i < materialCount; i++) {
            materialTypesE[i] = readCompactInt();
        }
        for (int i = 0; i < materialCount; i++) {
            materialTypesF[i] = readCompactInt();
        }
        for (int i = 0; i < materialCount; i++) {
            materialTypesG[i] = readCompactInt();
        }
        for (int i = 0; i < materialCount; i++) {
            materialTypesH[i] = readCompactInt();
        }
        for (int i = 0; i < materialCount; i++) {
            groupFirstIndex[i] = readUnsignedShort();
        }
        for (int i = 0; i < materialCount; i++) {
            groupCount[i] = readUnsignedShort();
        }
        for (int i = 0; i < materialCount; i++) {
            groupTypeA[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            groupTypeB[i] = readUnsignedByte();
        }
        for (int i = 0; i < materialCount; i++) {
            groupTypeC[i] = readUnsignedByte();
        }
        // The paths are read last in this section, but because strings have their own cursor they
        // follow the material labels directly in the string stream.
        for (int i = 0; i < materialCount; i++) {
            materialPaths[i] = readString();
        }

        // The clip section holds only two string columns and consumes just its count from the data
        // stream.
        clipCount = readUnsignedShort();
        clipNames = new String[clipCount];
        clipLabels = new String[clipCount];
        for (int i = 0; i < clipCount; i++) {
            clipNames[i] = readString();
        }
        for (int i = 0; i < clipCount; i++) {
            clipLabels[i] = readString();
        }

        // Map section: one string column, then one compact int and four byte columns per map.
        mapCount = readUnsignedShort();
        mapNames = new String[mapCount];
        nodeCodeJ = new int[mapCount];
        nodeCodeK = new int[mapCount];
        nodeCodeL = new int[mapCount];
        nodeCodeM = new int[mapCount];
        nodeCodeN = new int[mapCount];
        for (int i = 0; i < mapCount; i++) {
            mapNames[i] = readString();
        }
        for (int i = 0; i < mapCount; i++) {
            nodeCodeJ[i] = readCompactInt();
        }
        for (int i = 0; i < mapCount; i++) {
            nodeCodeK[i] = readUnsignedByte();
        }
        for (int i = 0; i < mapCount; i++) {
            nodeCodeL[i] = readUnsignedByte();
        }
        for (int i = 0; i < mapCount; i++) {
            nodeCodeM[i] = readUnsignedByte();
        }
        for (int i = 0; i < mapCount; i++) {
            nodeCodeN[i] = readUnsignedByte();
        }

        // Sequence section: four plain string columns, one pooled string column, then four byte
        // columns.
        sequenceCount = readUnsignedShort();
        sequenceNames = new String[sequenceCount];
        sequenceLabels = new String[sequenceCount];
        sequenceKindsV = new String[sequenceCount];
        sequenceKindsW = new String[sequenceCount];
        clipStartsV = new int[sequenceCount];
        clipStartsW = new int[sequenceCount];
        clipLengthsX = new int[sequenceCount];
        clipLengthsY = new int[sequenceCount];
        clipFlagsZ = new int[sequenceCount];
        for (int i = 0; i < sequenceCount; i++) {
            sequenceNames[i] = readString();
        }
        for (int i = 0; i < sequenceCount; i++) {
            sequenceLabels[i] = readString();
        }
        for (int i = 0; i < sequenceCount; i++) {
            sequenceKindsV[i] = readString();
        }
        for (int i = 0; i < sequenceCount; i++) {
            sequenceKindsW[i] = readString();
        }
        for (int i = 0; i < sequenceCount; i++) {
            // This fifth string column is not kept as text. Each name is interned through
            // findOrAddString and its pool index stored, so this section also grows stringPool.
            clipStartsV[i] = findOrAddString(readString());
        }
        for (int i = 0; i < sequenceCount; i++) {
            clipStartsW[i] = readUnsignedByte();
        }
        for (int i = 0; i < sequenceCount; i++) {
            clipLengthsX[i] = readUnsignedByte();
        }
        for (int i = 0; i < sequenceCount; i++) {
            clipLengthsY[i] = readUnsignedByte();
        }
        for (int i = 0; i < sequenceCount; i++) {
            clipFlagsZ[i] = readUnsignedByte();
        }

        // Section of four string columns, one unsigned short, two compact ints and two bytes per
        // entry, sized by labelCount.
        labelCount = readUnsignedShort();
        soundNames = new String[labelCount];
        soundLabels = new String[labelCount];
        soundPaths = new String[labelCount];
        soundAliases = new String[labelCount];
        widgetIndexO = new int[labelCount];
        widgetValueP = new int[labelCount];
        widgetValueQ = new int[labelCount];
        widgetValueR = new int[labelCount];
        widgetValueS = new int[labelCount];
        for (int i = 0; i < labelCount; i++) {
            soundNames[i] = readString();
        }
        for (int i = 0; i < labelCount; i++) {
            soundLabels[i] = readString();
        }
        for (int i = 0; i < labelCount; i++) {
            soundPaths[i] = readString();
        }
        for (int i = 0; i < labelCount; i++) {
            soundAliases[i] = readString();
        }
        for (int i = 0; i < labelCount; i++) {
            widgetIndexO[i] = readUnsignedShort();
        }
        for (int i = 0; i < labelCount; i++) {
            widgetValueP[i] = readCompactInt();
        }
        for (int i = 0; i < labelCount; i++) {
            widgetValueQ[i] = readCompactInt();
        }
        for (int i = 0; i < labelCount; i++) {
            widgetValueR[i] = readUnsignedByte();
        }
        for (int i = 0; i < labelCount; i++) {
            widgetValueS[i] = readUnsignedByte();
        }

        // Two byte columns per effect, with no strings.
        effectCount = readUnsignedShort();
        effectIdsG = new int[effectCount];
        effectIdsH = new int[effectCount];
        for (int i = 0; i < effectCount; i++) {
            effectIdsG[i] = readUnsignedByte();
        }
        for (int i = 0; i < effectCount; i++) {
            effectIdsH[i] = readUnsignedByte();
        }

        // Three numeric columns per track: one compact int, then two bytes.
        trackCount = readUnsignedShort();
        soundOffsetsB = new int[trackCount];
        soundOffsetsC = new int[trackCount];
        soundOffsetsD = new int[trackCount];
        for (int i = 0; i < trackCount; i++) {
            soundOffsetsB[i] = readCompactInt();
        }
        for (int i = 0; i < trackCount; i++) {
            soundOffsetsC[i] = readUnsignedByte();
        }
        for (int i = 0; i < trackCount; i++) {
            soundOffsetsD[i] = readUnsignedByte();
        }

        // auxCount is a single unsigned short read before the sub-table count. Dropping this read
        // would shift every field that follows by two bytes.
        auxCount = readUnsignedShort();
        subTableCount = readUnsignedShort();
        subNames = new String[subTableCount];
        subLabels = new String[subTableCount];
        entryTypeA = new int[subTableCount];
        entryTypeB = new int[subTableCount];
        entryTypeC = new int[subTableCount];
        entryRefs = new int[subTableCount][];
        entrySubRefs = new int[subTableCount][];
        for (int i = 0; i < subTableCount; i++) {
            subNames[i] = readString();
        }
        for (int i = 0; i < subTableCount; i++) {
            subLabels[i] = readString();
        }
        for (int i = 0; i < subTableCount; i++) {
            entryTypeA[i] = readUnsignedByte();
        }
        for (int i = 0; i < subTableCount; i++) {
            entryTypeB[i] = readUnsignedByte();
        }
        for (int i = 0; i < subTableCount; i++) {
            entryTypeC[i] = readUnsignedByte();
        }
        for (int i = 0; i < subTableCount; i++) {
            // Each row is prefixed with a one-byte length, so it holds 0 to 255 unsigned shorts. A
            // length of 0 gives an empty array rather than null.
            int count = readUnsignedByte();
            entryRefs[i] = new int[count];
            for (int j = 0; j < count; j++) {
                entryRefs[i][j] = readUnsignedShort();
            }
        }
        for (int i = 0; i < subTableCount; i++) {
            // Second jagged table, which again starts a byte length prefix per row but stores
            // single bytes, read only after every entryRefs row is finished.
            int count = readUnsignedByte();
            entrySubRefs[i] = new int[count];
            for (int j = 0; j < count; j++) {
                entrySubRefs[i][j] = readUnsignedByte();
            }
        }

        // Variant section: two string columns and two byte columns. It is the last section, so
        // load stops reading after it.
        variantCount = readUnsignedShort();
        variantNames = new String[variantCount];
        variantLabels = new String[variantCount];
        variantIds = new int[variantCount];
        variantOffsets = new int[variantCount];
        for (int i = 0; i < variantCount; i++) {
            variantNames[i] = readString();
        }
        for (int i = 0; i < variantCount; i++) {
            variantLabels[i] = readString();
        }
        for (int i = 0; i < variantCount; i++) {
            variantIds[i] = readUnsignedByte();
        }
        for (int i = 0; i < variantCount; i++) {
            variantOffsets[i] = readUnsignedByte();
        }

        // Releasing both buffers ends the load. Any read helper called afterwards throws
        // NullPointerException until load runs again.
        stringBytes = null;
        dataBytes = null;
    }

    // Reverses the XOR encoding of the preset strings, using a five-value key cycled by position
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key depends only on i % 5: residue 0 takes 41, 1 takes 56, 2 takes 75, 3 takes
            // 32 and 4 takes 101. For example, index 7 has residue 2 and uses 75. Applying the
            // same XOR twice restores the input, so the transform is its own inverse.
            int mod = i % 5;
            int key = mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 101 : 32 : 75 : 56 : 41;
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // These run once, at class initialization, before load or findOrAddString can use the
        // presets.
        presetStrings = new String[5];
        presetStrings[0] = decode("");
        presetStrings[1] = decode("");
        presetStrings[2] = decode("");
        presetStrings[3] = decode("");
        presetStrings[4] = decode("");
        // The three pools have a fixed capacity of 5000 and are allocated once. load does not
        // reallocate them, so their contents outlive each load.
        stringPoolA = new String[5000];
        stringPool = new String[5000];
        auxStrings = new String[5000];
    }

}
