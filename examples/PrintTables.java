/*
 * Reads the archive file named by the first argument, passes its bytes to DataTableLoader.load,
 * then prints the counts the loader keeps in static fields and one line per base entry from its
 * parallel arrays, so load must run before any of those fields is read.
 */
import java.nio.file.Files;
import java.nio.file.Path;

// Loads the data tables from an archive file and prints their counts and the base entries' values
public class PrintTables {

    public static void main(String[] args) throws Exception {
        byte[] archive = Files.readAllBytes(Path.of(args[0]));
        // Verification is on only when a second argument equals "verify"; the length check comes
        // first, so args[1] is never read when just one argument is given.
        DataTableLoader.load(archive, args.length > 1 && args[1].equals("verify"));

        System.out.println("base entries: " + DataTableLoader.baseCount);
        System.out.println("materials: " + DataTableLoader.materialCount);
        System.out.println("clips: " + DataTableLoader.clipCount);
        System.out.println("maps: " + DataTableLoader.mapCount);
        System.out.println("sequences: " + DataTableLoader.sequenceCount);
        System.out.println("sounds: " + DataTableLoader.labelCount);
        System.out.println("effects: " + DataTableLoader.effectCount);
        System.out.println("tracks: " + DataTableLoader.trackCount);
        System.out.println("sub-tables: " + DataTableLoader.subTableCount);
        System.out.println("variants: " + DataTableLoader.variantCount);
        for (int i = 0; i < DataTableLoader.baseCount; i++) {
            System.out.println("base " + i + ": offset " + DataTableLoader.nodeOffsets[i]
                    + ", D " + DataTableLoader.nodeTypeD[i] + ", E " + DataTableLoader.nodeTypeE[i]
                    + ", F " + DataTableLoader.nodeValueF[i] + ", G " + DataTableLoader.nodeValueG[i]
                    + ", H " + DataTableLoader.nodeValueH[i] + ", I " + DataTableLoader.nodeFlagI[i]);
        }
    }

}
