// Stand-in helper for the stand-in server (StubServer): a small JSON reader and writer, so the server
// needs nothing beyond the JDK. Objects are LinkedHashMap, arrays ArrayList, numbers Double.
package pemstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json j = new Json(text);
		Object o = j.value();
		j.ws();
		if (j.p != text.length())
			throw j.err();
		return o;
	}

	private RuntimeException err() {
		return new IllegalArgumentException("bad JSON at " + p);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private Object value() {
		ws();
		if (p >= s.length())
			throw err();
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			p++;
			ws();
			if (s.charAt(p) == '}') {
				p++;
				return m;
			}
			do {
				ws();
				String k = string();
				ws();
				if (s.charAt(p++) != ':')
					throw err();
				m.put(k, value());
				ws();
			} while (s.charAt(p++) == ',');
			if (s.charAt(p - 1) != '}')
				throw err();
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			p++;
			ws();
			if (s.charAt(p) == ']') {
				p++;
				return l;
			}
			do {
				l.add(value());
				ws();
			} while (s.charAt(p++) == ',');
			if (s.charAt(p - 1) != ']')
				throw err();
			return l;
		}
		if (c == '"')
			return string();
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, p)) {
				p += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
			}
		}
		int b = p;
		while (p < s.length() && "+-.eE0123456789".indexOf(s.charAt(p)) >= 0)
			p++;
		if (b == p)
			throw err();
		return Double.valueOf(s.substring(b, p));
	}

	private String string() {
		if (s.charAt(p++) != '"')
			throw err();
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(p++)) != '"') {
			if (c == '\\') {
				c = s.charAt(p++);
				switch (c) {
				case 'n': c = '\n'; break;
				case 't': c = '\t'; break;
				case 'r': c = '\r'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(p, p + 4), 16); p += 4; break;
				default: break;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/** Writes maps, lists, strings, numbers (whole ones without a fraction), booleans and null. */
	public static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object i : (List<?>) o) {
				b.append(sep);
				write(b, i);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
		} else {
			b.append(String.valueOf(o));
		}
	}
}
