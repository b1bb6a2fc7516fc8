/*
 * Record of one registered path query: its parsed components and the handlers that want its
 * changes.
 */
package calrinor.xml;

import java.util.List;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;

/**
 * The handlers registered under one query path, with the parsed query.
 */
class ChangedHandlerInfo {
	/**
	 * All handlers registered under the same query path share this one multicast.
	 */
	final MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> handlers =
			new MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>();

	/**
	 * Filled in once the query path is parsed.
	 */
	List<QueryComponent> queryComponents;
}
