/*
 * Merges queued TranslateImage commands after the base filter has run. Delta commands, those with
 * a DeltaX child, are summed into the first such command for a path. Absolute commands keep the
 * first command's slot but take the latest FinalX and FinalY. Merged commands are replaced in
 * place by NullCommand, so the list keeps its size and order.
 */
package com.jalnetia.resmd;

import java.util.List;

import org.jdom.Element;

import calrinor.util.DefaultCommandFilter;
import calrinor.xml.XmlUtility;

public class ResMDCommandFilter extends DefaultCommandFilter {

    private static final String TRANSLATE_IMAGE_COMMAND = "TranslateImage";

    @Override
    public void filterCommands(List<Element> commands) {
        super.filterCommands(commands);

        // Anchors for merging: each holds the earliest live command of its kind for the current
        // path. The delta and absolute kinds are tracked separately, and commands of other types
        // in between do not reset them.
        Element currentXYTranslateCommand = null;
        Element currentDeltaTranslateCommand = null;
        String commandType;

        for (int i = 0; i < commands.size(); ++i) {
            final Element command = commands.get(i);
            if (command != NullCommand) {
                commandType = XmlUtility.getText(command, COMMAND_TYPE_ELEMENT);
                if (TRANSLATE_IMAGE_COMMAND.equals(commandType)) {
                    if (XmlUtility.childExists(command, DELTA_X_ELEMENT)) {
                        if (currentDeltaTranslateCommand == null) {
                            currentDeltaTranslateCommand = command;
                        } else {
                            final String eventPath = XmlUtility.getText(command, COMMAND_PATH_ELEMENT);
                            // A different path starts a new anchor and leaves this command
                            // untouched, so only commands sharing the anchor's path are merged.
                            if (!eventPath.equals(XmlUtility.getText(currentDeltaTranslateCommand, COMMAND_PATH_ELEMENT))) {
                                currentDeltaTranslateCommand = command;
                                continue;
                            }

                            final double currentDeltaX = XmlUtility.getTextAs(double.class, currentDeltaTranslateCommand,
                                    DELTA_X_ELEMENT).doubleValue();
                            final double currentDeltaY = XmlUtility.getTextAs(double.class, currentDeltaTranslateCommand,
                                    DELTA_Y_ELEMENT).doubleValue();
                            final double deltaX = XmlUtility.getTextAs(double.class, command, DELTA_X_ELEMENT).doubleValue();
                            final double deltaY = XmlUtility.getTextAs(double.class, command, DELTA_Y_ELEMENT).doubleValue();

                            // Example: an anchor with DeltaX 1, DeltaY 2 followed by a command
                            // with 3, -1 becomes 4, 1, and the second entry is nulled.
                            XmlUtility.setText(currentDeltaTranslateCommand, DELTA_X_ELEMENT, Double.valueOf(currentDeltaX + deltaX));
                            XmlUtility.setText(currentDeltaTranslateCommand, DELTA_Y_ELEMENT, Double.valueOf(currentDeltaY + deltaY));

                            // Setting rather than removing keeps the loop index i valid and leaves
                            // every other command at its position.
                            commands.set(i, NullCommand);
                        }
                    } else {
                        if (currentXYTranslateCommand == null) {
                            currentXYTranslateCommand = command;
                        } else {
                            final String eventPath = XmlUtility.getText(command, COMMAND_PATH_ELEMENT);
                            if (!eventPath.equals(XmlUtility.getText(currentXYTranslateCommand, COMMAND_PATH_ELEMENT))) {
                                currentXYTranslateCommand = command;
                                continue;
                            }
                            // Absolute moves are not summed: the anchor takes this command's
                            // FinalX and FinalY, so the last target on the path wins while the
                            // anchor keeps its earlier place in the queue.
                            XmlUtility.setText(currentXYTranslateCommand, FINAL_X_ELEMENT,
                                    XmlUtility.getText(command, FINAL_X_ELEMENT));
                            XmlUtility.setText(currentXYTranslateCommand, FINAL_Y_ELEMENT,
                                    XmlUtility.getText(command, FINAL_Y_ELEMENT));

                            commands.set(i, NullCommand);
                        }
                    }
                }
            }
        }
    }

    /**
     * Child paths are relative to a command element and are read and written through XmlUtility.
     */
    private static final String COMMAND_TYPE_ELEMENT = "/__Type";
    private static final String COMMAND_PATH_ELEMENT = "/Path";
    private static final String DELTA_X_ELEMENT = "/DeltaX";
    private static final String DELTA_Y_ELEMENT = "/DeltaY";
    private static final String FINAL_X_ELEMENT = "/FinalX";
    private static final String FINAL_Y_ELEMENT = "/FinalY";
}
