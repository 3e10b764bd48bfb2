/*
 * Small helpers shared by the generator: indented output, reading a slice of a CharBuffer as text,
 * trimming file extensions, shaping directory prefixes, turning a token list back into source
 * text, and checking whether a file name stays relative to the project.
 */
package owg.mow;

import java.io.File;
import java.io.PrintStream;
import java.nio.CharBuffer;
import java.util.List;

import owg.mow.parse.Token;

public class Util {
    
    /**
     * Writes four spaces per level; zero or a negative level writes nothing.
     */
    public static void indent(PrintStream out, int indent) {
        for (int i=0; i < indent; i += 1) {
            out.print("    ");
        }
    }
    
    /**
     * The buffer's position and limit are changed only while the text is read. The position is
     * moved before the limit, and on restore the limit goes back before the position, because a
     * position may never exceed the limit. If end is below start, the limit clamps the position to
     * end and the result is empty.
     */
    public static String getText(CharBuffer buf, int start, int end) {
        int pos = buf.position();
        int lim = buf.limit();
        buf.position(start);
        buf.limit(end);
        String text = buf.toString();
        buf.limit(lim);
        buf.position(pos);
        return text;
    }
    
    public static String stripExtension(String fname) {
        // Cuts at the last dot in the whole string, so "inc/foo.h" gives "inc/foo" and a name with
        // no dot comes back unchanged.
        int d = fname.lastIndexOf('.');
        if (d == -1) return fname;
        return fname.substring(0, d);
    }
    
    /**
     * Return the path as a prefix ending in '/', or "" for "/" and "".
     */
    public static String toRelativePathPrefix(String string) {
        // Worked cases: "inc" gives "inc/", "inc/" is returned as is, and both "/" and "" give "".
        if (string.endsWith("/")) {
            if (string.length() == 1)
                return "";
        } else if (!string.isEmpty()) {
            return string + "/";
        }
        return string;
    }

    public static String print(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Token last = tokens.get(0);
        sb.append(last.getText());
        for (int i = 1; i < tokens.size(); i++) {
            Token cur = tokens.get(i);
            // A space is needed only between two consecutive word tokens, so "unsigned", "int",
            // "*" prints as "unsigned int*".
            if (cur.isWord() && last.isWord()) {
                sb.append(' ');
            }
            sb.append(tokens.get(i).getText());
            last = cur;
        }
        return sb.toString();
    }
    
    public static boolean isInsideProject(String fname) {
        if (fname.startsWith("..")) {
            return false;
        }
        if (new File(fname).isAbsolute()) {
            return false;
        }
        return true;
    }

}
