package calrinor.client.collaboration;

import calrinor.event.EventArgs;

/**
 * Specifies the tool that is activating and allows the consumer to undo the activation.
 * By default, an attempt to activate a tool will succeed.
 * 
 */
public class AcetateToolActivatingEventArgs implements EventArgs {

  private final AcetateTool tool;
  /**
   * Starts as true, so activation goes ahead unless a handler of the activating event sets it to
   * false.
   */
  private boolean allowActivation;

  /**
   * Initializes a new instance of the AcetateToolActivatingEventArgs class.
   * @param tool The tool that is activating.
   */
  public AcetateToolActivatingEventArgs(AcetateTool tool) {
    // A null tool is rejected here so handlers can rely on getTool never returning null.
    if (tool == null) {
      throw new IllegalArgumentException("tool cannot be null");
    }

    this.tool = tool;
    this.allowActivation = true;
  }

  /**
   * Gets the tool that is activating.
   */
  public AcetateTool getTool() {
    return tool;
  }

  /**
   * Gets a value indicating whether the tool will be activated.
   */
  public boolean getAllowActivation() {
    return this.allowActivation;
  }

  /**
   * Determines whether the tool will be activated.
   */
  public void setAllowActivation(boolean value) {
    // The toolset reads this after all activating handlers have run, so the last handler to set it
    // decides.
    allowActivation = value;
  }
}
