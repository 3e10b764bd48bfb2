/*
 * Carries the attributes given to a reflective-attributes specifier. Its text is the lowercased
 * RATTR token name followed directly by the attributes' text, with no separator.
 */
package owg.mow.parse;

import java.util.Locale;

public class ReflectiveAttributes implements ReflectiveSpecifier {
	public final Attributes attributes;
	public ReflectiveAttributes(final Attributes attributes) {
		this.attributes = attributes;
	}
	@Override
	public String toString () {
		return new StringBuilder(TokenType.RATTR.toString().toLowerCase(Locale.ENGLISH)).append(attributes.toString()).toString();
	}
}
