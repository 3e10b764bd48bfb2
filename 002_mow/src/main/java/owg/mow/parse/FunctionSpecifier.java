/*
 * Enumerates the C function specifiers, each with its source spelling and its own bit. MAP
 * resolves spellings to constants, including compiler-specific aliases for inline.
 */
package owg.mow.parse;

import java.util.HashMap;
import java.util.Map;

public enum FunctionSpecifier implements DeclarationSpecifierBit, SpecifierOrQualifier {
	INLINE("inline", 4096),
	NORETURN("_Noreturn", 8192);
	
	public static final FunctionSpecifier[] VALUES = values();
	public static final Map<String, FunctionSpecifier> MAP = new HashMap<>();
	static {
		for (int i = 0; i < VALUES.length; i++) MAP.put(VALUES[i].id, VALUES[i]);
		// deal with compiler-specific variations
		MAP.put("__inline", INLINE);
		MAP.put("__inline__", INLINE);
		MAP.put("__forceinline", INLINE);
	}
	
	public final String id;
	public final int bit;
	
	private FunctionSpecifier(String id, int bit) {
		this.id = id;
		this.bit = bit;
	}
	
	@Override
	public String toString() {
		// Returning the source spelling lets generated code print a specifier directly.
		return id;
	}

	@Override
	public int getBit() {
		return bit;
	}
}
