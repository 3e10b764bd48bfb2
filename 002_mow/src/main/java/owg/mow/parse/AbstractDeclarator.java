/*
 * A declarator with no name and no pointer or array parts. The name-building methods just append
 * the supplied name, and the lookups return null. The generation methods that need a named
 * function throw. toNode wraps the chain built so far in a MOWUnnamed carrying the declaration's
 * attributes, and isDirect reports true.
 */
package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWUnnamed;

public class AbstractDeclarator implements Declarator
{
    public String toString()
    {
        return "";
    }

    public void withIdentifier( StringBuilder sb, String newName )
    {
        sb.append( newName );
    }

    public void returnTypeWithIdentifier( StringBuilder sb, String newName )
    {
        sb.append( newName );
    }

    /**
     * Generating a new declaration, void wrapper or vararg declaration needs a named function, so
     * each of these throws IllegalArgumentException here.
     */
    public String genNewDecl( StringBuilder sb, Declarator typeDecl, boolean cloc )
    {
        throw new IllegalArgumentException( "Anonymous function" );
    }

    public void genVoidWrapDecl( StringBuilder sb, int parameterIndex )
    {
        throw new IllegalArgumentException( "Anonymous function" );
    }

    public void genVarargDecl( StringBuilder sb, int parameterIndex )
    {
        throw new IllegalArgumentException( "Anonymous function" );
    }

    /**
     * Appends one '*' per level, so 2 gives "**". A negative indirection skips the loop and is
     * nonzero, so it throws.
     */
    public void typeOnly( StringBuilder sb, int indirection )
    {
        while ( indirection > 0 )
        {
            sb.append( "*" );
            --indirection;
        }
        if ( indirection != 0 )
            throw new IllegalArgumentException( "Failed to reach target indirection" );
    }

    public IdentifierDeclarator getIdentifier()
    {
        return null;
    }

    public FunctionDeclarator getFunction()
    {
        return null;
    }

    /**
     * The returned node takes the given attributes, so attributes survive even when the
     * declaration names nothing.
     */
    public MOWNode toNode( Program program, MOWNode next, Attributes attributes, boolean deep )
    {
        return new MOWUnnamed( attributes, next );
    }

    public void populateIdentifiers( Program program )
    {
    }

    public boolean isDirect()
    {
        return true;
    }
}
