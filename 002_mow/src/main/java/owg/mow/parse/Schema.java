/*
 * Holds an ordered list of element strings and prints as the list's bracketed, comma-separated
 * form. EMPTY is one shared instance.
 */
package owg.mow.parse;

import java.util.ArrayList;

public class Schema {
	public static final Schema EMPTY = new Schema();
	
	
	public final ArrayList<String> elements = new ArrayList<>();
	
	@Override
	public String toString () {
		return elements.toString();
	}
}
