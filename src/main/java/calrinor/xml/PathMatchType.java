/*
 * Path match kinds as bit flags: EXACT_OR_PARENT's 3 combines EXACT's 1 and PARENT's 2.
 */
package calrinor.xml;

enum PathMatchType {
  EXACT(1),
  PARENT(2),
  EXACT_OR_PARENT(3);
  
  int intValue() {
    return value;
  }
  
  private PathMatchType(int value) {
    this.value = value;
  }
  
  private int value;
}
