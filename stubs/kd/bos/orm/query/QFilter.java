// Stand-in of the host platform (kd.bos), written for this project: a filter that really tests objects.
// Paths go through references and entries (a bill matches when one of its rows does); numbers compare
// numerically, references by id (an empty one as 0), dates as dates, everything else by text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates filters in memory: test accepts the object when any value reached by the path passes
 * this compare, then folds each and/or filter in left to right, with no precedence between and and
 * or.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"or", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String toSerializedString() {
		return toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(property + ' ' + cp + ' ' + value);
		nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
		return text.toString();
	}

	/** Host: whether the object passes this filter (left to right through its and/or). */
	public boolean test(DynamicObject object) {
		List<Object> found = new ArrayList<>();
		collect(object, property, found);
		boolean result = found.stream().anyMatch(this::accepts);
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(object);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private static void collect(Object node, String path, List<Object> found) {
		if (node instanceof Collection && !((Collection<?>) node).isEmpty()) {
			((Collection<?>) node).forEach(row -> collect(row, path, found));
			return;
		}
		if (!(node instanceof DynamicObject)) {
			found.add(null);
			return;
		}
		DynamicObject object = (DynamicObject) node;
		int dot = path.indexOf('.');
		if (dot < 0) {
			found.add(object.get(path));
		} else {
			collect(object.get(path.substring(0, dot)), path.substring(dot + 1), found);
		}
	}

	private boolean accepts(Object actual) {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
		Integer order = compare(actual, value);
		switch (cp.trim().toLowerCase()) {
			case "=":
				return order != null && order == 0;
			case "!=":
				return order == null || order != 0;
			case "in":
				return values.stream().anyMatch(one -> Integer.valueOf(0).equals(compare(actual, one)));
			case ">":
				return order != null && order > 0;
			case "<=":
				return order != null && order <= 0;
			// This stub handles only =, !=, in, > and <=; any other operator, such as >=, <, like
			// or not in, throws here, while the platform's QFilter accepts them.
			default:
				throw new IllegalArgumentException("QFilter: unknown compare " + cp);
		}
	}

	private static Integer compare(Object left, Object right) {
		left = normalize(left, right);
		right = normalize(right, left);
		if (left == null || right == null) {
			return left == right ? Integer.valueOf(0) : null;
		}
		if (left instanceof BigDecimal && right instanceof BigDecimal) {
			return ((BigDecimal) left).compareTo((BigDecimal) right);
		}
		if (left instanceof Date && right instanceof Date) {
			return ((Date) left).compareTo((Date) right);
		}
		return left.toString().compareTo(right.toString());
	}

	private static Object normalize(Object value, Object other) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		return value == null && (other instanceof Number || other instanceof DynamicObject) ? BigDecimal.ZERO : value;
	}
}
