/*
 * Enumerates the C built-in type keywords the parser accepts as type specifiers, each keyed by its
 * source spelling. MAP looks a spelling up and also accepts an alternate spelling for FLOAT128. A
 * primitive has no identifiers to populate. During node generation it always becomes a plain
 * type-name node.
 */
package owg.mow.parse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public enum PrimitiveType implements TypeSpecifier {
	VOID("void"),
	CHAR("char"),
	SHORT("short"),
	INT("int"),
	LONG("long"),
	FLOAT("float"),
	DOUBLE("double"),
	FLOAT128("_Float128"),
	SIGNED("signed"),
	UNSIGNED("unsigned"),
	BOOL("_Bool"),
	COMPLEX("_Complex"),
	IMAGINARY("_Imaginary"),
	VA_LIST("__builtin_va_list"),
	;
	
	
	public static final PrimitiveType[] VALUES = values();
	public static final Map<String, PrimitiveType> MAP = new HashMap<String, PrimitiveType> ();
	static {
		for(int i=0; i<VALUES.length; i++)
			MAP.put(VALUES[i].id, VALUES[i]);
		// Added after the loop so both spellings resolve to FLOAT128, while toString still yields
		// "_Float128".
		MAP.put("__float128", FLOAT128);
	}
	
	
	public final String id;
	
	private PrimitiveType (final String id) {
		this.id = id;
	}
	@Override
	public String toString () {
		return id;
	}
	
	
	@Override
	public MOWNode toNode (final Program program, final MOWNode next, final boolean deep, final boolean direct) {
		return new MOWTypeName(next, id);
	}
	
	@Override
	public void populateIdentifiers (final Program program, final boolean deep, final HashSet<Object> coverage) {
		// nothing
	}
	
	@Override
	public String pathToFirstEmbedded(final Program program, final HashSet<TypeSpecifier> visited,
			final Predicate<String> typeKey) {
		// An empty path means the primitive itself matches the key. Null means no match, and a
		// primitive has no members to search.
		return typeKey.test(id) ? "" : null;
	}
}
