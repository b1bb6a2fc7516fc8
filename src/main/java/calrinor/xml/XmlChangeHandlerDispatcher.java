package calrinor.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import calrinor.action.Action;
import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Matches a changed path against registered property and child queries and fires their handlers
 * through the UI dispatcher.
 */
class XmlChangeHandlerDispatcher {

  XmlChangeHandlerDispatcher(XmlState state,
      Map<String, ChangedHandlerInfo> propertyHandlers,
      Map<String, ChangedHandlerInfo> childHandlers) {
    this.state = state;
    // Copies the maps, so later changes to the caller's maps do not affect this dispatcher;
    // insertion order sets firing order.
    propertyChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>(propertyHandlers);
    childChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>(childHandlers);
  }

  /**
   * Fires the handlers affected by a change.
   * 
   * For an insertion, property handlers whose query lies below the changed path and child
   * handlers whose query matches the changed path or lies below it are fired first. Then
   * property handlers matching the changed path exactly are fired, and finally child handlers
   * matching each ancestor of the changed path, up to the root.
   * 
   * @param change the change that occurred.
   * @param changedChildren if not null, receives the keys of the child handlers that were fired.
   */
  void performCallbacks(XmlChangedEventArgs change, Map<String, Boolean> changedChildren) {
    // Called when a change happens. For an insertion the change can be below many queries, so
    // parent matches are handled first.
    String changedPath = change.getPath();
    List<String> pathElements = XmlUtility.getPathComponents(changedPath);
    if (change.getChangeType() == XmlChangeType.Insertion) {
      // insert - parent calls first
      performPropertyChangedCallbacks(changedPath, pathElements, PathMatchType.PARENT, 
          change.getChangeType());
      performChildChangedCallbacks(changedPath, pathElements, PathMatchType.EXACT_OR_PARENT,
          changedChildren, change.getPath(), change.getChangeType());
    }

    // now actually check for exact matches
    performPropertyChangedCallbacks(changedPath, pathElements, PathMatchType.EXACT, 
        change.getChangeType());

    // and lastly call all child exact handlers going up to the root.
    while (!changedPath.equals("/") && changedPath.length() > 0) {
      changedPath = XmlUtility.getParentPath(changedPath, true);
      // Removing the last component keeps pathElements in step with changedPath.
      pathElements.remove(pathElements.size()-1);
      performChildChangedCallbacks(changedPath, pathElements, PathMatchType.EXACT, 
          changedChildren, change.getPath(), change.getChangeType());
    }
  }

  /**
   * Perform all the StateChangedHandlers that have a registered listener on the changed path.
   */
  private void performPropertyChangedCallbacks(String changedPath, List<String> changedPathElements,
      PathMatchType matchType, XmlChangeType changeType) {

    // only the first matching path of each query is needed.
    boolean findFirstOnly = true;

    for (Map.Entry<String, ChangedHandlerInfo> callbackInfo : propertyChangedHandlers.entrySet()) {
      // get the list of matching paths. if there is at least one, then call the callback.
      List<String> matches =
          queryMatchingPaths(changedPath, changedPathElements, callbackInfo.getValue().queryComponents,
              matchType, findFirstOnly);
      if (matches != null && matches.size() > 0) {
        // Reports the first matching path and the current value there.
        String changedProperty = (matches.get(0) != null) ? state.getValue(matches.get(0)) : null;
        fireStateChangedHandlers(callbackInfo.getValue().handlers,
            new ValueChangedEventArgs(matches.get(0), changedProperty, changeType));
      }
    }
  }

  /**
   * Performs any child changed callbacks from a given path.
   */
  private void performChildChangedCallbacks(String changedPath, List<String> changedPathElements,
      PathMatchType matchType, Map<String, Boolean> changedChildren, 
      String containerSetName, XmlChangeType changeType) {

    // look at all callbacks that could be called from this path. 
    for (Map.Entry<String, ChangedHandlerInfo> callbackInfo : childChangedHandlers.entrySet()) {

      // if the query matches, trigger the event
      List<String> matches =
          queryMatchingPaths(changedPath, changedPathElements,
              callbackInfo.getValue().queryComponents, matchType, true);
      if (matches != null && matches.size() > 0) {
        // Child handlers are given the original changed path and its value, not the ancestor path
        // that matched.
        String changedValue = (containerSetName != null) ? state.getValue(containerSetName) : null;
        fireStateChangedHandlers(callbackInfo.getValue().handlers,
            new ValueChangedEventArgs(containerSetName, changedValue, changeType));

        // record which child handler was fired.
        if (changedChildren != null) {
          // Lets the caller see which child queries fired, keyed by map key.
          changedChildren.put(callbackInfo.getKey(), true);
        }
      }
    }
  }

  /** 
   * queries the state XML looking for all the paths that match a query component vector.
   * @param changedPath a string repesentation of the path to match.
   * @param pathElements a vector representation of the path to match.
   * @param matchType indicates whether to look for parents, exact matches or both.
   */
  private List<String> queryMatchingPaths(String changedPath, List<String> pathElements,
      List<QueryComponent> queryElements, PathMatchType matchType, boolean findFirstOnly) {

    List<String> result = null;

    if (StringUtil.isNullOrEmpty(changedPath))
      throw new IllegalArgumentException("path may not be empty or null.");

    if (pathElements == null)
      throw new IllegalArgumentException("pathComponents");

    if (queryElements == null)
      throw new IllegalArgumentException("queryComponents");

    // A 'parent' match will always have number of changed path elements that is equals or less 
    // then the query elements (e.g. the changed path will always match on the same element or  
    // a parent element. this algorithm does not need to specify exact matches at the same level.)
    if (pathElements.size() > queryElements.size()
        || (matchType == PathMatchType.EXACT && pathElements.size() != queryElements.size())){
      return result;
    }

    // now walk down the query elements - stop if no match is possible.
    Element currentElement = state.getRoot();
    for (int ii = 0; ii < pathElements.size(); ii++) {

      // get the query element to be matched.
      String childName = queryElements.get(ii).childName;
      QueryComponent query = queryElements.get(ii);

      // check that the name of the changed element matches the query element.
      boolean matchOnName = false;
      // A query component matches a path component by equal name, by "#?" for an ordered child
      // name, or by "*" for any name.
      if (childName.equals(pathElements.get(ii))) {
        matchOnName = true;
      } else if (childName.equals("#?")) {
        if (XmlUtility.isOrderedChildName(pathElements.get(ii))) {
          matchOnName = true;
        }
      } else if (childName.equals("*")) {
        matchOnName = true;
      }

      // this is not a match. nothing more to do.
      if (!matchOnName) {
        return result;
      }

      // the last component of the path may not be a valid XML path.
      if (currentElement != null) {
        currentElement = XmlUtility.resolvePath(currentElement, pathElements.get(ii), false);

        // this no longer a match because it needs to match beyond the part that is
        // in the state xml to match all the query elements.
        if (currentElement == null && ii < pathElements.size() - 1) {
          return result;
        }
      }

      // check if all the filters match the current element.
      if (!matchesConditions(currentElement, query.conditions)) {
        return result;
      }
    }

    ListRef<String> matches = new ListRef<String>();

    // the store xml does not contain the full path.
    if (currentElement == null) {
      // if the full query was matched then return the changed path
      // if it is an exact match and the number of elements in the query was the same as the number
      // of elements in the path. if the query had more elements then there is no more information
      // in the data store that can be checked.
      if (pathElements.size() == queryElements.size()) {
        if (matchType == PathMatchType.EXACT || matchType == PathMatchType.EXACT_OR_PARENT) {
          matches.list = new ArrayList<String>();
          matches.list.add(changedPath);
        }
      } else {
        assert(pathElements.size() < queryElements.size());

        // at least some part of the query was matched so this could be a match. but it is ambiguous
        // if some part of the match could potentially be false. this is considered a match without
        // doing additional checks. the array match type specifies how to treat these cases.
        if (matchType == PathMatchType.EXACT || matchType == PathMatchType.EXACT_OR_PARENT) {
          matches.list = new ArrayList<String>();
          matches.list.add(changedPath);
        }
      }

      return matches.list;
    }

    // there was no ambiguity so if it is an exact match then return the match.
    if ((matchType.intValue() & PathMatchType.EXACT.intValue()) != 0
        && pathElements.size() == queryElements.size()) {
      matches.list = new ArrayList<String>();
      matches.list.add(changedPath);
    }

    // check if it is sufficient to find the first match only.
    if (findFirstOnly && matches.list.size() > 0) {
      return matches.list;
    }

    // now recursively search down to find any matches if a parent match is requested.
    if ((matchType.intValue() & PathMatchType.PARENT.intValue()) != 0
        && queryElements.size() > pathElements.size()) {
      queryMatchingChildren(changedPath, currentElement, queryElements,
          pathElements.size(), matches, findFirstOnly);
    }
    result = matches.list;

    return result;
  }

  /**
   * Recursively search the children of the specified node until matches are found.
   * @param path the current absolute path to the current element.
   * @param element the element to query for matches.
   * @param queryComponents the set of filters being checked.
   * @param componentNo indicates the component of the the query to be checked on the element.
   * @param matches collects the matching paths.
   * @param findFirstOnly if true, the search stops once a match is found.
   */
  private void queryMatchingChildren(String path, Element element, List<QueryComponent> queryComponents,
      int componentNo, ListRef<String> matches, boolean findFirstOnly) {

    // all components have been checked so this is a match.
    if (componentNo == queryComponents.size()) {
      if (matches.list == null) {
        matches.list = new ArrayList<String>();
      }

      matches.list.add(path);
      return;
    }

    // get the query element to use for matching.
    String childName = queryComponents.get(componentNo).childName;
    QueryComponent query = queryComponents.get(componentNo);

    // ordered children
    if (childName.equals("#?")) {
      // check if the ordered child is present at all.
      String childOrderedName = null;

      try {
        // An IllegalArgumentException here means no ordered children can be found, so the branch
        // gives no match.
        childOrderedName = XmlUtility.getOrderedChildName(element);
      } catch (IllegalArgumentException e) {
        return;
      }

      // the index is the child's position among all the ordered children
      int index = -1;
      for (Object childElement : element.getChildren(childOrderedName)) {
        index++;
        // check if the filters match the child children
        if (!matchesConditions((Element) childElement, query.conditions)) {
          continue;
        }

        // Ordered children get the path form parent/#index, e.g. /a/#0.
        String newPath = (path.charAt(path.length() - 1) == '/') ? "%s#%s" : "%s/#%s";
        newPath = String.format(newPath, path, index);

        queryMatchingChildren(newPath, (Element) childElement, queryComponents, componentNo + 1,
            matches, findFirstOnly);

        // exit if only a single value was requested.
        if (findFirstOnly && matches != null && matches.list.size() > 0) {
          return;
        }
      }
    }
    // wildcard
    else if (childName.equals("*")) {
      // check for a wildcard match with all children.
      for (Object child : element.getChildren()) {
        // check if the filters match the named child
        if (!matchesConditions((Element)child, query.conditions)) {
          continue;
        }

        String newPath = (path.charAt(path.length() - 1) == '/') ? "%s%s" : "%s/%s";
        newPath = String.format(newPath, path, ((Element)child).getName());

        queryMatchingChildren(newPath, (Element)child, queryComponents, componentNo + 1, matches,
            findFirstOnly);

        // exit if only a single value was requested.
        if (findFirstOnly && matches != null && matches.list.size() > 0) {
          return;
        }
      }
    }
    // named child
    else {
      // check if the named child is present at all.
      Element childElement = XmlUtility.resolvePath(element, childName, false);
      if (childElement == null) {
        return;
      }

      // check if the filters match the named children
      if (!matchesConditions(childElement, query.conditions)) {
        return;
      }

      String newPath = (path.charAt(path.length() - 1) == '/') ? "%s%s" : "%s/%s";
      newPath = String.format(newPath, path, childName);

      queryMatchingChildren(newPath, childElement, queryComponents, componentNo + 1, matches,
          findFirstOnly);

      // exit if only a single value was requested.
      if (findFirstOnly && matches != null && matches.list.size() > 0) {
        return;
      }
    }
  }

  /** 
   * Returns true if the base element has a child element that matches all the filters in the conditions.
   */
  private boolean matchesConditions(Element element, List<QueryCondition> conditions) {
    // No conditions, so the element matches.
    if (conditions == null) {
      return true;
    }

    Iterator<QueryCondition> enumerator = conditions.iterator();
    while (enumerator.hasNext()) {
      if (element == null) {
        return false;
      }

      QueryCondition filter = enumerator.next();

      // look for the child element.
      Element child = XmlUtility.resolvePath(element, filter.childName);

      String value = null;
      if (child != null) {
        value = XmlUtility.getText(child);
      }

      if (filter.operator != ConditionOperator.Equality) {
        throw new IllegalArgumentException("The query condition contains an unexpected operator: '"
            + filter.operator + "'.");
      }

      // A missing child yields a null value, which matches only a condition whose value is null.
      if (!StringUtil.equal(value, filter.value)) {
        return false;
      }
    }

    return true;
  }

  /** 
   * Dispatches an event on the ui thread, but only if there's something listening.
   */
  private void fireStateChangedHandlers(EventHandler<ValueChangedEventArgs> handlers,
      ValueChangedEventArgs args) {
    if (handlers != null) {
      // Handlers run later on the UI thread, not during this call.
      UiDispatcherUtil.invoke(new FireStateChangeHandlers(handlers, this, args));
    }
  }
  
  private final XmlState state;
  private final Map<String, ChangedHandlerInfo> propertyChangedHandlers;
  private final Map<String, ChangedHandlerInfo> childChangedHandlers;
  
  /**
   * Lets the recursive search add to a list that the caller reads back.
   */
  private static class ListRef<T> {
    List<T> list = new ArrayList<T>();
  }

  private static class FireStateChangeHandlers implements Action {
    private final EventHandler<ValueChangedEventArgs> handler;
    private final Object source;
    private final ValueChangedEventArgs args;

    public FireStateChangeHandlers(EventHandler<ValueChangedEventArgs> handler,
        Object source, ValueChangedEventArgs args) {
      this.handler = handler;
      this.source = source;
      this.args = args;
    }

    @Override
    public void invoke() {
      handler.invoke(source, args);
    }
  }
}
