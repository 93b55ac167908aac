/*
 * Holds the fields of the compound binary file header and moves them between this object and the
 * byte layout at the fixed offsets below. createHeader builds a default version-3 header: 512-byte
 * sectors, 64-byte mini sectors, empty chains, and all 109 in-header FAT slots marked free.
 * readHeader validates a raw header before filling the fields, and writeHeader emits them as
 * exactly one sector. Sector and mini-sector sizes are kept as shift counts and turned into byte
 * sizes by the getters. The directory entry count is only honoured when the major version is 4.
 */
package com.tf.fastole2;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hpsf.ClassID;

/**
 * a structure of header in TFOleFileSystem
 */
public class StructuredStorageHeader implements CompoundBinaryConstants {

    public ClassID clsId;
    public int minorVersion;
    public int majorVersion;
    /**
     * readHeader rejects any value other than LITTLE_ENDIAN, but writeHeader writes whatever this
     * field holds.
     */
    public int byteOrder;     // LITTLE_ENDIAN only

    /**
     * An exponent, not a byte count: getSectorSize returns 1 << sectorShift, so 9 means 512 bytes
     * and 12 means 4096.
     */
    private int sectorShift;
    private int miniSectorShift;

    /**
     * Kept even when read from another version, but getDirectoryEntryCount and writeHeader both
     * replace it with 0 unless majorVersion is 4.
     */
    private int directoryEntryCount;       // for version 4
    public int fatChainSectorCount;
    public int directoryEntryChainFirstSectorIndex;
    public int miniFatStreamMaximumSize;
    public int miniFatChainFirstSectorIndex;
    public int miniFatChainSectorCount;
    public int difChainFirstSectorIndex; // for difat. see [MS-CFB]
    public int difChainSectorCount;
    /**
     * writeHeader reads exactly MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER entries, so the array must
     * hold at least 109 values.
     */
    public int[] fatSectorIndice;

    /**
     * The header fields fill exactly this many bytes: the FAT slot list starts at 0x4C (76), and
     * 109 four-byte slots take 436 bytes, ending at 512.
     */
    public static final int SIZE = 0x200;

    private static final int SSH_SIGNATURE_OFFSET = 0x0000;
    private static final int SSH_CLSID_OFFSET = 0x0008;
    private static final int SSH_MINOR_VERSION_OFFSET = 0x0018;
    private static final int SSH_MAJOR_VERSION_OFFSET = 0x001A;
    private static final int SSH_BYTE_ORDER_OFFSET = 0x001C;
    public static final int SSH_SECTOR_SIZE_OFFSET = 0x001E;
    private static final int SSH_MINI_SECTOR_SIZE_OFFSET = 0x0020;

    private static final int SSH_USHORT_RESERVED = 0x0022;
    private static final int SSH_LONG_RESERVED1 = 0x0024;
    private static final int SSH_DIRECTORY_ENTRY_COUNT_OFFSET = 0x0028;

    private static final int SSH_FAT_CHAIN_SECTOR_COUNT_OFFSET = 0x002C;
    private static final int SSH_DIRECTORY_ENTRY_CHAIN_FIRST_SECTOR_INDEX_OFFSET = 0x0030;
    private static final int SSH_SIGNATURE_FOR_TRANSACTION = 0x0034;
    private static final int SSH_MINI_STREAM_MAXIMUM_SIZE_OFFSET = 0x0038;

    private static final int SSH_MINI_FAT_CHAIN_FIRST_SECTOR_INDEX_OFFSET = 0x003C;
    private static final int SSH_MINI_FAT_CHAIN_SECTOR_COUNT_OFFSET = 0x0040;
    private static final int SSH_DIF_CHAIN_FIRST_SECTOR_INDEX_OFFSET = 0x0044;
    private static final int SSH_DIF_CHAIN_SECTOR_COUNT_OFFSET = 0x0048;
    private static final int SSH_FAT_SECTOR_INDICE_OFFSET = 0x004C;

    private static final long SIGNATURE = -2226271756974174256L;
    private static final int MINOR_VERSION = 0x003E;
    private static final int MAJOR_VERSION = 0x03;
    private static final int LITTLE_ENDIAN = 0xFFFE;

    public static final int NORMAL_SECTOR_SHIFT = 9;    // 512 bytes
    public static final int LARGE_SECTOR_SHIFT = 12;     // big sector - 4096 bytes
    private static final int MINI_SECTOR_SHIFT = 6;    // 64 bytes

    public static final int MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER = 109;

    private static final int MAJOR_VERSION_4 = 0x0004;
    private static final int MINOR_VERSION_4 = 0x0000;

    /////////////////////////////////////////// creates a default header object
    public static StructuredStorageHeader createHeader() {

        StructuredStorageHeader header = new StructuredStorageHeader();
        header.clsId = new ClassID();
        header.majorVersion = MAJOR_VERSION;
        header.minorVersion = MINOR_VERSION;
        header.byteOrder = LITTLE_ENDIAN;
        header.setSectorSize(NORMAL_SECTOR_SHIFT);
        header.setMiniSectorSize(MINI_SECTOR_SHIFT);
        header.fatChainSectorCount = 0;
        header.directoryEntryChainFirstSectorIndex = END_OF_CHAIN;
        // Streams up to this size are meant for the mini stream.
        header.miniFatStreamMaximumSize = MINI_FAT_SECTOR_CUTOFF; // default mini stream size criterion
        header.miniFatChainFirstSectorIndex = END_OF_CHAIN;
        header.miniFatChainSectorCount = 0;
        header.difChainFirstSectorIndex = END_OF_CHAIN;
        header.difChainSectorCount = 0;

        int[] fatIndice = new int[MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER];
        for (int i = 0; i < MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER; i++) {
            fatIndice[i] = UNUSED_BLOCK;
        }
        header.fatSectorIndice = fatIndice;

        return header;
    }

    /**
     * Expects the first 512 header bytes at the start of buffer. Checks run in this order before
     * any field is assigned: signature, byte order, sector shift (only 9 or 12), mini sector shift
     * (only 6). A rejected header therefore leaves this object unchanged, and mismatches throw
     * IllegalStateException rather than IOException.
     */
    public void readHeader(byte[] buffer) throws IOException {

        long signature = CompoundBinaryUtil.getLong(buffer, SSH_SIGNATURE_OFFSET);
        if (signature != SIGNATURE) {
            throw new IllegalStateException("Invalid header signature; read "
                    + signature + ", expected " + SIGNATURE);
        }

        // Check big or little endian : supports only Little-Endian
        int byteOrder = CompoundBinaryUtil.getUShort(buffer, SSH_BYTE_ORDER_OFFSET);
        if (byteOrder != LITTLE_ENDIAN) {
            throw new IllegalStateException("OleFileSystem doesn't support the current byte ordering!!");
        }

        // Extracts sector size
        int sectorShift = CompoundBinaryUtil.getUShort(buffer, SSH_SECTOR_SIZE_OFFSET);
        if (sectorShift != NORMAL_SECTOR_SHIFT && sectorShift != LARGE_SECTOR_SHIFT) {
            throw new IllegalStateException("The sector shift field has invalid value!!");
        }

        // Extracts mini sector size
        int miniSectorShift = CompoundBinaryUtil.getUShort(buffer, SSH_MINI_SECTOR_SIZE_OFFSET);
        if (miniSectorShift != MINI_SECTOR_SHIFT) {
            throw new IllegalStateException("The mini-sector shift field has invalid value!!");
        }

        // The version fields are stored without checking.
        clsId = new ClassID(buffer, SSH_CLSID_OFFSET);
        minorVersion = CompoundBinaryUtil.getUShort(buffer, SSH_MINOR_VERSION_OFFSET);
        majorVersion = CompoundBinaryUtil.getUShort(buffer, SSH_MAJOR_VERSION_OFFSET);
        this.byteOrder = byteOrder;
        setSectorSize(sectorShift);
        setMiniSectorSize(miniSectorShift);
        fatChainSectorCount = CompoundBinaryUtil.getInt(buffer, SSH_FAT_CHAIN_SECTOR_COUNT_OFFSET);
        // The raw count is stored whatever the version.
        setDirectoryEntryCount(CompoundBinaryUtil.getInt(buffer, SSH_DIRECTORY_ENTRY_COUNT_OFFSET));
        directoryEntryChainFirstSectorIndex = CompoundBinaryUtil.getInt(buffer, SSH_DIRECTORY_ENTRY_CHAIN_FIRST_SECTOR_INDEX_OFFSET);
        miniFatStreamMaximumSize = CompoundBinaryUtil.getInt(buffer, SSH_MINI_STREAM_MAXIMUM_SIZE_OFFSET);
        miniFatChainFirstSectorIndex = CompoundBinaryUtil.getInt(buffer, SSH_MINI_FAT_CHAIN_FIRST_SECTOR_INDEX_OFFSET);
        miniFatChainSectorCount = CompoundBinaryUtil.getInt(buffer, SSH_MINI_FAT_CHAIN_SECTOR_COUNT_OFFSET);
        difChainFirstSectorIndex = CompoundBinaryUtil.getInt(buffer, SSH_DIF_CHAIN_FIRST_SECTOR_INDEX_OFFSET);
        difChainSectorCount = CompoundBinaryUtil.getInt(buffer, SSH_DIF_CHAIN_SECTOR_COUNT_OFFSET);
        fatSectorIndice = parseFatSectorIndice(buffer);
    }

    /**
     * The buffer is one full sector rather than SIZE, so the header always fills exactly one
     * sector of output. With shift 12, the 512 header bytes are followed by 3584 zero bytes.
     */
    public void writeHeader(OutputStream out) throws Exception {

        // Java zero-fills new arrays, so the reserved fields written below only restate zeros
        // already present.
        byte[] buffer = new byte[getSectorSize()];

        // creates header

        // signature
        CompoundBinaryUtil.putLong(buffer, SSH_SIGNATURE_OFFSET, SIGNATURE);

        // class ID
        clsId.write(buffer, SSH_CLSID_OFFSET);

        // minor version
        CompoundBinaryUtil.putUShort(buffer, SSH_MINOR_VERSION_OFFSET, minorVersion);

        // exports major version
        CompoundBinaryUtil.putUShort(buffer, SSH_MAJOR_VERSION_OFFSET, majorVersion);

        // exports byte order
        CompoundBinaryUtil.putUShort(buffer, SSH_BYTE_ORDER_OFFSET, this.byteOrder);

        // exports sector size
        CompoundBinaryUtil.putUShort(buffer, SSH_SECTOR_SIZE_OFFSET, sectorShift);

        // exports mini sector size
        CompoundBinaryUtil.putUShort(buffer, SSH_MINI_SECTOR_SIZE_OFFSET, miniSectorShift);

        // ushort reserved field
        CompoundBinaryUtil.putUShort(buffer, SSH_USHORT_RESERVED, 0);

        // long reserved field
        CompoundBinaryUtil.putInt(buffer, SSH_LONG_RESERVED1, 0);

        // Directory entry count
        CompoundBinaryUtil.putInt(buffer, SSH_DIRECTORY_ENTRY_COUNT_OFFSET,
                (majorVersion == MAJOR_VERSION_4) ? directoryEntryCount : 0);

        // Number of FAT sectors
        CompoundBinaryUtil.putInt(buffer, SSH_FAT_CHAIN_SECTOR_COUNT_OFFSET, fatChainSectorCount);

        // Directory entry starting sector number
        CompoundBinaryUtil.putInt(buffer, SSH_DIRECTORY_ENTRY_CHAIN_FIRST_SECTOR_INDEX_OFFSET,
                directoryEntryChainFirstSectorIndex);

        // transaction signature
        CompoundBinaryUtil.putInt(buffer, SSH_SIGNATURE_FOR_TRANSACTION, 0);

        // maximum size of a stream stored in the mini stream
        CompoundBinaryUtil.putInt(buffer, SSH_MINI_STREAM_MAXIMUM_SIZE_OFFSET, miniFatStreamMaximumSize);

        // mini FAT starting sector number
        CompoundBinaryUtil.putInt(buffer, SSH_MINI_FAT_CHAIN_FIRST_SECTOR_INDEX_OFFSET, miniFatChainFirstSectorIndex);

        // count of sectors in the mini FAT chain
        CompoundBinaryUtil.putInt(buffer, SSH_MINI_FAT_CHAIN_SECTOR_COUNT_OFFSET, miniFatChainSectorCount);

        // the starting sector index of the DIFAT stream for large files
        CompoundBinaryUtil.putInt(buffer, SSH_DIF_CHAIN_FIRST_SECTOR_INDEX_OFFSET, difChainFirstSectorIndex);

        // number of sectors used to store DIFAT stream
        CompoundBinaryUtil.putInt(buffer, SSH_DIF_CHAIN_SECTOR_COUNT_OFFSET, difChainSectorCount);

        // FAT sector list
        int offset = SSH_FAT_SECTOR_INDICE_OFFSET;
        // All 109 slots are written starting at 0x4C, four bytes each, whatever
        // fatChainSectorCount says. Slots past the real FAT sectors keep whatever fatSectorIndice
        // holds, which is -1 for a header from createHeader.
        for (int i = 0; i < MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER; i++) {
            CompoundBinaryUtil.putInt(buffer, offset, fatSectorIndice[i]);
            offset += INT_SIZE;
        }

        out.write(buffer, 0, buffer.length);
    }

    /**
     * No slot is filtered or counted, so the result always has 109 entries, free markers included,
     * whatever fatChainSectorCount says.
     */
    private int[] parseFatSectorIndice(byte[] buffer) {
        // extracts <Big Block Depot> sector number
        int[] fatIndice = new int[MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER];
        int offset = SSH_FAT_SECTOR_INDICE_OFFSET;
        for (int index = 0; index < MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER; index++) {
            fatIndice[index] = CompoundBinaryUtil.getInt(buffer, offset);
            offset += INT_SIZE;
        }

        return fatIndice;
    }

    /////////////////////////////////////////////////////////////////// sector size
    public void setSectorSize(int sectorShift) {
        this.sectorShift = sectorShift;
    }

    public int getSectorSize() {
        return 1 << (sectorShift);
    }

    /////////////////////////////////////////////////////////////////// mini sector size
    public void setMiniSectorSize(int miniSectorShift) {
        this.miniSectorShift = miniSectorShift;
    }

    /**
     * With 6, the only shift readHeader accepts, this gives 64 bytes.
     */
    public int getMiniSectorSize() {
        return 1 << (miniSectorShift);
    }

    /////////////////////////////////////////////////////////////////// directory entry count
    public void setDirectoryEntryCount(int directoryEntryCount) {
        this.directoryEntryCount = directoryEntryCount;
    }

    /**
     * Returns 0 for every major version except 4; for example, a version-3 header read with a
     * nonzero stored count still reports 0.
     */
    public int getDirectoryEntryCount() {
        return (majorVersion == MAJOR_VERSION_4) ?
                        directoryEntryCount : 0;
    }
////////////////////////////////////////////////////////////////////////////////////////////

}
