/*
 * Records a lexical token's type and its span within the shared source buffer, from start to
 * start+length. getText extracts the text on first call and caches it in textValue. The fullest
 * constructor can supply that text and a parsed value up front.
 */
package owg.mow.parse;

import java.nio.CharBuffer;

import owg.mow.Util;

public class Token {
	public CharBuffer text;
	public TokenType type;
	public int start, length;
	public String textValue;
	public final Object value;
	public Token (final CharBuffer text, final TokenType type, final int start) {
		this.text = text;
		this.type = type;
		this.start = start;
		// Single-character token, so the span is one character.
		this.length = 1;
		this.value = null;
		this.textValue = null;
	}
	public Token (final CharBuffer text, final TokenType type, final int start, final int end) {
		this.text = text;
		this.type = type;
		this.start = start;
		// end is exclusive. Example: start 4 and end 7 give length 3.
		this.length = end-start;
		this.value = null;
		this.textValue = null;
	}
	public Token (final CharBuffer text, final TokenType type, final int start, final int end, final Object value, final String textValue) {
		this.text = text;
		this.type = type;
		this.start = start;
		this.length = end-start;
		this.value = value;
		this.textValue = textValue;
	}
	public String getText () {
		// Extracted once and reused afterwards. Text supplied at construction is never re-read.
		if(textValue==null)
			textValue = Util.getText(text, start, start+length);
		return textValue;
	}
	@Override
	public String toString () {
		return new StringBuilder()
				.append(type)
				.append(": ")
				.append(getText())
				.toString();
	}
	public boolean isWord() {
		return type.word;
	}
}
