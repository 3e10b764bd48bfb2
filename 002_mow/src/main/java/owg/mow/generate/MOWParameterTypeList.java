/*
 * Holds a function's parameter nodes, a text string and a varargs flag. toString renders them as a
 * parenthesized list, and printInfo renders them as a .params initializer block. printInfo points
 * at the first parameter through its nodeIndex, so the parameters must be indexed first.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.ArrayList;

public class MOWParameterTypeList
{
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for ( int i = 0; i < parameters.size(); i++ )
        {
            if ( i > 0 )
                sb.append( ", " );
            sb.append( parameters.get( i ) );
        }
        // The ellipsis gets a separating comma only after real parameters, for example "(int,
        // ...)" versus "(...)".
        if ( hasVarargs )
        {
            if ( !parameters.isEmpty() )
                sb.append( ", ..." );
            else
                sb.append( "..." );
        }
        sb.append( ')' );
        return sb.toString();
    }

    public void printInfo( PrintStream out, String arrayName )
    {
        out.println( ".params = {" );
        out.print( "            " );
        out.print( parameters.size() );
        out.println( "," );
        // The block holds, in order, the parameter count, a pointer to the first parameter node
        // (or MOW_NULL when there are none), the quoted text and the varargs flag as 1 or 0.
        if ( parameters.isEmpty() )
            out.println( "            MOW_NULL," );
        else
        {
            out.print( "            " );
            out.print( arrayName );
            out.print( '+' );
            out.print( parameters.get( 0 ).nodeIndex );
            out.println( "," );
        }
        out.print( "            \"" );
        out.print( text );
        out.println( "\"," );
        if ( hasVarargs )
            out.println( "            1," );
        else
            out.println( "            0," );
        out.print( "        }" );
    }

    public String text;
    public boolean hasVarargs;
    public final ArrayList<MOWNode> parameters = new ArrayList<>();
}
