/*
 * Holds a depth, texture column, flags, unit and hidden flag as open fields, with no methods.
 */
package unnamed;

public final class RenderSlot
{

    public int flags;
    public int depth;
    public int textureX;
    public Unit entity;
    public boolean hidden;
}
