/*
 * Lists the C keywords struct, union and enum, each printing as its source text, with a map from
 * that text back to its constant.
 */
package owg.mow.parse;

import java.util.HashMap;
import java.util.Map;

public enum DataStructureKeyword
{
    STRUCT( "struct" ),
    UNION( "union" ),
    ENUM( "enum" ),
    ;

    DataStructureKeyword( String id )
    {
        this.id = id;
    }

    public String toString()
    {
        return id;
    }

    public static final DataStructureKeyword[] VALUES = values();
    public static final Map<String, DataStructureKeyword> MAP = new HashMap<>();
    /**
     * Text that is not one of these keywords gets null from MAP.
     */
    static
    {
        for ( int i = 0; i < VALUES.length; i++ )
            MAP.put( VALUES[i].id, VALUES[i] );
    }
    public final String id;
}
