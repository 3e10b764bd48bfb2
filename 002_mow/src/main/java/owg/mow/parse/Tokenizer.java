package owg.mow.parse;

import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.Set;

import owg.mow.Util;

public class Tokenizer
{
	protected CharBuffer input;
	protected int line;
	protected String fname;

	public Set<String>  typedefs;

	public void setInput(CharBuffer input,String fname)
	{
		this.input = input.duplicate();
		line = 1;
		typedefs = new HashSet<>();
		this.fname = sanitize(fname);
	}

	protected String sanitize(String fname)
	{
		int start = 0;
		while (fname.startsWith(".",start) && fname.startsWith("/",start+1))
		{
			start += 2;

			while (fname.startsWith("/",start))
				++start;
		}
		return fname.substring(start);
	}

	public void typedef(String name)
	{
		typedefs.add(name);
	}

	public Token get()
	{
		char    c;

		char    n;

		skipWhitespace();

		int tokenStart = input.position();

		if (!input.hasRemaining())
			return new Token(input,TokenType.EOF,tokenStart);

		switch (peek())
		{
		case '(':
			advance();
			return new Token(input,TokenType.LPAREN,tokenStart);

		case ')':
			advance();
			return new Token(input,TokenType.RPAREN,tokenStart);

		case '{':
			advance();
			return new Token(input,TokenType.LCURL,tokenStart);

		case '}':
			advance();
			return new Token(input,TokenType.RCURL,tokenStart);

		case '[':
			advance();
			return new Token(input,TokenType.LSQUARE,tokenStart);

		case ']':
			advance();
			return new Token(input,TokenType.RSQUARE,tokenStart);

		case ';':
			advance();
			return new Token(input,TokenType.SEMICOLON,tokenStart);

		case ',':
			advance();
			return new Token(input,TokenType.COMMA,tokenStart);

		case '<':
			advance();
			return new Token(input,TokenType.LANGLE,tokenStart);

		case '>':
			advance();
			return new Token(input,TokenType.RANGLE,tokenStart);

		case '=':
			advance();
			return new Token(input,TokenType.EQUALS,tokenStart);

		case ':':
			advance();
			return new Token(input,TokenType.COLON,tokenStart);

		case '*':
			advance();
			return new Token(input,TokenType.ASTERISK,tokenStart);

		case '+':
			advance();
			return new Token(input,TokenType.PLUS,tokenStart);

		case '-':
			advance();
			return new Token(input,TokenType.MINUS,tokenStart);

		case '&':
			advance();
			return new Token(input,TokenType.AMPERSAND,tokenStart);

		case '\'':

			//    n
			// '\v'
			// '\001'
			// '\x00'

			advance();

			c = peek();

			if (c == '\\')
			{
				advance();

				c = peek();
				switch (c)
				{
				case 'n':
				case 't':
				case 'a':
				case 'b':
				case 'f':
				case 'r':
				case 'v':
				case '\'':
				case '"':
				case '?':
				case '\\':
					advance();
					break;

				case 'x':
				{
					int i = 0;
					advance();
					c = peek();
					while ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
					{
						advance();
						c = peek();
						++i;
					}

					if (c != '\'')
						throw new IllegalArgumentException("Invalid hex character "+c);

					if (i != 2)
						throw new IllegalArgumentException("Bad hex character length "+i);
					break;
				}

				default:
				{
					int i = 0;
					while (c >= '0' && c <= '7')
					{
						advance();
						c = peek();
						++i;
					}

					if (c != '\'')
						throw new IllegalArgumentException("Invalid oct character "+c);

					if (i < 1 || i > 3)
						throw new IllegalArgumentException("Bad oct character length "+i);
				}

				}
			}
			else if (c >= ' ' && c <= '~')
			{
				advance();
			}
			else
				throw new IllegalArgumentException("Invalid character constant "+c);

			c = peek();

			if (c != '\'')
				throw new IllegalArgumentException("Unterminated character constant");

			advance();
			return new Token(input,TokenType.CHAR,tokenStart,input.position());

		case '"':

			advance();

			while ((c = peek()) != 0)
			{
				if (c == '\\')
				{
					if (isNewline(peek(1)))
						++line;

					advance(2);
				}
				else
				{
					advance();

					if (isNewline(c))
						throw new IllegalArgumentException("Unterminated string");
					else if (c == '"')
						return new Token(input,TokenType.STRING,tokenStart,input.position());
				}
			}
			throw new IllegalArgumentException("Unterminated string");

		default:
			break;

		}

		if (isAlpha(peek()) || peek() == '_')
		{
			do
			{
				advance();
			}
			while ((c = peek()) != 0 && (isAlpha(c) || isDigit(c) || c == '_'));

			String text = Util.getText(input,tokenStart,input.position());

			if (text.equals("refl"))
				return new Token(input,TokenType.REFL,tokenStart,input.position(),text,text);

			if (text.equals("rattr"))
				return new Token(input,TokenType.RATTR,tokenStart,input.position(),text,text);

			if (text.equals("rschema"))
				return new Token(input,TokenType.RSCHEMA,tokenStart,input.position(),text,text);

			if (text.equals("__extension__"))
				return new Token(input,TokenType.EXTENSION,tokenStart,input.position(),text,text);

			if (text.equals("__attribute__") || text.equals("__attribute"))
				return new Token(input,TokenType.ATTRIBUTE,tokenStart,input.position(),text,text);

			if (text.equals("__asm__") || text.equals("asm"))
				return new Token(input,TokenType.ASM,tokenStart,input.position(),text,text);

			PrimitiveType p = PrimitiveType.MAP.get(text);
			if (p != null)
				return new Token(input,TokenType.PRIMITIVE_TYPE,tokenStart,input.position(),p,text);

			TypeQualifier q = TypeQualifier.MAP.get(text);
			if (q != null)
				return new Token(input,TokenType.TYPE_QUALIFIER,tokenStart,input.position(),q,text);

			FunctionSpecifier f = FunctionSpecifier.MAP.get(text);
			if (f != null)
				return new Token(input,TokenType.FUNCTION_SPECIFIER,tokenStart,input.position(),f,text);

			StorageClass s = StorageClass.MAP.get(text);
			if (s != null)
				return new Token(input,TokenType.STORAGE_CLASS,tokenStart,input.position(),s,text);

			DataStructureKeyword k = DataStructureKeyword.MAP.get(text);
			if (k != null)
				return new Token(input,TokenType.DATA_STRUCTURE_KEYWORD,tokenStart,input.position(),k,text);

			if (isTypedef(text))
				return new Token(input,TokenType.TYPEDEF,tokenStart,input.position(),text,text);

			return new Token(input,TokenType.IDENTIFIER,tokenStart,input.position(),text,text);
		}

		TokenType type = TokenType.UNKNOWN;
		int floatBase = 10;
		boolean pollutedOctal = false;

		if (peek() == '0')
		{
			n = peek(1);
			if (n == 'b' || n == 'B')
			{
				// binary literal, e.g. 0b0101010 or 0B0101010

				floatBase = 0;
				advance(2);
				c = peek();

				if (!isBinaryDigit(c))
					throw new IllegalArgumentException("Malformed binary literal "+Util.getText(input,tokenStart,input.position()));

				do
				{
					advance();
					c = peek();
				}
				while (isBinaryDigit(c));

				type = integerSuffix();
			}
			else if (n == 'x' || n == 'X')
			{
				floatBase = 16;

				// hex literal, e.g. 0x1fff or 0x1FFF

				advance(2);
				c = peek();

				if (!isHexDigit(c))
					throw new IllegalArgumentException("Malformed hex literal "+Util.getText(input,tokenStart,input.position()));

				do
				{
					advance();
					c = peek();
				}
				while (isHexDigit(c));

				type = integerSuffix();

				if (type != TokenType.INT)
					floatBase = 0;
			}
			else
			{
				// octal literal, e.g. 01234

				do
				{
					advance();
					c = peek();
					// 8 and 9 are only accepted if the literal turns out to be a float
					if (c == '8' || c == '9')
						pollutedOctal = true;
				}
				while (isDigit(c));

				type = integerSuffix();

				if (type != TokenType.INT)
					floatBase = 0;
			}
		}
		else if (isDigit(peek()))
		{
			// decimal literal, e.g. 123, 456u, 789ll, etc.

			do
			{
				advance();
			}
			while (isDigit(peek()));

			type = integerSuffix();

			if (type != TokenType.INT)
				floatBase = 0;
		}

		if (floatBase != 0)
		{
			c = peek();
			if (c == '.')
			{
				// e.g. 123.456

				advance();
				c = peek();
				if (isFloatDigit(c,floatBase))
					do
					{
						advance();
						c = peek();
					}
					while (isFloatDigit(c,floatBase));
				else if (type == TokenType.UNKNOWN)
					return new Token(input,TokenType.PERIOD,tokenStart);

				type = floatSuffix();
			}

			if (type != TokenType.UNKNOWN && type != TokenType.FLOAT && type != TokenType.LONG_DOUBLE)
			{
				if (floatBase == 16 ? c == 'p' || c == 'P' : c == 'e' || c == 'E')
				{
					// e.g. 1.23e5, or 0x1.8p3 with a decimal exponent

					advance();
					c = peek();

					if (c == '-' || c == '+')
					{
						advance();
						c = peek();
					}

					if (!isFloatDigit(c,10))
						throw new IllegalArgumentException("Malformed float exponent in "+Util.getText(input,tokenStart,input.position()));

					do
					{
						advance();
						c = peek();
					}
					while (isFloatDigit(c,10));

					type = floatSuffix();
				}
			}
		}

		if (type.isInteger() && pollutedOctal)
			throw new IllegalArgumentException("Polluted octal "+Util.getText(input,tokenStart,input.position()));

		if (type == TokenType.UNKNOWN)
			advance();

		return new Token(input,type,tokenStart,input.position());
	}

	protected TokenType floatSuffix()
	{
		char c = peek();

		if (c == 'f' || c == 'F')
		{
			advance();
			return TokenType.FLOAT;
		}

		if (c == 'l' || c == 'L')
		{
			advance();
			return TokenType.LONG_DOUBLE;
		}

		return TokenType.DOUBLE;
	}

	protected TokenType integerSuffix()
	{
		char c0 = peek();
		char c1 = peek(1);
		char c2 = peek(2);

		// e.g. 4000 or 4000L or 4000LL or 5000ULL without the upper/lower case combinations

		if (c0 == 'u' || c0 == 'U')
		{
			if (c1 == 'l' || c1 == 'L')
			{
				if (c2 == c1)
				{
					advance(3);
					return TokenType.UNSIGNED_LONG_LONG;
				}

				advance(2);
				return TokenType.UNSIGNED_LONG;
			}

			advance();
			return TokenType.UNSIGNED_INT;
		}

		if (c0 == 'l' || c0 == 'L')
		{
			if (c1 == c0)
			{
				if (c2 == 'u' || c2 == 'U')
				{
					advance(3);
					return TokenType.UNSIGNED_LONG_LONG;
				}

				advance(2);
				return TokenType.LONG_LONG;
			}

			if (c1 == 'u' || c1 == 'U')
			{
				advance(2);
				return TokenType.UNSIGNED_LONG;
			}

			advance();
			return TokenType.LONG;
		}

		return TokenType.INT;
	}

	protected void skipWhitespace()
	{
		char c;

		while (true)
		{
			while ((c = peek()) != '\0' && isWhitespace(c))
			{
				if (isNewline(c))
					++line;

				advance();
			}

			if (!skipComment())
				return;
		}
	}

	protected boolean skipComment()
	{
		char c;

		// /* */ and the nasty world of pre-processors

		if (peek() == '#' )
		{
			// # 5 "file.c"

			advance();
			if (peek() == ' ')
			{
				advance();

				if (isDigit(c = peek()))
				{
					int no = c - '0';
					advance();

					while (isDigit(c = peek()))
					{
						no = no * 10 + (c - '0');
						advance();
					}

					if (peek() == ' ')
					{
						advance();

						if (peek() == '"')
						{
							advance();
							int start = input.position();

							while ((c = peek()) != 0 && c != '"' && !isNewline(c))
								advance();

							if (c == '"')
							{
								fname = sanitize(Util.getText(input,start,input.position()));
								line = no-1;
							}
						}
					}
				}
			}

			while ((c = peek()) != 0 && !isNewline(c))
				advance();

			if (isNewline(c))
			{
				advance();
				++line;
			}

			return true;
		}

		if (peek() == '/')
		{
			char peek = peek(1);

			if (peek == '/')
			{
				// // ...

				advance(2);
				while ((c = peek()) != 0 && !isNewline(c))
					advance();

				return true;
			}

			if (peek == '*')
			{
				// /* ... */

				advance(2);
				while ((c = peek()) != 0)
				{
					if (isNewline(c))
						++line;

					if (c == '*' && peek(1) == '/')
					{
						advance(2);
						break;
					}

					advance();
				}

				return true;
			}
		}

		return false;
	}

	protected char peek()
	{
		return input.hasRemaining() ? input.get(input.position()) : 0;
	}

	protected char peek(int lookahead)
	{
		return input.remaining() > lookahead ? input.get(input.position()+lookahead) : 0;
	}

	protected void advance()
	{
		input.position(input.position()+1);
	}

	protected void advance(int count)
	{
		input.position(input.position()+count);
	}

	public boolean isTypedef(String name)
	{
		return typedefs.contains(name);
	}

	protected boolean isNewline(char c)
	{
		return c == '\n';
	}

	protected boolean isWhitespace(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\u000b' || c == '\f' || c == '\r';
	}

	protected boolean isAlpha(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	protected boolean isBinaryDigit(char c)
	{
		return c == '0' || c == '1';
	}

	protected boolean isFloatDigit(char c,int base)
	{
		return (c >= '0' && c <= '9') || (base == 16 && ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')));
	}

	protected boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	protected boolean isHexDigit(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

}
