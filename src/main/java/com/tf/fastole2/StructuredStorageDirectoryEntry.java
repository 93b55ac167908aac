/*
 * Models one 128-byte directory record of a compound binary file. The factories build fresh root,
 * storage or stream records with no links; readDirectoryEntry fills the public fields from a raw
 * record; writeDirectoryEntry serialises them back at the fixed offsets below. The sibling and
 * child indices link records into a tree by their position in the directory. The children list is
 * a separate in-memory list that only addChild fills. Name, type, colour, links, class ID, start
 * sector and size survive a read and a write, while timestamps and user flags are not kept and are
 * always written as zero.
 */
package com.tf.fastole2;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hpsf.ClassID;

/**
 * a structure of directory entry in TFOleFileSystem
 */
public class StructuredStorageDirectoryEntry implements CompoundBinaryConstants {

    public String name;
    public byte type;
    private byte colorFlag;
    public int leftSiblingIndex;
    public int rightSiblingIndex;
    public int childIndex;
    public ClassID clsId;
    public int startSectorIndex;
    public int size;
    public int index;
    /**
     * Independent of the sibling and child index fields. addChild appends without checking for
     * duplicates, and getChildren hands out this live list itself, not a copy.
     */
    private List<StructuredStorageDirectoryEntry> children = new ArrayList<StructuredStorageDirectoryEntry>();

    public static final int SIZE = 128;

    public static final byte ST_INVALID = 0x00;
    public static final byte ST_DIRECTORY = 0x01;
    public static final byte ST_STREAM = 0x02;
    public static final byte ST_LOCKBYTES = 0x03;
    public static final byte ST_PROPERTY = 0x04;
    public static final byte ST_ROOT = 0x05;

    private static final byte CF_RED = 0x00;
    private static final byte CF_BLACK = 0x01;

    /**
     * As an int this equals -1. The factories store it in all three link fields to mark a record
     * with no child and no siblings.
     */
    public static final int SSDE_INVALID_CHILD_INDEX = 0xFFFFFFFF;

    /**
     * exportName drops characters beyond 31, which leaves room for the terminating zero in the
     * 64-byte name area that ends where the length field starts at offset 64.
     */
    private static final int SSDE_MAX_NAME_LENGTH = 31;

    private static final int SSDE_NAME_OFFSET = 0;
    private static final int SSDE_NAME_LENGTH_OFFSET = 64;
    private static final int SSDE_TYPE_OFFSET = 66;
    private static final int SSDE_COLOR_FLAG = 67;
    private static final int SSDE_LEFT_SIBLING_INDEX_OFFSET = 68;
    private static final int SSDE_RIGHT_SIBLING_INDEX_OFFSET = 72;
    private static final int SSDE_CHILD_INDEX_OFFSET = 76;
    private static final int SSDE_CLSID_OFFSET = 80;
    private static final int SSDE_USER_FLAG = 96;
    private static final int SSDE_CREATE_TIMESTAMP = 100;
    private static final int SSDE_MODIFY_TIMESTAMP = 108;
    private static final int SSDE_START_SECTOR_INDEX_OFFSET = 116;
    private static final int SSDE_SIZE_OFFSET = 120;

    private static final int SSDE_USHORT_RESERVED = 124;

    //static constructors

    public static StructuredStorageDirectoryEntry createRootEntry() {

        // The root starts black, with no child or siblings, size 0 and start sector 0.
        StructuredStorageDirectoryEntry entry = new StructuredStorageDirectoryEntry();
        entry.name = ROOT_ENTRY_NAME;
        entry.type = ST_ROOT;
        entry.colorFlag = CF_BLACK;
        entry.size = 0;
        entry.childIndex = SSDE_INVALID_CHILD_INDEX;
        entry.leftSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.rightSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.startSectorIndex = 0;
        entry.clsId = new ClassID();

        return entry;
    }

    public static StructuredStorageDirectoryEntry createStorageEntry(String name, byte[] clsId) {

        StructuredStorageDirectoryEntry entry = new StructuredStorageDirectoryEntry();
        entry.name = name;
        entry.type = ST_DIRECTORY;
        entry.colorFlag = CF_BLACK;
        entry.size = 0;
        entry.childIndex = SSDE_INVALID_CHILD_INDEX;
        entry.leftSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.rightSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.startSectorIndex = 0;
        // The ClassID is built from the first 16 bytes of clsId, so the array must hold at least
        // that many.
        entry.clsId = new ClassID(clsId, 0);

        return entry;
    }

    public static StructuredStorageDirectoryEntry createStreamEntry(String name, int size) {

        StructuredStorageDirectoryEntry entry = new StructuredStorageDirectoryEntry();
        entry.name = name;
        entry.type = ST_STREAM;
        entry.colorFlag = CF_BLACK;
        // The size is stored as given; nothing here checks it against the stream's real length.
        entry.size = size;
        entry.childIndex = SSDE_INVALID_CHILD_INDEX;
        entry.leftSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.rightSiblingIndex = SSDE_INVALID_CHILD_INDEX;
        entry.startSectorIndex = 0;
        entry.clsId = new ClassID();

        return entry;
    }

    /**
     * Expects the raw record to start at index 0 of buffer. The stored name length counts bytes
     * including the terminating zero, so it is halved and reduced by one: a stored length of 22
     * gives 10 characters, read from bytes 0 to 19.
     */
    public void readDirectoryEntry(final byte[] buffer) {

        int maxNameLength = CompoundBinaryUtil.getShort(buffer, SSDE_NAME_LENGTH_OFFSET);
        maxNameLength = (maxNameLength / 2) - 1;
        char[] buf;
        // Any stored length below 4 gives fewer than one character (e.g. 3 / 2 - 1 = 0), so the
        // name becomes empty instead of failing.
        if (maxNameLength < 1) {
            name = "";
        } else {
            int offset = 0;
            buf = new char[maxNameLength];
            for (int z = 0; z < maxNameLength; z++) {
                // Each character takes two bytes, so character z comes from bytes 2z and 2z + 1.
                buf[z] = (char) CompoundBinaryUtil.getShort(buffer, offset);
                offset += SHORT_SIZE;
            }
            name = new String(buf, 0, maxNameLength);
        }

        // The type and colour bytes are taken as they are, so values outside the ST_ and CF_
        // constants survive a read and a rewrite unchanged.
        type = buffer[SSDE_TYPE_OFFSET];
        colorFlag = buffer[SSDE_COLOR_FLAG];
        leftSiblingIndex = CompoundBinaryUtil.getInt(buffer, SSDE_LEFT_SIBLING_INDEX_OFFSET);
        rightSiblingIndex = CompoundBinaryUtil.getInt(buffer, SSDE_RIGHT_SIBLING_INDEX_OFFSET);
        childIndex = CompoundBinaryUtil.getInt(buffer, SSDE_CHILD_INDEX_OFFSET);
        clsId = new ClassID(buffer, SSDE_CLSID_OFFSET);
        startSectorIndex = CompoundBinaryUtil.getInt(buffer, SSDE_START_SECTOR_INDEX_OFFSET);
        size = CompoundBinaryUtil.getInt(buffer, SSDE_SIZE_OFFSET);
    }

    /**
     * Builds the whole record in a fresh zero-filled buffer and writes it in one call, so every
     * byte not set below goes out as zero. name and clsId must be non-null.
     */
    public void writeDirectoryEntry(final OutputStream out) throws Exception {

        byte[] buffer = new byte[SIZE];

        /* Name */
        exportName(buffer);

        /* Property Type */
        buffer[SSDE_TYPE_OFFSET] = type;

        /* Color Flag */
        buffer[SSDE_COLOR_FLAG] = colorFlag;

        /* Left sibling ID */
        CompoundBinaryUtil.putInt(buffer, SSDE_LEFT_SIBLING_INDEX_OFFSET, leftSiblingIndex);

        /* Right sibling ID */
        CompoundBinaryUtil.putInt(buffer, SSDE_RIGHT_SIBLING_INDEX_OFFSET, rightSiblingIndex);

        /* Child ID */
        CompoundBinaryUtil.putInt(buffer, SSDE_CHILD_INDEX_OFFSET, childIndex);

        /* CLSID */
        clsId.write(buffer, SSDE_CLSID_OFFSET);

        /* User flags */
        CompoundBinaryUtil.putInt(buffer, SSDE_USER_FLAG, 0);

        /* Creation time */
        CompoundBinaryUtil.putLong(buffer, SSDE_CREATE_TIMESTAMP, 0);

        /* Modification time */
        CompoundBinaryUtil.putLong(buffer, SSDE_MODIFY_TIMESTAMP, 0);
        CompoundBinaryUtil.putInt(buffer, SSDE_START_SECTOR_INDEX_OFFSET, startSectorIndex);
        CompoundBinaryUtil.putInt(buffer, SSDE_SIZE_OFFSET, size);
        CompoundBinaryUtil.putUShort(buffer, SSDE_USHORT_RESERVED, 0);

        // writes the buffer to the output
        out.write(buffer, 0, buffer.length);
    }

    /**
     * Fills bytes 0 to 63 with the name as 16-bit units followed by zero padding, always 32 units
     * in all, then stores the byte length. For example, "Root Entry" writes 10 characters and 22
     * zero units, and stores a length of 22.
     */
    private final void exportName(byte[] buffer) {

        char[] chars = name.toCharArray();

        int nameLength = chars.length;
        int maxNameLength = SSDE_MAX_NAME_LENGTH + 1;
        // Longer names are cut to 31 characters: a 40-character name keeps its first 31 and stores
        // a length of 64.
        if (nameLength > SSDE_MAX_NAME_LENGTH) {
            nameLength = SSDE_MAX_NAME_LENGTH;
        }

        int writeOffset = 0;
        int z;
        for (z = 0; z < nameLength; z++) {
            CompoundBinaryUtil.putShort(buffer, writeOffset, (short) chars[z]);
            writeOffset += SHORT_SIZE;
        }// Writes name

        for (; z < maxNameLength; z++) {
            CompoundBinaryUtil.putShort(buffer, writeOffset, (short) 0);
            writeOffset += SHORT_SIZE;
        }// Writes padding

        // Name's length is in bytes, including the terminating character
        CompoundBinaryUtil.putShort(buffer, SSDE_NAME_LENGTH_OFFSET, (short) ((nameLength + 1) * 2));
    }

    /**
     * Returns null for any type byte outside the six ST_ constants.
     */
    public String getTypeToString() {
        String s = null;

        switch (type) {
            case ST_INVALID:
                s = "Invalid";
                break;
            case ST_DIRECTORY:
                s = "Directory";
                break;
            case ST_STREAM:
                s = "Stream";
                break;
            case ST_LOCKBYTES:
                s = "Lockbytes";
                break;
            case ST_PROPERTY:
                s = "Property";
                break;
            case ST_ROOT:
                s = "Root";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * An unknown colour byte yields "Ignore" here, whereas getTypeToString returns null for an
     * unknown type.
     */
    public String getColorFlagToString() {
        String s = "Ignore";

        switch (colorFlag) {
            case CF_RED:
                s = "Red";
                break;
            case CF_BLACK:
                s = "Black";
                break;
            default:
                break;
        }
        return s;
    }

    public void addChild(StructuredStorageDirectoryEntry child) {
        children.add(child);
    }

    public List<StructuredStorageDirectoryEntry> getChildren() {
        return children;
    }

}
