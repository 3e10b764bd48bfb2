/*
 * Builds a linked chain of type-description nodes and prints each node as one entry of a generated
 * C-style initializer array. create folds a declaration's specifiers into qualifier bits, a base
 * node and attributes. It then lets the declarator wrap that base and pushes the qualifier bits
 * down to the last node. index gives each node its position and queues its successor, so it must
 * run before generate, which refers to the next node as the array name plus that position. The
 * attribute methods recurse along next, so subclasses that hold attributes add theirs in chain
 * order.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.ArrayList;

import owg.mow.Program;
import owg.mow.Util;
import owg.mow.parse.Attributes;
import owg.mow.parse.DeclarationSpecifier;
import owg.mow.parse.DeclarationSpecifierBit;
import owg.mow.parse.Declarator;
import owg.mow.parse.ReflectiveAttributes;
import owg.mow.parse.TokenType;
import owg.mow.parse.TypeSpecifier;

public abstract class MOWNode
{
    public MOWNode( String mowNodeType, MOWNode next )
    {
        this.mowNodeType = mowNodeType;
        this.next = next;
    }

    /**
     * Specifiers are applied in list order, and each TypeSpecifier gets the node built so far as
     * its next, so a later type specifier ends up in front of an earlier one. Bit specifiers are
     * OR-ed together, and if several ReflectiveAttributes appear, the last one wins. direct is
     * read from the declarator before the loop and passed to every type specifier.
     */
    public static MOWNode create( Program program, ArrayList<? extends DeclarationSpecifier> specs, Declarator decl, boolean deep )
    {
        int qualifiers = 0;
        boolean direct = decl.isDirect();
        MOWNode node = null;
        Attributes attributes = Attributes.EMPTY;
        for ( DeclarationSpecifier spec : specs )
        {
            if ( spec instanceof DeclarationSpecifierBit )
                qualifiers |= ((DeclarationSpecifierBit) spec).getBit();
            else if ( spec instanceof TypeSpecifier )
                node = ((TypeSpecifier) spec).toNode( program, node, deep, direct );
            else if ( spec instanceof ReflectiveAttributes )
            {
                attributes = ((ReflectiveAttributes) spec).attributes;
            }
        }
        // The declarator puts its own nodes in front of the specifier chain. consolidate is called
        // on the head so the qualifier bits travel to the tail.
        node = decl.toNode( program, node, attributes, deep );
        node.consolidate( qualifiers );
        return node;
    }

    /**
     * Recurses to the end of the chain, so only the final node is given the qualifier bits.
     */
    protected void consolidate( int qualifiers )
    {
        if ( next == null )
            this.qualifiers = qualifiers;
        else
            next.consolidate( qualifiers );
    }

    /**
     * A plain node has no attributes of its own, so this returns true only when some later node in
     * the chain reports attributes.
     */
    public boolean hasAttributes()
    {
        if ( next != null && next.hasAttributes() )
            return true;
        return false;
    }

    public void printAttrValuesArray( PrintStream out, TokenType type, AttributeValueArrays.AttributeValueArray val )
    {
        if ( next != null )
            next.printAttrValuesArray( out, type, val );
    }

    public void printAttributeArray( int[] attributeIndex, PrintStream out, AttributeValueArrays attrValueArrays )
    {
        if ( next != null )
            next.printAttributeArray( attributeIndex, out, attrValueArrays );
    }

    /**
     * Records this node's slot and appends the successor to list, so a caller walking that list
     * reaches the successor next.
     */
    public void index( ArrayList<MOWNode> list, int index )
    {
        nodeIndex = index;
        if ( next != null )
            list.add( next );
    }

    public void generate( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName )
    {
        linearizeImpl( out, arrayName, idEnumPrefix, attributeArrayName );
    }

    protected void linearizeImpl( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName )
    {
        // Only the entry whose index is 0 is printed without a leading comma, so index 0 must be
        // the first entry written.
        if ( nodeIndex > 0 )
            out.println( ',' );
        else
            out.println();
        out.println( "    {" );
        out.print( "        " );
        out.print( mowNodeType );
        out.println( "," );
        out.print( "        " );
        out.print( qualifiers );
        out.println( "," );
        out.print( "        { " );
        printInfo( out, arrayName, idEnumPrefix, attributeArrayName );
        out.println( " }," );
        out.print( "        " );
        // Uses the successor's nodeIndex, so the successor must already be indexed; a successor at
        // index 3 prints as arrayName+3.
        if ( next != null )
        {
            out.print( arrayName );
            out.print( '+' );
            out.println( next.nodeIndex );
        }
        else
            out.println( "MOW_NULL" );
        out.print( "    }" );
    }

    protected abstract void printInfo( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName );

    public abstract int getArrayDepth();

    /**
     * By default this emits a single return of prefix's address at the given indent; the other
     * parameters are not used here.
     */
    public void generateCase( PrintStream out, String prefix, String idEnumPrefix, int indent, int arrayDepth, boolean deep, boolean anonymous )
    {
        Util.indent( out, indent );
        out.print( "return &" );
        out.print( prefix );
        out.println( ';' );
    }

    public String mowNodeType;
    public MOWNode next;
    public int qualifiers;
    public int nodeIndex;
}
