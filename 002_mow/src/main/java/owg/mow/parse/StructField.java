/*
 * Pairs a struct member's specifier list with its declarator. Specifiers print space-separated in
 * source order, followed by the declarator.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

import owg.mow.Program;
import owg.mow.Util;

public class StructField {
	public ArrayList<SpecifierOrQualifier> specs;
	public Declarator declarator;
	
	
	public void print (final PrintStream out, final int indent) {
		Util.indent(out, indent);
		for(SpecifierOrQualifier s : specs) {
			out.print(s);
			out.print(" ");
		}
		out.println(declarator);
	}
	@Override
	public String toString () {
		final StringBuilder sb = new StringBuilder();
		for(int i=0; i<specs.size(); i++) {
			sb.append(specs.get(i));
			sb.append(' ');
		}
		sb.append(declarator);
		return sb.toString();
	}
	
	
	public void populateIdentifiers (final Program program, final boolean deep, final HashSet<Object> coverage) {
		// coverage prevents walking a field twice. Only type specifiers are descended into, with
		// deep passed on, and then the declarator populates its own identifiers.
		if(coverage.add(this)) {
			for(DeclarationSpecifier spec : specs) {
				if(spec instanceof TypeSpecifier)
					((TypeSpecifier)spec).populateIdentifiers(program, deep, coverage);
			}
			declarator.populateIdentifiers(program);
		}
	}
}
