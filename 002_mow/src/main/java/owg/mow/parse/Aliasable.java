/*
 * A declaration that can be given an alternate name.
 */
package owg.mow.parse;

public interface Aliasable extends Declaration
{
    void setAlias( String alias );
}
