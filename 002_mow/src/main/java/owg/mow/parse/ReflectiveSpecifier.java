/*
 * Marker type that lets the reflection specifiers appear among ordinary specifiers and qualifiers.
 */
package owg.mow.parse;

public interface ReflectiveSpecifier extends SpecifierOrQualifier {

}
