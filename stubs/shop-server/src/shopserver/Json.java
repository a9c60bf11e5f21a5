// Stands in for the shop server's JSON library: reads shop-data.json, writes the answers (Map, List, String, Number, Boolean, null).
package shopserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.space();
		if (j.i < text.length())
			throw new IllegalArgumentException("JSON 多余内容，位置 " + j.i);
		return v;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private char next() {
		space();
		if (i >= s.length())
			throw new IllegalArgumentException("JSON 意外结束");
		return s.charAt(i++);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (peek('}'))
				return m;
			do {
				if (next() != '"')
					throw new IllegalArgumentException("JSON 键应为字符串，位置 " + i);
				String k = string();
				if (next() != ':')
					throw new IllegalArgumentException("JSON 缺少冒号，位置 " + i);
				m.put(k, value());
			} while (next() == ',');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			if (peek(']'))
				return l;
			do
				l.add(value());
			while (next() == ',');
			return l;
		}
		if (c == '"')
			return string();
		int start = --i;
		while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
			i++;
		String w = s.substring(start, i);
		if (w.equals("true") || w.equals("false"))
			return Boolean.valueOf(w);
		if (w.equals("null"))
			return null;
		return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
	}

	private boolean peek(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				} else if ("nrtbf".indexOf(c) >= 0)
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
			}
			b.append(c);
		}
		return b.toString();
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (Object o : (List<?>) v) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				write(o, b);
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < ' ')
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else
			b.append(v);
	}
}
