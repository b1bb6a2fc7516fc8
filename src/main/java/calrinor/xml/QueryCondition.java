/*
 * Immutable condition in a handler query.
 */
package calrinor.xml;

/**
 * A condition in a handler query, such as Id=1: the text at childName must compare to value.
 */
class QueryCondition {
	final String childName;
	final String value;
	/**
	 * How the text at childName is compared with value.
	 */
	final ConditionOperator operator;

	QueryCondition(String childName, String value, ConditionOperator operator) {
		this.childName = childName;
		this.value = value;
		this.operator = operator;
	}
}
