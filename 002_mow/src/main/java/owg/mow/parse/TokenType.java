/*
 * Lists the token kinds the lexer distinguishes: keyword-like kinds flagged as words, literal
 * kinds, punctuation and EOF.
 */
package owg.mow.parse;

public enum TokenType { UNKNOWN,
	IDENTIFIER(true),
	TYPEDEF(true),
	PRIMITIVE_TYPE(true),
	TYPE_QUALIFIER(true),
	FUNCTION_SPECIFIER(true),
	STORAGE_CLASS(true),
	DATA_STRUCTURE_KEYWORD(true), // where Enum/Struct/Union are stored
	
	REFL(true),
	RATTR(true),
	RSCHEMA(true),
	
	EXTENSION(true),
	ATTRIBUTE(true),
	ASM(true),
	
	STRING,
	INT, UNSIGNED_INT, LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG,
	FLOAT, DOUBLE, LONG_DOUBLE,
	CHAR,
	EQUALS, PERIOD, COMMA, MINUS, PLUS, AMPERSAND, ASTERISK, LPAREN, RPAREN, LSQUARE, RSQUARE, LCURL, RCURL, LANGLE, RANGLE, COLON, SEMICOLON,
	
	EOF
	;
	/**
	 * True only for the kinds constructed with the true flag; isWord on a token reads it.
	 */
	public boolean word = false;
	TokenType() {
		// nothing
	}
	TokenType(final boolean word) {
		this.word = word;
	}
	
	/**
	 * Covers exactly the six integer literal kinds. Float, double, char and string literals are
	 * excluded.
	 */
	boolean isInteger() {
		return this==TokenType.INT
			|| this==TokenType.UNSIGNED_INT
			|| this==TokenType.LONG
			|| this==TokenType.UNSIGNED_LONG
			|| this==TokenType.LONG_LONG
			|| this==TokenType.UNSIGNED_LONG_LONG;
	}
}
