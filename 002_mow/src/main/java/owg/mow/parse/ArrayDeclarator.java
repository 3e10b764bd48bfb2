/*
 * Adds an array size suffix to an inner declarator. Each text-building method first lets target
 * write its part, then appends "[size]"; a target that writes "a" with size "4" yields "a[4]".
 * Identifier and function lookups, and identifier population, are passed straight to target.
 * isDirect reports false.
 */
package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWArray;
import owg.mow.generate.MOWNode;

public class ArrayDeclarator implements Declarator
{
    public final Declarator target;
    public final String sizeExpression;

    public ArrayDeclarator( Declarator target, String sizeExpression )
    {
        this.target = target;
        this.sizeExpression = sizeExpression;
    }

    public String toString()
    {
        // A pointer target is wrapped in parentheses because in C "(*p)[4]" is a pointer to an
        // array, while "*p[4]" is an array of pointers.
        if ( target instanceof PointerDeclarator )
            return '(' + target.toString() + ')' + '[' + sizeExpression + ']';
        else
            return target.toString() + '[' + sizeExpression + ']';
    }

    public void withIdentifier( StringBuilder sb, String newName )
    {
        target.withIdentifier( sb, newName );
        sb.append( "[" + sizeExpression + "]" );
    }

    public void returnTypeWithIdentifier( StringBuilder sb, String newName )
    {
        target.returnTypeWithIdentifier( sb, newName );
        sb.append( "[" + sizeExpression + "]" );
    }

    public String genNewDecl( StringBuilder sb, Declarator typeDecl, boolean cloc )
    {
        String r = target.genNewDecl( sb, typeDecl, cloc );
        sb.append( "[" + sizeExpression + "]" );
        return r;
    }

    public void genVoidWrapDecl( StringBuilder sb, int parameterIndex )
    {
        target.genVoidWrapDecl( sb, parameterIndex );
        sb.append( "[" + sizeExpression + "]" );
    }

    public void genVarargDecl( StringBuilder sb, int parameterIndex )
    {
        target.genVarargDecl( sb, parameterIndex );
        sb.append( "[" + sizeExpression + "]" );
    }

    public void typeOnly( StringBuilder sb, int indirection )
    {
        target.typeOnly( sb, indirection );
        sb.append( "[" + sizeExpression + "]" );
    }

    public IdentifierDeclarator getIdentifier()
    {
        return target.getIdentifier();
    }

    public FunctionDeclarator getFunction()
    {
        return target.getFunction();
    }

    public MOWNode toNode( Program program, MOWNode next, Attributes attributes, boolean deep )
    {
        // An array node goes in front of next before target adds its own nodes. For a[2][3],
        // parsed as an outer "3" around an inner "2", the outer call wraps next in array 3 and the
        // inner call puts array 2 in front. The resulting chain runs from array 2 to array 3 to
        // the base type.
        return target.toNode( program, new MOWArray( next, sizeExpression ), attributes, deep );
    }

    public void populateIdentifiers( Program program )
    {
        target.populateIdentifiers( program );
    }

    /**
     * create passes this value to every type specifier as direct, so an array declaration builds
     * its base types with direct false.
     */
    public boolean isDirect()
    {
        return false;
    }
}
