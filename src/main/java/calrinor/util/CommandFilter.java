/*
 * Hook that rewrites outgoing commands in the list itself.
 */
package calrinor.util;

import java.util.List;

import org.jdom.Element;

/**
 * Rewrites a batch of outgoing commands in place before they are sent.
 */
public interface CommandFilter {
	/**
	 * Shared placeholder command, compared by identity: it wakes the sender, is never sent, and
	 * filters put it where a command is dropped. It is never given a parent or changed.
	 */
	Element NullCommand = new Element("NullCommand");

	/**
	 * Works on the list in place; a dropped command is replaced by NullCommand.
	 */
	void filterCommands(List<Element> commands);
}
