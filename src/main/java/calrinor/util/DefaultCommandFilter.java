package calrinor.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

/**
 * This class is the default command filter.
 */
public class DefaultCommandFilter implements CommandFilter
{

    //
    // Public Constructors
    //

    /**
     * Creates a DefaultCommandFilter instance.
     */
    public DefaultCommandFilter()
    {
        ArrayList<CommandFilterFlags> commandFilterFlags = new ArrayList<CommandFilterFlags>();
        commandFilterFlags.add(CommandFilterFlags.RedundantInputEvents);
        commandFilterFlags.add(CommandFilterFlags.RedundantPings);
        commandFilterFlags.add(CommandFilterFlags.RedundantResizeEvents);
        // EnumSet.copyOf on a Collection throws on an empty one, which is why the list is always
        // filled first.
        this.commandFilterFlags = EnumSet.copyOf(commandFilterFlags);
    }

    /**
     * Creates a DefaultCommandFilter instance.
     * 
     * @param commandFilterFlags The types to be filtered
     *        {@link calrinor.util.CommandFilterFlags}.
     */
    public DefaultCommandFilter(EnumSet<CommandFilterFlags> commandFilterFlags)
    {
        // The set is kept by reference, so later changes to it by the caller change what this
        // filter removes.
        this.commandFilterFlags = commandFilterFlags;
    }

    //
    // Public Properties
    //

    /**
     * Get the EnumSet of flags that specify which types of commands in a list
     * should be ignored.
     * 
     * @return An EnumSet representing all the CommandFilterFlags that this
     *         filter is currently using to filter with.
     */
    public EnumSet<CommandFilterFlags> getCommandFilterFlags()
    {
        return this.commandFilterFlags;
    }

    /**
     * Set the flags that specify which types of command in a list should
     * be ignored.
     * 
     * @param flags The flags that make up the CommandFilter that you would like
     *            to use. This is a an EnumSet value and so multiple flags can
     *            be set in a single call with this method.
     */
    public void setCommandFilterFlags(EnumSet<CommandFilterFlags> flags)
    {
        this.commandFilterFlags = flags;
    }

    private EnumSet<CommandFilterFlags> commandFilterFlags;

    //
    // Public Methods
    //

    /**
     * @see calrinor.util.CommandFilter#filterCommands
     */
    @SuppressWarnings("null")
    @Override
    public void filterCommands(List<Element> commands)
    {
        // The RedundantInputEvents pass reads commands.get(lastIndex), so an empty list returns
        // here before any pass runs.
        if (commands.size() == 0)
        {
            return;
        }
        // Remove any redundant pings, keeping only the last one.
        if (this.commandFilterFlags.contains(CommandFilterFlags.RedundantPings))
        {
            boolean foundDuplicatePing = false;
            // Scanning from the end keeps the last ping; every earlier ping is marked. For
            // example, Ping, Key, Ping leaves only the second ping.
            for (int i = commands.size() - 1; i >= 0; i--)
            {
                Element command = commands.get(i);
                String type = XmlUtility.getText(command, "/__Type");
                if (StringUtil.equal(type, "Ping"))
                {
                    if (foundDuplicatePing)
                    {
                        // Marked entries stay in place until the final sweep, so indexes held by
                        // later passes stay valid.
                        commands.set(i, NullCommand);
                    }
                    else
                    {
                        foundDuplicatePing = true;
                    }
                }
            }
        }

        // Remove any redundant mouse move or mouse wheel commands. Do this by
        // collapsing each run of consecutive mouse moves or mouse wheels of
        // the same type for the same subject into the last one of the run.
        if (this.commandFilterFlags.contains(CommandFilterFlags.RedundantInputEvents))
        {
            int lastIndex = -1;
            String lastType = null;
            String lastPath = null;
            for (int i = 0; i < commands.size(); i++)
            {
                Element command = commands.get(i);
                // Skips commands already marked by the ping pass so they neither join nor break a
                // run.
                if (command == NullCommand)
                {
                    continue;
                }
                String type = XmlUtility.getText(command, "/__Type");
                if (type.equals("InputEvent"))
                {
                    String eventType = XmlUtility.getText(command, "EventType");
                    String path = XmlUtility.getText(command, "/Path");
                    // We're interested in InputEvent elements that are
                    // mousemoves and mousewheels.
                    if (eventType.equals("MouseMove") || eventType.equals("MouseWheel"))
                    {
                        // Run tracking is reset after any other event, so a match here means
                        // lastIndex points at the kept end of the current run.
                        if (eventType.equals(lastType) && path.equals(lastPath))
                        {
                            // The previous command is of the same type and is
                            // intended for the same subject so just remove it.
                            // In the case of a MouseWheel, increment
                            // the wheel delta by the wheel delta of the
                            // previous command before removing it.
                            if (eventType.equals("MouseWheel"))
                            {
                                Double lastDelta = XmlUtility.getTextAs(Double.class, commands.get(lastIndex), "Delta",
                                        Double.valueOf(0.0));
                                Double wheelDelta = XmlUtility.getTextAs(Double.class, command, "Delta", 0d);
                                // Deltas accumulate along the run. Wheel deltas 1.5, 2 and -0.5
                                // for one path leave one MouseWheel with delta 3.
                                XmlUtility.setText(command, "Delta", lastDelta + wheelDelta);
                            }
                            commands.set(lastIndex, NullCommand);
                        }
                        lastType = eventType;
                        lastPath = path;
                        lastIndex = i;
                    }
                    else
                    {
                        // Any other input event, such as a button press or
                        // release, ends the run so that the commands around
                        // it are kept.
                        lastIndex = -1;
                        lastType = null;
                        lastPath = null;
                    }
                }
                else
                {
                    // Pings do not end a run, so moves separated only by pings still collapse.
                    if ((!type.equals("Ping")))
                    {
                        // If for example a KeyboardEvent is in the commands, 
                        // we need to forget the last mouse wheel or mouse move 
                        // so that we don't accidentally remove commands that 
                        // should be run (for example typing "test" whilst 
                        // holding the mouse in the bottom left of the 
                        // subject).
                        lastIndex = -1;
                        lastType = null;
                        lastPath = null;
                    }
                }
            }
        }

        // Remove redundant resize events by scanning for the latest resize
        // view command per subject.
        if (this.commandFilterFlags.contains(CommandFilterFlags.RedundantResizeEvents))
        {
            HashMap<String, Boolean> processedSubjects = null;
            // Scanning from the end keeps the latest ResizeView per path; earlier ones for the
            // same path are marked.
            for (int i = commands.size() - 1; i >= 0; i--)
            {
                Element command = commands.get(i);
                String type = XmlUtility.getTextAs(String.class, command, "/__Type", "");
                if (type.equals("ResizeView"))
                {
                    String path = XmlUtility.getText(command, "/Path");
                    // Resizes without a path are always kept.
                    if (StringUtil.isNullOrEmpty(path))
                    {
                        continue;
                    }
                    if (processedSubjects == null)
                    {
                        processedSubjects = new HashMap<String, Boolean>();
                    }
                    if (processedSubjects.containsKey(path))
                    {
                        commands.set(i, NullCommand);
                    }
                    else
                    {
                        processedSubjects.put(path, true);
                    }
                }
            }
        }
        
        // Remove all NullCommands.
        while(commands.remove(NullCommand));
    }
}
