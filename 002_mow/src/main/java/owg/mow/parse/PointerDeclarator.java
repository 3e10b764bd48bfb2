/*
 * Models one level of C pointer wrapped around a target declarator. Each text method writes "*"
 * and then delegates to the target, so nested pointers emit one asterisk per level, outermost
 * first. toNode folds this level's qualifiers into a bit mask and wraps the incoming node in a
 * MOWPointer before passing it to the target. That puts the pointer beneath whatever nodes the
 * target builds.
 */
package owg.mow.parse;

import java.util.EnumSet;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWPointer;

public class PointerDeclarator implements Declarator {
	/**
	 * Qualifiers on this pointer level. Must be non-null before toNode runs, because their bits
	 * are ORed together there.
	 */
	EnumSet<TypeQualifier> qualifiers;
	Declarator target;
	
	public PointerDeclarator() {
	}
	
	
	@Override public boolean isDirect () {
		return false;
	}
	
	@Override public String toString () {
		return new StringBuilder("*").append(target.toString()).toString();
	}
	
	
	@Override public void withIdentifier (final StringBuilder sb, final String newName) {
		sb.append("*");
		target.withIdentifier(sb, newName);
	}
	@Override
	public void returnTypeWithIdentifier (final StringBuilder sb, final String newName) {
		sb.append("*");
		target.returnTypeWithIdentifier(sb, newName);
	}
	@Override
	public String genNewDecl (final StringBuilder sb, final Declarator typeDecl, final boolean cloc)  {
		sb.append("*");
		return target.genNewDecl(sb, typeDecl, cloc);
	}
	@Override
	public void genVoidWrapDecl (final StringBuilder sb, final int parameterIndex)  {
		sb.append("*");
		target.genVoidWrapDecl(sb, parameterIndex);
	}
	@Override
	public void genVarargDecl (final StringBuilder sb, final int parameterIndex)  {
		sb.append("*");
		target.genVarargDecl(sb, parameterIndex);
	}
	
	/**
	 * A negative indirection consumes this level without writing "*" and counts up toward zero.
	 * Once it reaches zero, each remaining level writes one. Example: two nested pointers with
	 * indirection -1 write a single "*".
	 */
	@Override
	public void typeOnly (final StringBuilder sb, final int indirection)  {
		if(indirection<0)
			target.typeOnly(sb, indirection+1);
		else {
			sb.append("*");
			
			target.typeOnly(sb, indirection);
		}
	}
	
	@Override
	public IdentifierDeclarator getIdentifier() {
		return target.getIdentifier();
	}
	@Override
	public FunctionDeclarator getFunction() {
		return target.getFunction();
	}
	
	
	@Override
	public MOWNode toNode (final Program program, final MOWNode next, final Attributes attributes, final boolean deep) {
		// Each qualifier contributes its own bit, so an empty set gives a mask of 0.
		int bits = 0;
		for(TypeQualifier q : qualifiers)
			bits |= q.bit;
		return target.toNode(program, new MOWPointer(next, bits), attributes, deep);
	}
	
	@Override
	public void populateIdentifiers (final Program program) {
		target.populateIdentifiers(program);
	}

}
