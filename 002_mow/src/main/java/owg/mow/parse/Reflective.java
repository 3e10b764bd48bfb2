/*
 * Reflection marker specifier whose text is the lowercased REFL token name, "refl".
 */
package owg.mow.parse;

import java.util.Locale;

public class Reflective implements ReflectiveSpecifier {
	@Override
	public String toString () {
		return TokenType.REFL.toString().toLowerCase(Locale.ENGLISH);
	}
}
