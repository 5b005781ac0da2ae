/*
 * Parses JSON into Java values token by token: nextValueObject picks a branch from the next byte
 * and the target type, and recurses for array elements and object fields, while nextObjectkey
 * reads the keys inside objects. Both share one read-ahead byte (mPeeked) and a stack of
 * per-object flags (mHasKey) that decides whether a comma must come before the next key. Objects
 * are built by reflection and filled through the same field list JSONStreamWriter.fields writes
 * from, so both sides agree on names. Manual objects get this reader in the middle of an object
 * and call nextObjectkey and nextValueObject themselves.
 */
package com.alvonia.insight.JSONStream;

import com.alvonia.insight.JSONStream.interfaces.JSONStreamManualSerilizeObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Reads UTF-8 JSON from a stream into the types JSONStreamWriter writes them from. It reads byte by
 * byte and stops at the end of the value, so bytes after it stay in the stream. Unknown keys and
 * enum names throw; null leaves a primitive field at its default.
 */
public class JSONStreamReader {

	private final InputStream mIn;

	// A byte read ahead, or -2 for none
	private int mPeeked = -2;

	// One entry per open object: true once a key was read
	private final ArrayDeque<Boolean> mHasKey = new ArrayDeque<>();

	public JSONStreamReader(InputStream in) {
		mIn = in;
	}

	/**
	 * Reads the next key of the innermost open object, along with the comma before it when that
	 * object already gave a key and the colon after it. For example, after key a, the input ,"b":
	 * returns b. Only valid between a '{' and its '}' that nextValueObject is handling.
	 */
	public String nextObjectkey() throws JSONStreamException {
		if (mHasKey.isEmpty()) {
			throw new JSONStreamException("No object to read a key from");
		}
		int c = nextToken();
		// Pop, then push true below, replaces only the top flag, so only the innermost object is
		// marked as having a key.
		if (mHasKey.pop()) {
			expect(c, ',');
			c = nextToken();
		}
		mHasKey.push(true);
		expect(c, '"');
		String key = readString();
		expect(nextToken(), ':');
		return key;
	}

	/**
	 * Reads one value of the given type, with null allowed for any type; primitive types come back
	 * boxed. Arrays and objects recurse, so a whole nested structure is read in one call. When the
	 * value is a bare number, the byte after it is already consumed and held in mPeeked.
	 */
	public Object nextValueObject(Class<?> type) throws JSONStreamException {
		int c = nextToken();
		try {
			// A leading n means null whatever the type, so it is checked before the type; readWord
			// then checks the remaining letters.
			if (c == 'n') {
				readWord("null");
				return null;
			} else if (type == String.class) {
				expect(c, '"');
				return readString();
			} else if (type.isEnum()) {
				expect(c, '"');
				return enumValue(type, readString());
			} else if (type == boolean.class || type == Boolean.class) {
				// Only t or f may start the value; readWord checks the rest of true or false, and
				// the comparison turns it into a Boolean.
				return readWord(expect(c, 't', 'f') == 't' ? "true" : "false").equals("true");
			} else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
				// Covers the primitives other than boolean, plus Number subclasses; number()
				// throws for the ones it has no parser for, such as char or BigDecimal.
				return number(type, readNumber(c));
			} else if (type.isArray()) {
				expect(c, '[');
				ArrayList<Object> list = new ArrayList<>();
				// An empty [] must be caught before the loop, which would otherwise try to read a
				// value at ']'. peekToken leaves the ']' in mPeeked, so the nextToken after it
				// consumes it.
				if (peekToken() == ']') {
					nextToken();
				} else {
					do {
						list.add(nextValueObject(type.getComponentType()));
					} while (expect(nextToken(), ',', ']') == ',');
				}
				// Elements are gathered first because the length is unknown until ']'. Array.set
				// unboxes into primitive arrays, and a null element there throws
				// IllegalArgumentException, which is reported as JSONStreamException.
				Object array = Array.newInstance(type.getComponentType(), list.size());
				for (int i = 0; i < list.size(); i++) {
					Array.set(array, i, list.get(i));
				}
				return array;
			}
			expect(c, '{');
			Object object = newInstance(type);
			// A fresh false flag for this object, so its first key gets no comma; it is popped
			// again after the closing brace.
			mHasKey.push(false);
			// A manual object reads its own keys through this reader and must stop before the '}',
			// which is checked below.
			if (object instanceof JSONStreamManualSerilizeObject) {
				((JSONStreamManualSerilizeObject) object).decodeFromJSON(this);
			} else {
				// peekToken puts the byte back, so the closing '}' is still there for the expect
				// after the loop.
				while (peekToken() != '}') {
					String key = nextObjectkey();
					Field field = field(type, key);
					Object value = nextValueObject(field.getType());
					// A JSON null for a primitive field is skipped, keeping whatever the
					// constructor left, because Field.set cannot store null into a primitive.
					if (value != null || !field.getType().isPrimitive()) {
						field.set(object, value);
					}
				}
			}
			expect(nextToken(), '}');
			mHasKey.pop();
			return object;
		} catch (IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			// NumberFormatException from number() and an unknown name from Enum.valueOf are both
			// IllegalArgumentExceptions, so bad numbers and enum names land here too.
			throw new JSONStreamException("Can't read " + type.getName() + ": " + e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class type, String name) {
		// Enum.valueOf needs an enum type known at compile time, so the raw Class is passed
		// unchecked.
		return Enum.valueOf(type, name);
	}

	/**
	 * Matches the key against the same public instance fields the writer emits, so a key naming a
	 * private, static or transient field is rejected as unknown. The list is rebuilt on every
	 * call.
	 */
	private static Field field(Class<?> type, String key) throws JSONStreamException {
		for (Field field : JSONStreamWriter.fields(type)) {
			if (field.getName().equals(key)) {
				return field;
			}
		}
		throw new JSONStreamException("Unknown field \"" + key + "\" in " + type.getName());
	}

	/**
	 * Each type uses its own wrapper's parser, so 1.5 for an int or 300 for a byte throws
	 * NumberFormatException.
	 */
	private static Object number(Class<?> type, String s) throws JSONStreamException {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(s);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s);
		}
		throw new JSONStreamException("Can't read a number into " + type.getName());
	}

	/**
	 * Objects are made with their shortest constructor, given nulls and zeros; the JSON then sets
	 * their fields.
	 */
	private static Object newInstance(Class<?> type) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		// Takes the constructor with the fewest parameters, keeping the first found on a tie;
		// declared constructors include private ones, hence setAccessible below.
		Constructor<?> shortest = null;
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			if (shortest == null || constructor.getParameterTypes().length < shortest.getParameterTypes().length) {
				shortest = constructor;
			}
		}
		// Interfaces have no declared constructors, so they end here.
		if (shortest == null) {
			throw new InstantiationException(type.getName());
		}
		Class<?>[] parameterTypes = shortest.getParameterTypes();
		Object[] args = new Object[parameterTypes.length];
		for (int i = 0; i < args.length; i++) {
			if (parameterTypes[i].isPrimitive()) {
				// A one-element array of the primitive type holds that type's default, so the
				// argument is a boxed 0, false or zero char; reference parameters stay null.
				args[i] = Array.get(Array.newInstance(parameterTypes[i], 1), 0);
			}
		}
		shortest.setAccessible(true);
		return shortest.newInstance(args);
	}

	/**
	 * Called after the opening quote has been read. It collects raw bytes and decodes them as
	 * UTF-8 in runs between escapes, so multi-byte characters are never split.
	 */
	private String readString() throws JSONStreamException {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c = read(); c != '"'; c = read()) {
			if (c == '\\') {
				// Flushes the bytes gathered before the escape, so the decoded text stays in
				// order.
				sb.append(utf8(bytes));
				bytes.reset();
				c = read();
				switch (c) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++) {
						hex[i] = (char) read();
					}
					try {
						// Four hex digits give one UTF-16 unit; for example, 00e9 gives é. A
						// surrogate pair arrives as two escapes appended one after the other.
						sb.append((char) Integer.parseInt(new String(hex), 16));
					} catch (NumberFormatException e) {
						throw new JSONStreamException("Bad escape \\u" + new String(hex));
					}
					break;
				// Escapes not listed above, such as a quote, a backslash or a slash, append the
				// escaped character itself.
				default: sb.append((char) c);
				}
			} else {
				bytes.write(c);
			}
		}
		return sb.append(utf8(bytes)).toString();
	}

	private static String utf8(ByteArrayOutputStream bytes) {
		try {
			return bytes.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects the characters a JSON number may contain, starting from c, the first one, which was
	 * already read, without checking their order; number() rejects bad forms.
	 */
	private String readNumber(int c) throws JSONStreamException {
		StringBuilder sb = new StringBuilder();
		while ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
			sb.append((char) c);
			c = read();
		}
		// The byte that ended the number may be a comma or a closing bracket the caller still
		// needs, so it is put back.
		mPeeked = c;
		if (sb.length() == 0) {
			throw new JSONStreamException("Expected a number, got " + describe(c));
		}
		return sb.toString();
	}

	private String readWord(String word) throws JSONStreamException {
		// The first letter was already read as the token, so checking starts at index 1.
		for (int i = 1; i < word.length(); i++) {
			expect(read(), word.charAt(i));
		}
		return word;
	}

	/**
	 * Returns c so callers can branch on which allowed character came, as in the array loop with
	 * ',' and ']'.
	 */
	private int expect(int c, char... allowed) throws JSONStreamException {
		for (char a : allowed) {
			if (c == a) {
				return c;
			}
		}
		throw new JSONStreamException("Expected '" + new String(allowed) + "', got " + describe(c));
	}

	private static String describe(int c) {
		return "'" + (char) c + "'";
	}

	private int peekToken() throws JSONStreamException {
		// Reads the next byte that is not whitespace and puts it back; the next read() or
		// nextToken returns it.
		mPeeked = nextToken();
		return mPeeked;
	}

	private int nextToken() throws JSONStreamException {
		int c = read();
		while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
			c = read();
		}
		return c;
	}

	/**
	 * Every byte passes through here, so an end of stream anywhere in a value throws rather than
	 * returning -1. A -1 therefore never reaches mPeeked, which leaves -2 free to mark it empty.
	 */
	private int read() throws JSONStreamException {
		if (mPeeked != -2) {
			int c = mPeeked;
			mPeeked = -2;
			return c;
		}
		try {
			int c = mIn.read();
			if (c < 0) {
				throw new JSONStreamException("Unexpected end of stream");
			}
			return c;
		} catch (IOException e) {
			throw new JSONStreamException("Could not read: " + e);
		}
	}
}
