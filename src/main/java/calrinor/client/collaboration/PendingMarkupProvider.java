/*
 * Lets a tool send held-back markup on request.
 */
package calrinor.client.collaboration;

/**
 * A tool that holds back markup updates until the toolset asks it to share them.
 */
public interface PendingMarkupProvider {
	void updatePendingMarkup();
}
