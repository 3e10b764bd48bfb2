/*
 * Enumerates the C storage-class keywords. Each has a distinct power-of-two bit, so several can be
 * combined into one mask through getBit.
 */
package owg.mow.parse;

import java.util.HashMap;
import java.util.Map;

public enum StorageClass implements DeclarationSpecifierBit {
	TYPEDEF("typedef", 1),
	EXTERN("extern", 2),
	STATIC("static", 4),
	THREAD_LOCAL("_Thread_local", 8),
	AUTO("auto", 16),
	REGISTER("register", 32),
	;
	
	
	public static final StorageClass[] VALUES = values();
	public static final Map<String, StorageClass> MAP = new HashMap<String, StorageClass> ();
	static {
		for(int i=0; i<VALUES.length; i++)
			MAP.put(VALUES[i].id, VALUES[i]);
		// Alternate spelling that resolves to THREAD_LOCAL.
		MAP.put("__thread", THREAD_LOCAL);
	}
	
	
	public final String id;
	public final int bit;
	
	private StorageClass (final String id, final int bit) {
		this.id = id;
		this.bit = bit;
	}
	@Override
	public String toString () {
		return id;
	}
	@Override
	public int getBit () {
		return bit;
	}
}
