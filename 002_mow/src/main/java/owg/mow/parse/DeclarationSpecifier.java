/*
 * Marker type with no members, grouping the kinds of declaration specifier.
 */
package owg.mow.parse;

public interface DeclarationSpecifier {
}
