/*
 * Models a MOW_POINTER node built around a target node; its info prints a zero size and its array
 * depth is zero.
 */
package owg.mow.generate;

import java.io.PrintStream;

public class MOWPointer extends MOWNode
{
    public MOWPointer( MOWNode target, int qualifiers )
    {
        super( "MOW_POINTER", target );
        this.qualifiers = qualifiers;
    }

    public String toString()
    {
        // Recurses along next, so the text shows the whole chain joined by arrows.
        return mowNodeType + ( ( next != null ) ? ( " -> " + next.toString() ) : "" );
    }

    @Override
    protected void printInfo( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName )
    {
        out.print( ".size = 0" );
    }

    @Override
    public int getArrayDepth()
    {
        return 0;
    }
}
