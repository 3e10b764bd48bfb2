/*
 * Declaration specifier that reports itself as an int bit value.
 */
package owg.mow.parse;

public interface DeclarationSpecifierBit extends DeclarationSpecifier {
    int getBit();
}
