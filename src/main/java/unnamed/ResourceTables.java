package unnamed;

/**
 * The inflater's fixed tables, read from /z.pak by InflateStream.loadResources in this order:
 * the fixed literal/length code (9-bit table) and the fixed distance code (5-bit table), both three
 * ints per entry as InflateCodes reads them, then the bases and extra bits of length codes 257-285,
 * then the bases and extra bits of distance codes 0-29.
 */
public final class ResourceTables
{
    public static int[] fixedLiteralTable;
    public static int[] fixedDistanceTable;
    public static int[] lengthBase;
    public static int[] lengthExtra;
    public static int[] distanceBase;
    public static int[] distanceExtra;
}
