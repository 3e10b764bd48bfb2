/*
 * Marker type for anything allowed in a struct field's specifier list. It is itself a declaration
 * specifier.
 */
package owg.mow.parse;

public interface SpecifierOrQualifier extends DeclarationSpecifier {
	
}
