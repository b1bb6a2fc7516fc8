/*
 * Names the single comparison operator, equality, that query conditions support.
 */
package calrinor.xml;

enum ConditionOperator {
  Equality
}
