/*
 * A chain node for a declarator that has no identifier but can carry the declaration's attributes.
 * During attribute layout it claims a run of slots the size of its attribute map and remembers
 * where that run starts. It then prints an id entry pointing there, or MOW_NULL if it was never
 * laid out. When generating cases it adds nothing itself and defers to the next node as anonymous.
 */
package owg.mow.generate;

import java.io.PrintStream;

import owg.mow.parse.Attributes;
import owg.mow.parse.TokenType;

public class MOWUnnamed extends MOWNode
{
    public MOWUnnamed( Attributes attributes, MOWNode next )
    {
        super( "MOW_UNNAMED", next );
        this.attributes = attributes;
    }

    public String toString()
    {
        return mowNodeType + ( ( next != null ) ? ( " -> " + next.toString() ) : "" );
    }

    @Override
    public boolean hasAttributes()
    {
        return !attributes.map.isEmpty() || super.hasAttributes();
    }

    @Override
    public void printAttrValuesArray( PrintStream out, TokenType type, AttributeValueArrays.AttributeValueArray val )
    {
        attributes.printArrayValues( out, type, val );
        super.printAttrValuesArray( out, type, val );
    }

    @Override
    public void printAttributeArray( int[] attributeIndex, PrintStream out, AttributeValueArrays attrValueArrays )
    {
        // attributeIndex[0] is a running offset shared by the whole pass. If it is 5 and this node
        // has 2 attributes, the node records 5 and leaves 7 for the nodes after it. This node's
        // contents are printed before recursing, so the printed order matches the offsets.
        attributes.printArrayContents( out, attrValueArrays );
        this.attributeIndex = attributeIndex[0];
        attributeIndex[0] += attributes.map.size();
        super.printAttributeArray( attributeIndex, out, attrValueArrays );
    }

    @Override
    protected void printInfo( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName )
    {
        out.print( ".id = { MOW_NULL, " );
        out.print( idEnumPrefix );
        out.print( "0, " );
        out.print( attributes.map.size() );
        out.print( ", " );
        // -1 means printAttributeArray has not run for this node, so a real offset appears only if
        // that call comes before printInfo.
        if ( attributeIndex == -1 )
            out.print( "MOW_NULL" );
        else
        {
            out.print( attributeArrayName );
            out.print( '+' );
            out.print( attributeIndex );
        }
        out.print( " }" );
    }

    @Override
    public int getArrayDepth()
    {
        return 0;
    }

    @Override
    public void generateCase( PrintStream out, String prefix, String idEnumPrefix, int indent, int arrayDepth, boolean deep,
                              boolean anonymous )
    {
        // This node has no case of its own and forwards with anonymous set to true. An unnamed
        // node at the end of a chain emits nothing.
        if ( next != null )
            next.generateCase( out, prefix, idEnumPrefix, indent, arrayDepth, deep, true );
    }

    public int attributeIndex = -1;
    public Attributes attributes;
}
