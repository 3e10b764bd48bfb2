package owg.mow.generate;

import java.io.PrintStream;

public class MOWTypeName extends MOWNode
{
    public MOWTypeName( MOWNode next, String name )
    {
        super( "MOW_TYPENAME", next );
        this.name = name;
    }

    public String toString()
    {
        return mowNodeType + ' ' + name + ( ( next != null ) ? ( " -> " + next.toString() ) : "" );
    }

    @Override
    protected void printInfo( PrintStream out, String arrayName, String idEnumPrefix, String attributeArrayName )
    {
        out.print( ".name = \"" );
        out.print( name );
        out.print( "\"" );
    }

    @Override
    public int getArrayDepth()
    {
        return 0;
    }

    @Override
    protected void consolidate( int qualifiers )
    {
        // sometimes type specifiers are chained together (e.g. "unsigned int").
        while ( next instanceof MOWTypeName )
        {
            // prepend the following type name to this one, and remove it from the chain
            name = ( (MOWTypeName) next ).name + " " + name;
            next = next.next;
        }
        super.consolidate( qualifiers );
    }

    public String name;
}
