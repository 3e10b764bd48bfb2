/*
 * Carries a schema given to a reflective-schema specifier. Its text is the lowercased RSCHEMA
 * token name joined directly to the schema's text.
 */
package owg.mow.parse;

import java.util.Locale;

public class ReflectiveSchema implements ReflectiveSpecifier {
	public final Schema schema;
	public ReflectiveSchema(final Schema schema) {
		this.schema = schema;
	}
	@Override
	public String toString () {
		return new StringBuilder(TokenType.RSCHEMA.toString().toLowerCase(Locale.ENGLISH)).append(schema.toString()).toString();
	}
}
