/*
 * The no-argument callback that UiDispatcher methods queue or run.
 */
package calrinor.action;

/**
 * Work with no arguments and no result, run by a {@link calrinor.util.UiDispatcher}.
 */
public interface Action {
	void invoke();
}
