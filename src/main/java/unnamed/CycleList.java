/*
 * Keeps an ordered list of text and id pairs with a cursor that steps forward and back, wrapping
 * at both ends, and reports the id of the item under the cursor.
 */
package unnamed;

import java.util.Vector;

final public class CycleList 
{
    static final class Item
    {
        public String text;
        public int id;

        Item( String t, int i ){ text = t; id = i; }
        public final String toString(){ return text; }
    }

    public int selected = -1;
    public Vector items = null;
    public int cursor = 0;
    public boolean wrap = true;
    /**
     * Static, so it holds the item last read by getCurrentId on any instance, not just this one.
     */
    public static Item currentItem = null;

    public CycleList( boolean wrapAround )
    {
        wrap = wrapAround;
        items = new Vector();
        cursor = 0;
    }

    final public void addItem( String text, int id ){ items.addElement( new Item( text, id ) ); }

    final public void addItemAndSelect( String text, int id, boolean addDot, boolean mark )
    {
        items.addElement( new Item( text, id ) );

        if( mark )
            selected = id;
    }

    /**
     * Returns -1 whenever the cursor lies outside the list, for example on an empty list or after
     * previous() has run on one.
     */
    final public int getCurrentId()
    {
        int id = -1;

        if( cursor >= 0 && cursor < items.size() )
        {
            currentItem = (Item) items.elementAt( cursor );
            id = currentItem.id;
        }

        return id;
    }

    final public void next()
    {
        if( ( ++cursor ) >= items.size() )
            cursor = 0;
    }

    final public void previous()
    {
        // On an empty list this leaves cursor at -1, which getCurrentId then reports as id -1.
        if( --cursor < 0 )
            cursor = items.size() - 1;
    }

}
