/*
 * One parsed step of a handler query.
 */
package calrinor.xml;

import java.util.List;

/**
 * One component of a handler query: a child name ("*" any child, "#?" any ordered child) and its
 * conditions, null if none.
 */
class QueryComponent {
	String childName;
	/**
	 * Conditions the step must meet.
	 */
	List<QueryCondition> conditions;
}
