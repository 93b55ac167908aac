/*
 * Prints the tree of a compound file and, given a second path, writes a copy of it there.
 * Usage: PrintTree FILE [COPY]
 */
import com.tf.fastole2.TFOleFsFactory;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableOleFileSystem;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PrintTree {

    /**
     * Opens the file with TFOleFsFactory and prints its tree. When a second argument is given, it
     * also copies the root's children into a new writable file system and writes that to the
     * second path.
     */
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        TFOleFsFactory factory = new TFOleFsFactory();
        // The session's uri is the file's URI, and its static base folder is the JVM's temporary
        // folder.
        DocumentSession session = new DocumentSession(file.toURI().toString(), new File(System.getProperty("java.io.tmpdir")));
        IOleFileSystem fs = factory.openFileSystem(RoBinary.createFileRoBinary(file), session);
        StorageEntry root = fs.getRoot();
        // A null root is how the reader reports input it cannot read as a compound file. Without
        // this check, print would fail on it.
        if (root == null) {
            throw new IllegalArgumentException(file + " is not a compound file");
        }
        print(root, "");

        if (args.length > 1) {
            WritableOleFileSystem copy = factory.createWritableOleFileSystem();
            WritableStorageEntry copyRoot = (WritableStorageEntry) copy.getRoot();
            copyRoot.setCLSID(root.getCLSID());
            // Only the root's direct children are walked here, and copyStorageFrom brings each
            // storage's whole tree along. The root itself is not copied, which is why its class id
            // was set above.
            for (String name : root.getEntryNames()) {
                Entry entry = root.getEntry(name);
                if (entry.isStream()) {
                    copyRoot.copyStreamFrom((StreamEntry) entry);
                } else {
                    copyRoot.copyStorageFrom((StorageEntry) entry);
                }
            }
            OutputStream out = new FileOutputStream(args[1]);
            copy.writeTo(out);
            out.close();
            System.out.println("copied to " + args[1]);
        }
        // Disposed last, after the copy built from its entries has been written.
        fs.dispose();
    }

    /**
     * Recursive: each level adds two spaces, a storage ends in a slash and a stream shows its
     * size, so a 100-byte stream Small under the root prints as "  Small (100 bytes)".
     */
    private static void print(StorageEntry storage, String indent) {
        System.out.println(indent + storage.getName() + "/");
        for (String name : storage.getEntryNames()) {
            Entry entry = storage.getEntry(name);
            if (entry.isStream()) {
                System.out.println(indent + "  " + name + " (" + ((StreamEntry) entry).getSize() + " bytes)");
            } else {
                print((StorageEntry) entry, indent + "  ");
            }
        }
    }
}
