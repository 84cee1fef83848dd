/*
 * Holds a firmware image split into transfer pages, stamped with the server time it was queued.
 * cutToPages frames each page with a four-digit length and a carriage return, and it closes
 * multi-page images with a fixed boot-end line.
 */
package service;

import channelserver.NIOServer;

import java.util.ArrayList;
import java.util.Date;

public class FirmUpdate extends LongCommand {
    /**
     * Pages in send order, as produced by cutToPages.
     */
    public ArrayList<byte[]> firmPages;
    private  static  final  int           pageSize =1024;
    /**
     * Width of the decimal length field written before each page's data.
     */
    private  static  final  int           sum =4;
    private  static  final  String        prefix = "";
    private  static  final  String        postfix = "\r";
    private  static  final  String        bootend = "0011at$boot end\r";

    FirmUpdate(ArrayList<byte[]> firmPages, String description) {
        super(description, new Date(NIOServer.currentTimeMillis()).getTime());
        this.firmPages=firmPages;
    }

    /**
     * An image of at most 1024 bytes is returned as one unframed element with no boot-end line. A
     * larger image becomes full pages of 1029 bytes each, plus a last page holding the remainder.
     * Example: 2500 bytes gives 3 pages; the first two carry "1024" and the last carries "0452"
     * since 2500 - 2048 = 452, followed by the boot-end bytes.
     */
    protected  static  ArrayList<byte[]> cutToPages (byte[] b) {

    ArrayList<byte[]> result = new ArrayList<byte[]>(100);
    int pages;

        if (b.length <= pageSize) {
            result.add(b);
        } else {
            String wholePageSum = makeControlSum(pageSize);

            pages = (int)Math.ceil(b.length/(double)pageSize);

            for (int i = 0; i < pages - 1; i++) {
                // Page layout is prefix, length digits, data, postfix; the copies use
                // prefix.length() and postfix.length() as byte counts, and these match for these
                // ASCII strings.
                byte[] page = new byte[pageSize + sum + prefix.length() + postfix.length()];
                System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
                System.arraycopy(wholePageSum.getBytes(), 0, page, prefix.length(), sum);
                System.arraycopy(b, i * pageSize, page, prefix.length() + sum, pageSize);
                System.arraycopy(postfix.getBytes(), 0, page, sum + prefix.length() + pageSize, postfix.length());
                result.add(page);
            }

            int left = b.length - (pages - 1) * pageSize; // left chunk size

            String leftPageSum = makeControlSum(left);

            byte[] page = new byte[left + sum + postfix.length() + prefix.length()];
            System.arraycopy(prefix.getBytes(), 0, page, 0, prefix.length());
            System.arraycopy(leftPageSum.getBytes(), 0, page, prefix.length(), sum);
            System.arraycopy(b, (pages - 1) * pageSize, page, prefix.length() + sum, left);
            System.arraycopy(postfix.getBytes(), 0, page, sum + prefix.length() + left, postfix.length());
            result.add(page);
            result.add(bootend.getBytes());
            }

        return result;

    }

    /**
     * Left-pads the size with zeros to four digits; sizes here range from 1 to 1024, so the result
     * is always four characters.
     */
    private static String makeControlSum(int size) {

        String wholePageSum = "" + size;

        switch (wholePageSum.length()) {
            case 1:
                wholePageSum = "000" + wholePageSum;
                break;
            case 2:
                wholePageSum = "00" + wholePageSum;
                break;
            case 3:
                wholePageSum = "0" + wholePageSum;
                break;
            default:
                break;
                }
        return wholePageSum;
    }
}
