// Stand-in: minimal JSON reader/writer for the CDMI client and server stand-ins (CDMI bodies are JSON).
package cdmiclient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the JSON the CDMI stand-ins exchange: objects (Map), arrays (List), strings,
 * numbers (Double), booleans and null.
 */
public final class Json {

	private final String text;
	private int pos = 0;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * Parses a JSON text.
	 * @param text JSON text
	 * @return Map, List, String, Double, Boolean or null
	 * @throws IllegalArgumentException when the text is not JSON
	 */
	private static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.pos != text.length()) throw p.error("trailing characters");
		return value;
	}

	/**
	 * Parses a JSON text that must be an object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseObject(String text) {
		Object value = parse(text);
		if (!(value instanceof Map)) throw new IllegalArgumentException("JSON body is not an object");
		return (Map<String, Object>) value;
	}

	/**
	 * Writes a value (Map, Collection, String, Number, Boolean or null) as JSON text.
	 */
	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				writeString(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) value) {
				if (!first) sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			writeString(value.toString(), sb);
		}
	}

	private static void writeString(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}

	private Object value() {
		skipSpace();
		if (pos >= text.length()) throw error("unexpected end");
		char c = text.charAt(pos);
		switch (c) {
		case '{': return object();
		case '[': return array();
		case '"': return string();
		case 't': return literal("true", Boolean.TRUE);
		case 'f': return literal("false", Boolean.FALSE);
		case 'n': return literal("null", null);
		default: return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		pos++;
		skipSpace();
		if (peek() == '}') { pos++; return map; }
		while (true) {
			skipSpace();
			if (peek() != '"') throw error("expected a member name");
			String key = string();
			skipSpace();
			expect(':');
			map.put(key, value());
			skipSpace();
			if (peek() == ',') { pos++; continue; }
			expect('}');
			return map;
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<Object>();
		pos++;
		skipSpace();
		if (peek() == ']') { pos++; return list; }
		while (true) {
			list.add(value());
			skipSpace();
			if (peek() == ',') { pos++; continue; }
			expect(']');
			return list;
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			if (pos >= text.length()) throw error("unterminated escape");
			char e = text.charAt(pos++);
			switch (e) {
			case '"': case '\\': case '/': sb.append(e); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length()) throw error("bad unicode escape");
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: throw error("bad escape \\" + e);
			}
		}
	}

	private Object literal(String word, Object value) {
		if (!text.startsWith(word, pos)) throw error("unexpected token");
		pos += word.length();
		return value;
	}

	/**
	 * Any run of the characters +-0123456789.eE goes to Double.valueOf, so "+1" and "1." are read
	 * here as numbers although the JSON number grammar rejects both; every number comes back as a
	 * Double, integers included.
	 */
	private Double number() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
		if (start == pos) throw error("unexpected character '" + text.charAt(pos) + "'");
		try {
			return Double.valueOf(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error("bad number");
		}
	}

	private char peek() {
		if (pos >= text.length()) throw error("unexpected end");
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (peek() != c) throw error("expected '" + c + "'");
		pos++;
	}

	/**
	 * Character.isWhitespace also skips characters such as form feed, which JSON does not count as
	 * whitespace between tokens.
	 */
	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	private IllegalArgumentException error(String msg) {
		return new IllegalArgumentException("Bad JSON at " + pos + ": " + msg);
	}
}
