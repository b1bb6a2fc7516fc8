package calrinor.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link EventHandler} that calls multiple underlying {@code EventHandler}s.
 */
public class MultiCastEventHandler<Handler extends EventHandler<Args>, Args extends EventArgs> implements EventHandler<Args> {
	/**
	 * Handler exceptions are logged here rather than passed to the caller of invoke.
	 */
	private static final Logger log = LoggerFactory.getLogger(MultiCastEventHandler.class);

	/**
	 * Inner set of EventHandlers
	 */
	private final Set<Handler> handlers;

	/**
	 * A LinkedHashSet keeps handlers in the order they were added and drops duplicate adds, so
	 * each handler runs once per invoke.
	 */
	public MultiCastEventHandler() {
		handlers = new LinkedHashSet<>();
	}

	/**
	 *
	 * Adds an EventHandler to this MultiCastEventHandler.
	 * @param handler - the EventHandler to add.
	 */
	public synchronized void add(Handler handler) {
		handlers.add(handler);
	}

	/**
	 *
	 * Removes an EventHandler from this MultiCastEventHandler.
	 * @param handler - the EventHandler to remove.
	 */
	public synchronized void remove(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 *
	 * Adds a List of EventHandlers to this MultiCastEventHandler.
	 * @param list - the List of EventHandlers to add.
	 * @throws NullPointerException if {@code list} is null.
	 */
	public synchronized void addAll(List<Handler> list) {
		handlers.addAll(list);
	}

	/**
	 *
	 * Removes all EventHandlers from this MultiCastEventHandler.
	 */
	public synchronized void removeAll() {
		this.handlers.clear();
	}

	/**
	 *
	 * Gets a List containing all the EventHandlers in this MultiCastEventHandler.
	 * @return a List containing all the EventHandlers in this MultiCastEventHandler.
	 */
	public synchronized List<Handler> getInvocationList() {
		// Returns a new list, so callers can change it without touching the handler set.
		List<Handler> list = new ArrayList<>(handlers.size());
		list.addAll(handlers);
		return list;
	}

	public synchronized int size() {
		return handlers.size();
	}

	/**
	 * The set is copied under the lock and the handlers are called outside it. A handler may then
	 * add or remove handlers during invoke without a ConcurrentModificationException. Changes take
	 * effect on the next invoke.
	 */
	@Override
	public void invoke(Object sender, Args args) {
		Object[] handlerCopies;
		synchronized (this) {
			handlerCopies = handlers.toArray();
		}

		for (int i = 0; i < handlerCopies.length; i++) {
			try {
				@SuppressWarnings("unchecked")
				Handler handler = (Handler) handlerCopies[i];

				if(handler != null){
					handler.invoke(sender, args);
				}
			} catch (Throwable t) {
				log.warn("exception invoking handler", t);
			}
		}
	}
}
