/*
 * Lists the C type qualifiers, each pairing its keyword with a distinct bit. A static block fills
 * a lookup map from spelling to constant once, at class load.
 */
package owg.mow.parse;

import java.util.HashMap;
import java.util.Map;

public enum TypeQualifier implements DeclarationSpecifierBit,SpecifierOrQualifier
{
    // Type Qualifiers
    //   e.g.  const, volatile, restrict
    //

    CONST       ("const",256),
    RESTRICT    ("restrict",512),
    VOLATILE    ("volatile",1024),
    ATOMIC      ("_Atomic",2048);

    static public final TypeQualifier[] VALUES = values();

    static public final Map<String,TypeQualifier> MAP = new HashMap<>();

    static
    {
        for (int i=0;i<VALUES.length;++i)
            MAP.put(VALUES[i].id,VALUES[i]);

        // Extra spellings point to the same constant, so the map holds six keys for four
        // qualifiers.
        MAP.put("__restrict__",RESTRICT);
        MAP.put("__restrict",RESTRICT);
    }

    public  final String    id;
    /**
     * Each value is a separate single bit (256, 512, 1024, 2048), so several qualifiers fit in one
     * int mask without overlap.
     */
    public  final int       bit;

    private TypeQualifier(String id,int bit)
    {
        this.id = id;
        this.bit = bit;
    }
    @Override
    public String toString()
    {
        return id;
    }
    @Override
    public int getBit()
    {
        return bit;
    }
}
