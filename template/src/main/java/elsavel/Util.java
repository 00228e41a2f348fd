/*
 * Escapes the five HTML special characters in a slice of a char array and returns the result as a
 * new String.
 */
package elsavel;

public class Util
{
    // Escapes &, <, >, " and ' in chars[offset, offset + length) for HTML text or attribute values.
    public static String HTMLEscape (char [] chars, int offset, int length)
    {
	// The buffer starts at length and grows as entities expand, e.g. "a<b" (3 chars) becomes
	// "a&lt;b" (6); length 0 gives "", and a slice past the array's end throws
	// ArrayIndexOutOfBoundsException.
	StringBuffer escaped = new StringBuffer(length);
	for (int i = offset; i < offset + length; i++) {
	    char c = chars[i];
	    switch (c) {
	    case '&': escaped.append("&amp;"); break;
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }
}
