/*
 * Holds named attribute values and writes them out as C source. printArrayValues is called once
 * per value type to emit the typed value arrays, and it records in each value its offset.
 * printArrayContents must run after that, because each entry it prints points into those arrays at
 * the recorded offset. typePrefix and unionTarget map a token type to its C element type and to
 * the matching union member.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import owg.mow.generate.AttributeValueArrays;

public class Attributes
{
    public static final Attributes EMPTY = new Attributes();

    public static class AttributeValue
    {
        public AttributeValue( TokenType type, String[] values )
        {
            this.type = type;
            // The check runs after the assignment but still throws, so no value is ever built with
            // a null type.
            if ( type == null )
                throw new IllegalArgumentException();
            this.values = values;
        }

        public String toString()
        {
            if ( type == null )
                return Arrays.toString( values );
            else
                return type + " " + Arrays.toString( values );
        }

        TokenType type;
        String[] values;
        /**
         * Offset of this value's first element in the array for its type. printArrayValues sets it
         * and printArrayContents reads it.
         */
        int valueIndex;
        /**
         * Has no elements, so printArrayValues skips it and printArrayContents prints MOW_NULL for
         * it.
         */
        public static final AttributeValue NULL = new AttributeValue( TokenType.IDENTIFIER, new String[0] );
    }
    /**
     * Insertion order is kept, so entries print in the order the attributes were added.
     */
    public LinkedHashMap<String, AttributeValue> map = new LinkedHashMap<>();

    public Attributes()
    {
    }

    public String toString()
    {
        return map.toString();
    }

    /**
     * Writes every non-empty value of one type into a single C array, carrying array.index across
     * values so offsets continue. Example: a first value with 2 elements gets offset 0, and a
     * second with 3 elements gets offset 2, leaving index at 5.
     */
    public void printArrayValues( PrintStream out, TokenType type, AttributeValueArrays.AttributeValueArray array )
    {
        for ( Attributes.AttributeValue v : map.values() )
        {
            if ( v.type == type && v.values.length > 0 )
            {
                v.valueIndex = array.index;
                // Index zero means nothing has been written to this array yet, so the declaration
                // opens here; later values are only preceded by a comma.
                if ( array.index == 0 )
                {
                    out.print( "static " );
                    out.print( typePrefix( type ) );
                    out.print( array.name );
                    out.print( "[]" );
                    out.println( " = {" );
                }
                else
                    out.println( ", " );
                out.print( "    " );
                for ( int i = 0; i < v.values.length; i++ )
                {
                    if ( i > 0 )
                        out.print( ", " );
                    out.print( v.values[i] );
                }
                array.index += v.values.length;
            }
        }
    }

    public void printArrayContents( PrintStream out, AttributeValueArrays attrValueArrays )
    {
        if ( map.isEmpty() )
            return;
        for ( Map.Entry<String, AttributeValue> e : map.entrySet() )
        {
            out.print( "    " );
            out.print( "{ \"" );
            out.print( e.getKey() );
            out.print( "\", " );
            AttributeValue val = e.getValue();
            out.print( "MOW_" );
            // IDENTIFIER values print as MOW_VOID; other types print the token type's text after
            // MOW_.
            out.print( ( val.type == TokenType.IDENTIFIER ) ? "VOID" : val.type );
            out.print( ", " );
            out.print( val.values.length );
            out.print( ", { ." );
            out.print( unionTarget( val.type ) );
            out.print( " = " );
            // Empty values were given no array slot by printArrayValues, so they point to MOW_NULL
            // instead.
            if ( val.values.length == 0 )
                out.print( "MOW_NULL" );
            else
            {
                // Needs an array registered for this type in attrValueArrays, and the offset set
                // by an earlier printArrayValues call.
                out.print( attrValueArrays.map.get( val.type ).name );
                out.print( "+" );
                out.print( val.valueIndex );
            }
            out.println( " } }," );
        }
    }

    /**
     * The trailing space or star lets the array name follow directly. Any type that is not a value
     * type throws.
     */
    public static String typePrefix( TokenType type )
    {
        switch ( type )
        {
        case IDENTIFIER:
            return "void *";
        case STRING:
            return "char *";
        case INT:
            return "int ";
        case UNSIGNED_INT:
            return "unsigned int ";
        case LONG:
            return "long ";
        case UNSIGNED_LONG:
            return "unsigned long ";
        case LONG_LONG:
            return "long long ";
        case UNSIGNED_LONG_LONG:
            return "unsigned long long ";
        case FLOAT:
            return "float ";
        case DOUBLE:
            return "double ";
        case LONG_DOUBLE:
            return "long double ";
        case CHAR:
            return "char ";
        default:
            throw new IllegalArgumentException( "Not an attribute value type " + type );
        }
    }

    /**
     * Gives the union member named in each printed entry, matching the element type from
     * typePrefix; for example, UNSIGNED_INT gives ui.
     */
    public static String unionTarget( TokenType type )
    {
        switch ( type )
        {
        case IDENTIFIER:
            return "v";
        case STRING:
            return "s";
        case INT:
            return "i";
        case UNSIGNED_INT:
            return "ui";
        case LONG:
            return "l";
        case UNSIGNED_LONG:
            return "ul";
        case LONG_LONG:
            return "ll";
        case UNSIGNED_LONG_LONG:
            return "ull";
        case FLOAT:
            return "f";
        case DOUBLE:
            return "d";
        case LONG_DOUBLE:
            return "ld";
        case CHAR:
            return "c";
        default:
            throw new IllegalArgumentException( "Not an attribute value type " + type );
        }
    }
}
