/*
 * Pulls the thumbnail embedded in a JPG file's Exif block, reading the file through the MIDP file
 * connection API. readExifThumbnail checks the JPG and Exif markers, reads the Exif block into
 * memory, detects its byte order and walks the chain of directories looking for the thumbnail
 * offset and size tags. The small helpers compare byte runs, decode 2- and 4-byte integers in
 * either byte order, copy the thumbnail out and log bytes as hex. An exception while parsing is
 * logged and null is returned.
 */
package evdalio;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ExifParser
{
    /**
     * Size of JPG header
     */
    private static int jpgPrefSize = 2;
    
    /**
     * Exif prefix's size. This is constant
     */
    private static int exifPrefSize = 4;

    /**
     * Hex chars
     */
    private static String HEX = "0123456789abcdef";

    /**
     * This prefix marks start of JPG file.
     */
    private static byte[] JPG_PREFIX = { (byte)0xff, (byte)0xd8 };

    /**
     * Prefix that marks start of EXIF data.
     */
    private static byte[] EXIF_PREFIX = { (byte)0xff, (byte)0xe1 };
    
    /**
     * This array marks that we are dealing with Intel format. Another format
     * is 'motorola'
     */
    private static byte[] INTEL_FORMAT = { 0x2A, 0x00 };
    
    /**
     * This prefix marks 'thumbnail offset' tag.
     */
    private static byte[] THUMB_OFFSET_TAG = { 0x01, 0x02 };

    /**
     * This prefix marks 'thumbnail size' tag.
     */
    private static byte[] THUMB_SIZE_TAG = { 0x02, 0x02 };

    /**
     * This prefix marks 'thumbnail format' tag.
     */
    private static byte[] THUMB_FORMAT_TAG = { 0x03, 0x01 };

    /**
     * Size of prefix with which EXIF data starts
     */
    private static int EXIF_NAME_SIZE = 6;
    
    /**
     * Thumbnail format value meaning JPEG
     */
    private static int JPG_THUMB_FORMAT = 0x06;

    /**
     * Reads the thumbnail embedded in the JPG file's Exif data
     * 
     * @param filename Name of the file
     * @return thumbnail bytes, or null if none was found
     */
    
    public static byte[] readExifThumbnail(String filename)
    {
        U.log("ExifParser", "readExifData(): " + filename);
        FileConnection dataFile = null;
        InputStream is = null;

        byte[] bytes = null;
        byte[] prefix = null;
        byte[] thumb = null;

        // The stream and file connection are closed in finally on every path, including the early
        // null returns.
        try {
            // prepare file to read
            dataFile = (FileConnection)Connector.open(filename, Connector.READ);

            is = dataFile.openInputStream();
            int fullSize = (int)dataFile.fileSize();

            int readCount = 0;
            int dstOffset = 0;

            // 2 bytes here
            prefix = new byte[jpgPrefSize];
            readCount = is.read(prefix, 0, jpgPrefSize);

            // The marker is checked only when both bytes arrived; a shorter read skips the check
            // and parsing goes on.
            if (readCount == jpgPrefSize) {
                showBytes("prefix:", prefix, 0, jpgPrefSize - 1);
                boolean isJpgFile = compareBytes(prefix, JPG_PREFIX, 0, true);
                if (!isJpgFile) {
                    U.log("ExifParser", "readExifData() : NOT A JPG ");
                    return null;
                }
            }

            // 4 bytes here
            prefix = new byte[exifPrefSize];
            readCount = is.read(prefix, 0, exifPrefSize);

            if (readCount == exifPrefSize) {
                U.log("ExifParser", "read data : " + readCount);
                showBytes("prefix:", prefix, 0, exifPrefSize - 1);
                // compareBytes stops at the shorter array, so only the first two of the four bytes
                // are matched against the marker; the last two hold the block length.
                boolean hasExif = compareBytes(prefix, EXIF_PREFIX, 0, true);
                if (!hasExif) {
                    U.log("ExifParser", "readExifData() : CANNOT FIND EXIF ");
                    return null;
                }
            }

            // The length is read big-endian whatever the Exif byte order turns out to be: bytes
            // 0x1F 0x40 give 8000.
            int exifLenght = bytesToInt(prefix, 2, false);
            System.out.println("Exif length :" + exifLenght);

            // skip the exif name
            prefix = new byte[EXIF_NAME_SIZE];
            // The 6-byte name is read and thrown away so that index 0 of the buffer is the start
            // of the TIFF header, which every Exif offset is measured from.
            readCount = is.read(prefix, 0, EXIF_NAME_SIZE);

            // now read the rest of meta-info
            dstOffset = 0;
            bytes = new byte[exifLenght];

            bytes = new byte[fullSize];
            readCount = 0;
            dstOffset = 0;

            // Reading stops at the declared Exif length or the file size, whichever is smaller; a
            // length of 20000 in a 15000-byte file reads at most 15000 bytes.
            int readLimit = Math.min(exifLenght, bytes.length);

            // read may return fewer bytes than asked, so the loop repeats until the limit or end
            // of stream; dstOffset ends as the count actually read.
            while(dstOffset < readLimit) {
                readCount = is.read(bytes, dstOffset, readLimit - dstOffset);
                // stop at end of stream
                if (readCount < 0) break;
                dstOffset += readCount;
            }

            showBytes("Exif start with: ", bytes, 0, 7);

            // Bytes 2 and 3 of the header hold the byte-order magic number; 0x2A 0x00 means
            // little-endian, anything else is handled as big-endian.
            boolean isIntelFormat = compareBytes(bytes, INTEL_FORMAT, 2, true);

            System.out.println("Use intel format offset: " + isIntelFormat);

            int thumbOffset = -1;
            int thumbSize = -1;

            // Bytes 4 to 7 hold the offset of the first directory; after a directory's tags the
            // same read picks up its link to the next one, and zero ends the chain.
            int offset = 4;

            // read thumbnail offset from exif data
            for(;;) {
                int blockOffset = bytesToOffset(bytes, offset, isIntelFormat);
                if (blockOffset==0) {
                    // no more blocks
                    break;
                }
                System.out.println("Block offset :" + blockOffset);
                offset = blockOffset;

                // now scan the block
                // 2 bytes - tags num

                int tagsNum = bytesToInt(bytes, offset, isIntelFormat);
                System.out.println("tagsNum :" + tagsNum);
                offset += 2;

                // go through tags
                for(int i = 0; i < tagsNum; i++) {
                    // Each tag entry is 12 bytes with its value in the last 4, hence offset + 8.
                    // The tag arrays hold little-endian bytes and compareBytes reverses them for
                    // big-endian, so both orders match id 0x0201 here and 0x0202 for size.
                    if (compareBytes(bytes, THUMB_OFFSET_TAG, offset, isIntelFormat)) {
                        System.out.println("FOUND OFFSET TAG");
                        showBytes("OFFSET TAG: ", bytes, offset, offset + 11);
                        showBytes("OFFSET TAG VALUE: ", bytes, offset + 8, offset + 11);
                        thumbOffset = bytesToOffset(bytes, offset + 8, isIntelFormat);
                        System.out.println("Offset :" +thumbOffset);
                    } else if (compareBytes(bytes, THUMB_SIZE_TAG, offset, isIntelFormat)) {
                        System.out.println("FOUND SIZE TAG");
                        showBytes("SIZE TAG: ", bytes, offset, offset + 11);
                        showBytes("SIZE TAG VALUE: ", bytes, offset + 8, offset + 11);
                        thumbSize = bytesToOffset(bytes, offset + 8, isIntelFormat);
                        System.out.println("Size :" +thumbSize);
                    }
                    offset += 12;
                    // The scan stops once both values are positive or the offset passes the Exif
                    // length; the outer check repeats this so the directory chain is left too.
                    if (offset > exifLenght || (thumbOffset > 0 && thumbSize > 0)) break;
                };

                // exit from for(;;)
                if (offset > exifLenght || (thumbOffset > 0 && thumbSize > 0)) break;
            }

            System.out.println("Thumb offset: " + thumbOffset + " thumb size: " + thumbSize);
            // The thumbnail must lie wholly inside the bytes read: with 5000 bytes read, offset
            // 600 and size 4000 pass (4000 <= 4400), while size 4500 fails and null is returned.
            if (thumbOffset > 0 && thumbSize > 0 && thumbOffset < dstOffset
                    && thumbSize <= dstOffset - thumbOffset) {

                copyBytes(bytes, thumb = new byte[thumbSize], thumbOffset);

                showBytes("Thumb starts with: '", thumb, 0, 10);
                showBytes("Thumb ends with: '", thumb, thumbSize - 11, thumbSize - 1);
            }
        } catch (Exception e) {
            bytes = null;
            System.out.println("Error: " + e.toString());
            e.printStackTrace();
        } finally {
            // clean everything
            if (is != null) try { is.close(); } catch (Exception e) {}
            if (dataFile != null) try { dataFile.close(); } catch (Exception e) {}
        }
        return thumb;
    }

    /**
     * Compares arr with src starting at src[ofs], front to back when dir is true and with arr
     * reversed when false. Comparison ends at the end of either array, so a src that ends early
     * still reports a match for the bytes that fit.
     */
    private static boolean compareBytes(byte src[], byte arr[], int ofs, boolean dir)
    {
        // compare direct if true
        // compare reverse if false
        int i = 0;

        while(true) {
            if (i + ofs < src.length && i < arr.length) {
                if (dir) {
                    if (src[i + ofs] != arr[i]) return false;
                }
                else {
                    if (src[i + ofs] != arr[arr.length - i - 1]) return false;
                }
                i++;
            } else break;
        };

        return true;
    }

    /**
     * Decodes an unsigned 16-bit value at ofs; dir true puts the first byte lowest. Bytes 0x12
     * 0x34 give 0x3412 with dir true and 0x1234 with dir false.
     */
    private static int bytesToInt(byte arr[],int ofs, boolean dir)
    {
        // prepare data byte by byte
        int res = 0;

        for(int i = 0; i < 2; i++) {
            int shift = dir ? i * 8 : (2 - i - 1) * 8;
            res += (arr[i + ofs] & 0xff) << shift;
        }

        return res;
    }

    /**
     * Same decoding over four bytes; a most significant byte of 0x80 or more yields a negative
     * int, which fails the caller's positive checks or leads to an index error that the caller
     * catches.
     */
    private static int bytesToOffset(byte arr[], int ofs, boolean dir)
    {
        // prepare data byte by byte
        int res = 0;

        for(int i = 0; i < 4; i++) {
            int shift = dir ? i * 8 : (4 - i - 1) * 8;
            res += (arr[i + ofs] & 0xff) << shift;
        }

        return res;
    }

    /**
     * Copies from src[srcOfs] into dst until either array runs out, so a short source leaves the
     * rest of dst unchanged.
     */
    private static void copyBytes(byte src[], byte dst[], int srcOfs)
    {
        for(int i = 0; i + srcOfs < src.length && i < dst.length; i++) dst[i] = src[i + srcOfs];
    }

    /**
     * Prints the label, then the inclusive range start..end as lowercase hex pairs; an invalid
     * range prints only the label and a newline.
     */
    private static void showBytes(String log, byte arr[], int start, int end)
    {
        System.out.print(log);
        if (end < arr.length && start >= 0 && start <= end) {
            for(int i = start; i <= end; i++) {
                int b = (int)arr[i];
                // The mask after the unsigned shift keeps just the high nibble even for negative
                // bytes, so 0xff prints as ff.
                System.out.print("" + HEX.charAt((arr[i] >>> 4) & 0x0f));
                System.out.print("" + HEX.charAt((arr[i]) & 0x0f));
            }
        }
        System.out.println("");
    }
            
}
