/*
 * Tests a C-like tokenizer by feeding it in-memory text and checking token types and texts, error
 * messages, typedef recognition, and file and line tracking. The helpers wrap a string as input,
 * drain tokens up to EOF as "TYPE text" strings, or capture the IllegalArgumentException message.
 */
package owg.mow.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenizerTest {

	static Tokenizer tokenizer(String text) {
		final Tokenizer tokenizer = new Tokenizer();
		// The file name "./in.i" is reported as "in.i" (see lineMarkersSetFileAndLine), so a
		// leading "./" is dropped.
		tokenizer.setInput(CharBuffer.wrap(text), "./in.i");
		return tokenizer;
	}

	/** The tokens of the text as "TYPE text", up to EOF. */
	static List<String> tokens(String text) {
		final Tokenizer tokenizer = tokenizer(text);
		final List<String> r = new ArrayList<>();
		// The EOF token ends the loop and is not added to the list.
		for (Token tok = tokenizer.get(); tok.type != TokenType.EOF; tok = tokenizer.get())
			r.add(tok.type + " " + tok.getText());
		return r;
	}

	static String error(String text) {
		// tokens() drains the whole text, so the expected exception may come from any token in it.
		return assertThrows(IllegalArgumentException.class, () -> tokens(text)).getMessage();
	}

	@Test
	void numberLiteralsTakeTheirSuffixType() {
		assertEquals(List.of("INT 42", "UNSIGNED_INT 42u", "LONG 42L", "UNSIGNED_LONG 42ul", "UNSIGNED_LONG 42lu",
				"LONG_LONG 42ll", "UNSIGNED_LONG_LONG 42ULL", "UNSIGNED_LONG_LONG 42llu", "INT 0x1F", "UNSIGNED_LONG 0x1Ful",
				"INT 017", "INT 0b101", "DOUBLE 1.5", "FLOAT 1.5f", "LONG_DOUBLE 1.5L", "DOUBLE 1e5", "DOUBLE 2.5e-3",
				"DOUBLE 09.5", "DOUBLE 0x1.8"),
				tokens("42 42u 42L 42ul 42lu 42ll 42ULL 42llu 0x1F 0x1Ful 017 0b101 1.5 1.5f 1.5L 1e5 2.5e-3 09.5 0x1.8"));
		// "09.5" tokenizes as DOUBLE above, so a leading 0 followed by 8 or 9 is rejected only
		// when no fraction follows.
		assertEquals("Polluted octal 09", error("09"));
		assertEquals("Malformed hex literal 0x", error("0xg"));
		assertEquals("Malformed binary literal 0b", error("0b2"));
		// The ';' puts a non-digit after the exponent sign.
		assertEquals("Malformed float exponent in 1e+", error("1e+;"));
	}

	@Test
	void characterConstantsAndStrings() {
		assertEquals(List.of("CHAR 'a'", "CHAR '\\n'", "CHAR '\\0'", "CHAR '\\x1f'", "CHAR '\\001'", "CHAR '\\17'",
				"CHAR '\\''", "CHAR '\\\\'", "STRING \"a \\\"b\\\" c\""),
				tokens("'a' '\\n' '\\0' '\\x1f' '\\001' '\\17' '\\'' '\\\\' \"a \\\"b\\\" c\""));
		// Octal escapes take at most three digits and hex escapes at most two, as '\001' and
		// '\x1f' above show.
		assertEquals("Bad oct character length 4", error("'\\0001'"));
		assertEquals("Bad hex character length 3", error("'\\x123'"));
		assertEquals("Invalid oct character q", error("'\\q'"));
		assertEquals("Unterminated character constant", error("'ab'"));
		assertEquals("Unterminated string", error("\"abc\n\""));
	}

	@Test
	void wordsPunctuationAndComments() {
		assertEquals(List.of("REFL refl", "RATTR rattr", "RSCHEMA rschema", "STORAGE_CLASS static",
				"FUNCTION_SPECIFIER __inline__", "TYPE_QUALIFIER const", "PRIMITIVE_TYPE unsigned",
				"DATA_STRUCTURE_KEYWORD struct", "ATTRIBUTE __attribute__", "EXTENSION __extension__", "ASM __asm__",
				"IDENTIFIER size_t", "LPAREN (", "RPAREN )", "LCURL {", "RCURL }", "LSQUARE [", "RSQUARE ]",
				"SEMICOLON ;", "COMMA ,", "EQUALS =", "COLON :", "ASTERISK *", "AMPERSAND &", "PLUS +", "MINUS -",
				"PERIOD .", "LANGLE <", "RANGLE >", "UNKNOWN ?"),
				tokens("refl rattr rschema static __inline__ const unsigned struct __attribute__ __extension__ __asm__"
						+ " size_t /* a\n comment */ ( ) { } [ ] ; , = : * & + - . < > // to the end\n?"));
	}

	@Test
	void typedefNamesBecomeTypedefTokens() {
		final Tokenizer tokenizer = tokenizer("size_t n");
		// Only the registered name becomes TYPEDEF; "n" stays IDENTIFIER.
		tokenizer.typedef("size_t");
		assertEquals(TokenType.TYPEDEF, tokenizer.get().type);
		assertEquals(TokenType.IDENTIFIER, tokenizer.get().type);
	}

	@Test
	void lineMarkersSetFileAndLine() {
		final Tokenizer tokenizer = tokenizer("a\n# 7 \"./sub/x.h\" 1\nb\n/* one\ntwo */ c\n#pragma once\nd");
		assertEquals("in.i", tokenizer.fname);
		tokenizer.get();
		assertEquals(1, tokenizer.line);
		tokenizer.get();
		assertEquals("sub/x.h", tokenizer.fname);
		assertEquals(7, tokenizer.line);
		tokenizer.get();
		assertEquals(9, tokenizer.line);
		assertEquals("d", tokenizer.get().getText());
		assertEquals(11, tokenizer.line);
	}
}
