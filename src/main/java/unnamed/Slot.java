package unnamed;

/**
 * Plain record with public fields and no behaviour of its own.
 */
public final class Slot
{

    public int value;
    public int bits;
    public int extra;
    public Unit tree;
    public boolean enabled;
}
