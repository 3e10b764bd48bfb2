/*
 * Holds a parsed C parameter list and renders it back as parameter text in three forms. The plain
 * form writes every parameter. The second form retypes one parameter as a void pointer. The third
 * drops one parameter and ends with an ellipsis. Each form writes into the caller's StringBuilder
 * without parentheses, and only toString adds them.
 */
package owg.mow.parse;

import java.util.ArrayList;

import owg.mow.Program;

public class ParameterTypeList {
	public final ArrayList<Parameter> parameters = new ArrayList<>();
	public boolean hasVarargs;
	
	
	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		toString(sb, 0);
		sb.append(')');
		return sb.toString();
	}
	/**
	 * Parameters before start are skipped. Example: (int a, char b) with start 1 and hasVarargs
	 * set gives "char b, ...".
	 */
	public void toString(final StringBuilder sb, final int start) {
		for(int i=start; i<parameters.size(); i++) {
			if(i>start) sb.append(", ");
			sb.append(parameters.get(i));
		}
		if(hasVarargs) {
			if(!parameters.isEmpty())
				sb.append(", ");
			sb.append("...");
		}
	}
	/**
	 * The parameter at parameterIndex keeps only its identifier and gets the type "void *". Any
	 * other index changes nothing.
	 */
	public void voidWrap (final StringBuilder sb, final int parameterIndex) {
		for(int i=0; i<parameters.size(); i++) {
			if(i>0) 
				sb.append(", ");
			if(i==parameterIndex) {
				sb.append("void *");
				sb.append(parameters.get(i).decl.getIdentifier());
			} else
				sb.append(parameters.get(i));
		}
		if(hasVarargs) {
			if(!parameters.isEmpty())
				sb.append(", ");
			sb.append("...");
		}
	}
	/**
	 * Writes every parameter except the one at parameterIndex, each followed by ", ", and always
	 * ends with "..." whatever hasVarargs says. Example: (int a, char b) with index 0 gives "char
	 * b, ...".
	 */
	public void varargify (final StringBuilder sb, final int parameterIndex) {
		for(int i=0; i<parameters.size(); i++) {
			if(i!=parameterIndex) {
				sb.append(parameters.get(i));
				sb.append(", ");
			}
		}
		sb.append("...");
	}
	public void populateIdentifiers(final Program program) {
		for(int i=0; i<parameters.size(); i++)
			parameters.get(i).populateIdentifiers(program);
	}
}
