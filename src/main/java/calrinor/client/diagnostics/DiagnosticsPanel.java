/*
 * Builds a tabbed diagnostics view with four tabs: encoder and filtering options, a live text view
 * of the XML application state, a bandwidth and latency tester, and a profiler output view. Every
 * tab reads or writes through the shared Framework, mainly its XML state manager and its web
 * client. The apply button on the options tab only raises the encoder-configuration event, and
 * listeners then read the values through getEncoderConfiguration. All child controls are enabled
 * or disabled together whenever the web client's connection state changes. Bandwidth tests run on
 * their own thread and hand results and progress back through UiDispatcherUtil.
 */
package calrinor.client.diagnostics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

import org.jdom.Element;

import calrinor.client.Framework;
import calrinor.client.WebClient;
import calrinor.encoder.EncoderConfiguration;
import calrinor.encoder.EncoderFormat;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

/**
 * A simple panel which is used for diagnostics. This includes bandwidth testing
 * and dynamic configuration of the renderings produced by the renderer.
 */
public class DiagnosticsPanel extends JPanel {

    /**
     * Constructor that initializes all the user controls for the panel.
     * 
     * @param framework
     *        the application's framework
     * @param bgColor
     *        the background color for the panel
     */
    public DiagnosticsPanel(Framework framework, Color bgColor) {
        // The inner panels built below read this field in their own constructors to register state
        // handlers, so it must be assigned before any of them is created.
        this.framework = framework;
        // Listeners added through addEncoderConfigurationChangedHandler are invoked with this
        // panel as the sender and no arguments, only after the apply button passes its checks.
        encoderConfigChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

        tabbedPane = new JTabbedPane();

        optionsPanel = new OptionsPanel(bgColor);
        tabbedPane.add("Options", optionsPanel);

        appStatePanel = new AppStatePanel(bgColor);
        tabbedPane.add("App State", appStatePanel);

        bandwidthPanel = new BandwidthPanel(bgColor);
        tabbedPane.add("Bandwidth", bandwidthPanel);

        tabbedPane.setBackground(bgColor);
        // A zero minimum size lets an enclosing layout shrink the tab control freely instead of
        // holding it at the tabs' own sizes.
        tabbedPane.setMinimumSize(new Dimension(0, 0));

        profilingPanel = new ProfilingPanel(bgColor);
        tabbedPane.add("Profiling", profilingPanel);

        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);

        setBackground(bgColor);

        WebClient client = framework.getWebClient();
        // The handler ignores the event data and re-queries isConnected, so the enabled state
        // follows the client's state at the moment of each notification.
        client.addConnectedChangedHandler(new ConnectedChangedHandler());

        // This runs after all four tabs exist, so their controls start out matching the current
        // connection. Tabs added later through addPanel keep their own state until the next
        // connection change.
        setEnabled(client.isConnected());
    }

    /**
     * Adds an arbitrary panel to the tabbed control.
     * 
     * @param tabName
     *        the tab name.
     * @param panel
     *        the panel instance.
     */
    public void addPanel(String tabName, JPanel panel) {
        // Tabs added here are reached by the recursive enable and disable walk on the next
        // connection change, because that walk covers every JComponent child.
        tabbedPane.add(tabName, panel);
    }

    /**
     * Adds an event handler to the {@code encoderConfigChanged} property.
     * @param eventHandler
     *        the event handler to add
     */
    public void addEncoderConfigurationChangedHandler(EventHandler<EmptyArgs> eventHandler) {
        encoderConfigChanged.add(eventHandler);
    }

    /**
     * Removes an event handler from the {@code encoderConfigChanged} property.
     * @param eventHandler
     *        the event handler to remove
     */
    public void removeEncoderConfigurationChangedHandler(EventHandler<EmptyArgs> eventHandler) {
        encoderConfigChanged.remove(eventHandler);
    }

    /**
     * Gets the current encoding parameters specified in the user interface. This will load the mime types from user interface.
     * 
     * @return the encoding parameters specified in the user interface.
     */
    public EncoderConfiguration getEncoderConfiguration() {
        // Returns null while either mime type combo box has no selection. Both start with no
        // selected index, so the result is null until the user has picked both.
        return optionsPanel.getEncoderConfiguration();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Overridden so that one call cascades to every nested control. The panel's own enabled
        // flag is never changed by it.
        setEnabledRecursive(this, enabled);
    }

    private void setEnabledRecursive(JComponent jComponent, boolean enabled) {
        // Skipping this panel is required, because calling setEnabled on it would re-enter the
        // override above and recurse without end.
        if (jComponent != this) {
            jComponent.setEnabled(enabled);
        }

        // The walk is depth first. An AWT child that is not a JComponent is left untouched, along
        // with everything inside it.
        for (Component component : jComponent.getComponents()) {
            if (component instanceof JComponent) {
                setEnabledRecursive((JComponent) component, enabled);
            }
        }
    }

    /**
     * Registered with the web client in the constructor. On each notification it re-queries the
     * client, so tab controls follow connect and disconnect.
     */
    private class ConnectedChangedHandler implements EventHandler<EmptyArgs> {

        @Override
        public void invoke(Object sender, EmptyArgs args) {
            setEnabled(framework.getWebClient().isConnected());
        }
    }

    /**
     * Edits client-side command filtering, kept in step in both directions with the state path
     * ClientCommandFiltering, and the two encoder formats, each a mime type plus a 0–100 quality,
     * that getEncoderConfiguration packages. The sliders and check box are loaded from state once
     * the framework reports it initialized, while the mime types always start unselected.
     */
    private class OptionsPanel extends JPanel {

        /**
         * State paths whose values are loaded at initialization. The filtering path is also
         * written on check box changes and watched for changes made elsewhere.
         */
        private static final String ClientCommandFiltering = "/CalriNor/ClientCommandFiltering";
        private static final String FullQuality = "/CalriNor/FullQuality";
        private static final String InteractiveQuality = "/CalriNor/InteractiveQuality";

        private final JCheckBox clientFilteringCheckBox;
        private final JComboBox interactiveQualityMimeType;
        private final JComboBox fullQualityMimeType;
        private final JSlider interactiveQuality;
        private final JSlider fullQuality;
        /**
         * Stays false until the initialization handler has loaded stored values. Until then, check
         * box changes are not written into the state.
         */
        private boolean isStateInitialized;

        public OptionsPanel(Color bgColor) {
            setBackground(bgColor);

            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Client side filtering checkbox
            clientFilteringCheckBox = new JCheckBox("Client side filtering");
            clientFilteringCheckBox.setBackground(bgColor);
            add(clientFilteringCheckBox);
            // Every control is pinned to the left edge and placed a fixed gap below the one before
            // it, so the vertical order comes from these constraints rather than from the order of
            // add calls.
            layout.putConstraint(SpringLayout.WEST, clientFilteringCheckBox, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, clientFilteringCheckBox, 0, SpringLayout.NORTH, this);
            // The listener pushes user changes into the state, and the handler registered next
            // pulls changes made elsewhere back into the check box.
            clientFilteringCheckBox.addChangeListener(new FilteringChangedListener());
            framework.getState().getStateManager()
                    .addValueChangedHandler(ClientCommandFiltering, new FilteringChangedHandler(clientFilteringCheckBox));

            // Interactive quality label
            JLabel interactiveQualityLabel = new JLabel("Interactive quality encoder format:");
            add(interactiveQualityLabel);
            layout.putConstraint(SpringLayout.WEST, interactiveQualityLabel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, interactiveQualityLabel, 10, SpringLayout.SOUTH, clientFilteringCheckBox);

            // Interactive quality panel
            String[] mimeTypes = new String[] { "image/x-tile", "image/jpeg", "image/png" };
            interactiveQualityMimeType = new JComboBox(mimeTypes);
            // The range is 0 to 100 and the starting value is 30, which is also the default used
            // when the state holds no InteractiveQuality value.
            interactiveQuality = new JSlider(0, 100, 30);
            JPanel interactiveQualityPanel = createEncoderFormatPanel(bgColor, interactiveQualityMimeType, interactiveQuality);
            add(interactiveQualityPanel);
            layout.putConstraint(SpringLayout.WEST, interactiveQualityPanel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, interactiveQualityPanel, 10, SpringLayout.SOUTH, interactiveQualityLabel);

            // Full quality label
            JLabel fullQualityLabel = new JLabel("Full quality encoder format:");
            add(fullQualityLabel);
            layout.putConstraint(SpringLayout.WEST, fullQualityLabel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, fullQualityLabel, 15, SpringLayout.SOUTH, interactiveQualityPanel);

            // Full quality panel
            fullQualityMimeType = new JComboBox(mimeTypes);
            // Starts at 70, matching the default read for FullQuality from the state.
            fullQuality = new JSlider(0, 100, 70);
            JPanel fullQualityPanel = createEncoderFormatPanel(bgColor, fullQualityMimeType, fullQuality);
            add(fullQualityPanel);
            layout.putConstraint(SpringLayout.WEST, fullQualityPanel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, fullQualityPanel, 10, SpringLayout.SOUTH, fullQualityLabel);

            // Apply button
            JButton applyButton = new JButton("Apply encoder changes");
            add(applyButton);
            layout.putConstraint(SpringLayout.WEST, applyButton, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, applyButton, 10, SpringLayout.SOUTH, fullQualityPanel);
            applyButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // This check matches getEncoderConfiguration's null check, so listeners are
                    // only notified when a complete configuration can be built. A missing
                    // selection shows a message and raises nothing.
                    if (StringUtil.isNullOrEmpty((String) interactiveQualityMimeType.getSelectedItem())) {
                        // optionsPanel is the outer field, which is assigned once the constructor
                        // returns and so is set before any click can reach this code.
                        JOptionPane.showMessageDialog(optionsPanel, "An interactive quality mimetype must be selected.");
                    } else if (StringUtil.isNullOrEmpty((String) fullQualityMimeType.getSelectedItem())) {
                        JOptionPane.showMessageDialog(optionsPanel, "A full quality mimetype must be selected.");
                    } else {
                        // The event carries no configuration, so a listener that needs the values
                        // has to call getEncoderConfiguration.
                        encoderConfigChanged.invoke(DiagnosticsPanel.this, EmptyArgs.getInstance());
                    }
                }
            });

            // Stored values are loaded only when this handler runs and finds the framework's state
            // initialized.
            framework.addIsStateInitializedHandler(new StateInitializedHandler());
        }

        /**
         * Gets an encoder configuration based on the current settings in the UI. Returns null if interactive
         * and full quality mimeTypes have not been specified.
         * @return configuration or null
         */
        EncoderConfiguration getEncoderConfiguration() {
            // With no selection, getSelectedItem returns null.
            String interactiveMimeType = (String) interactiveQualityMimeType.getSelectedItem();
            String fullMimeType = (String) fullQualityMimeType.getSelectedItem();

            if (StringUtil.isNullOrEmpty(interactiveMimeType) || StringUtil.isNullOrEmpty(fullMimeType)) {
                return null;
            }

            // For example, image/jpeg with the slider at 30 gives an interactive format of
            // image/jpeg and 30. For image/png the slider is disabled but still holds a value, and
            // that value is passed on.
            EncoderFormat interactive = new EncoderFormat(interactiveMimeType, interactiveQuality.getValue());
            EncoderFormat full = new EncoderFormat(fullMimeType, fullQuality.getValue());
            return new EncoderConfiguration(interactive, full);
        }

        /**
         * Creates a panel which is used for encoding format information.
         * 
         * @param bgColor
         *        the background color of the panel
         * @return the newly created panel
         */
        private JPanel createEncoderFormatPanel(Color bgColor, final JComboBox mimeTypes, final JSlider quality) {
            // Builds a three-column grid: mime type label and combo box on row 0, a 10 by 10
            // spacer on row 1, and quality label, slider and live value label on row 2. The combo
            // box and slider belong to the caller, which keeps references to read them later.
            JPanel panel = new JPanel();
            panel.setBackground(bgColor);
            panel.setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();
            // One constraints object is reused for every cell and only the grid position changes,
            // so the padding and the LINE_START anchor carry over to all later cells.
            constraints.ipadx = 5;

            // Mime Type label
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.anchor = GridBagConstraints.LINE_START;
            JLabel mimeTypeLabel = new JLabel("MimeType: ");
            mimeTypeLabel.setBackground(bgColor);
            panel.add(mimeTypeLabel, constraints);

            // Mime types combo box
            constraints.gridx = 1;
            constraints.gridy = 0;
            // The selection is cleared before the action listener is attached. The box therefore
            // starts empty without firing that listener, which would otherwise receive a null
            // item.
            mimeTypes.setSelectedIndex(-1);
            mimeTypes.setBackground(bgColor);
            panel.add(mimeTypes, constraints);

            // Rigid Area
            constraints.gridx = 0;
            constraints.gridy = 1;
            panel.add(Box.createRigidArea(new Dimension(10, 10)), constraints);

            // Quality label
            constraints.gridx = 0;
            constraints.gridy = 2;
            JLabel qualityLabel = new JLabel("Quality:");
            qualityLabel.setBackground(bgColor);
            panel.add(qualityLabel, constraints);

            // Quality slider
            constraints.gridx = 1;
            constraints.gridy = 2;
            quality.setBackground(bgColor);
            panel.add(quality, constraints);

            // Quality value label
            constraints.gridx = 2;
            constraints.gridy = 2;
            // Shows the slider's starting value, 30 or 70, until the first change event replaces
            // it.
            final JLabel qualityValue = new JLabel(Integer.toString(quality.getValue()));
            panel.add(qualityValue, constraints);

            // Wire up the mime type and quality events
            mimeTypes.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    String mimeType = (String) ((JComboBox) e.getSource()).getSelectedItem();
                    // The slider is disabled only for image/png and enabled again for any other
                    // choice. It keeps its value while disabled.
                    quality.setEnabled(!mimeType.equals("image/png"));
                }
            });
            quality.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    int newQuality = ((JSlider) e.getSource()).getValue();
                    // Keeps the number label in step with the slider, including values set from
                    // stored state during initialization.
                    qualityValue.setText(Integer.toString(newQuality));
                }
            });

            return panel;
        }

        /**
         * Handles loading the state of the client command filtering, interactive quality and full quality
         * properties after the state has been initialized.
         */
        private class StateInitializedHandler implements EventHandler<EmptyArgs> {

            @Override
            public void invoke(Object sender, EmptyArgs args) {
                // Values are loaded only when the framework reports initialized state. Otherwise
                // the event is ignored and the flag stays false.
                if (framework.isStateInitialized()) {
                    XmlStateManager state = framework.getState().getStateManager();

                    // Defaults apply when a path has no value: filtering off, interactive quality
                    // 30, full quality 70. Selecting the check box here is not written back,
                    // because isStateInitialized is still false at this point.
                    clientFilteringCheckBox.setSelected(state.getValueAs(Boolean.class, ClientCommandFiltering, false));
                    interactiveQuality.setValue(state.getValueAs(Integer.class, InteractiveQuality, 30));
                    fullQuality.setValue(state.getValueAs(Integer.class, FullQuality, 70));

                    // Set last, so the loads above are not echoed back into the state by
                    // FilteringChangedListener.
                    isStateInitialized = true;
                }
            }
        }

        private class FilteringChangedListener implements ChangeListener {

            @Override
            public void stateChanged(ChangeEvent args) {
                // A ChangeListener on a check box fires on every button-model change, such as
                // pressed, armed and rollover, not only on selection. The current selection can
                // therefore be written more than once per click, each time as "1" or "0".
                if (isStateInitialized) {
                    JCheckBox sender = (JCheckBox) args.getSource();
                    String newValue = sender.isSelected() ? "1" : "0";
                    framework.getState().setValue(ClientCommandFiltering, newValue);
                }
            }
        }

        private class FilteringChangedHandler implements EventHandler<ValueChangedEventArgs> {

            private JCheckBox filteringCheckBox;

            FilteringChangedHandler(JCheckBox filteringCheckBox) {
                this.filteringCheckBox = filteringCheckBox;
            }

            @Override
            public void invoke(Object sender, ValueChangedEventArgs args) {
                // Any value other than exactly "0", including null or "false", selects the check
                // box, and only "0" clears it. A change here also fires FilteringChangedListener,
                // which writes the value back once the state is initialized.
                filteringCheckBox.setSelected(("0".equals(args.getNewValue())) ? false : true);
            }
        }
    }

    /**
     * Shows the whole XML state as text. It is refreshed by the button, by any state change and by
     * each state synchronization.
     */
    private class AppStatePanel extends JPanel {

        private final JButton refreshButton;
        private final JTextArea appState;
        private final JScrollPane scrollPane;

        public AppStatePanel(Color bgColor) {
            setBackground(bgColor);

            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVgap(5);

            setLayout(borderLayout);

            refreshButton = new JButton("Refresh");
            add(refreshButton, BorderLayout.PAGE_START);
            refreshButton.addActionListener(new RefreshButtonPressed());

            appState = new JTextArea();
            appState.setEditable(false);

            DefaultCaret caret = (DefaultCaret) appState.getCaret();
            // With NEVER_UPDATE, replacing the text does not move the caret or scroll the view to
            // it. The view stays where it was, apart from the horizontal reset in setAppState.
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

            scrollPane = new JScrollPane(appState);
            // A zero preferred size stops long state text from enlarging the panel's preferred
            // size, while the BorderLayout center still stretches the scroll pane to fill the
            // space.
            scrollPane.setPreferredSize(new Dimension(0, 0));

            appState.setMargin(new Insets(5, 5, 5, 5));
            appState.setBackground(Color.DARK_GRAY);
            appState.setForeground(Color.CYAN);

            Font font = appState.getFont();
            // Keeps the current point size but switches to the logical DIALOG_INPUT font family,
            // which is monospaced, so the XML indentation lines up.
            appState.setFont(new Font(Font.DIALOG_INPUT, Font.PLAIN, font.getSize()));

            add(scrollPane, BorderLayout.CENTER);

            // Two separate handler instances are registered, one for edits and one for
            // synchronization. Either event causes a full re-render of the text.
            framework.getState().getStateManager().addChangedHandler(new StateChangedHandler());
            framework.getState().addStateSynchronizedHandler(new StateChangedHandler());
        }

        /**
         * Refreshes the xml display area of the member variable appState.  The state is retrieved by acquiring a lock
         * on the framework's state and its text form is shown in appState.  The horizontal scroll bar is reset to the
         * left after the text has been set.
         */
        private void setAppState() {
            XmlStateLock stateLock = null;
            try {
                // The text is taken while the lock is held. The finally block releases the lock
                // even if setting the text or the scroll bar throws.
                stateLock = framework.getState().acquireLock();
                appState.setText(stateLock.toString());
                // Only the horizontal position is reset, so each refresh starts at the left edge
                // while the vertical position is kept.
                scrollPane.getHorizontalScrollBar().setValue(0);
            } finally {

                // stateLock is still null when acquireLock itself threw, and in that case there is
                // nothing to release.
                if (stateLock != null) {
                    stateLock.release();
                }
            }
        }

        /*
         * Event handler for Refresh button.  Refreshes the state in the xml display area.   
         */
        private class RefreshButtonPressed implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                setAppState();
            }

        }

        /*
         * Event handler for changes and synchronization of the XML state.  Calls the setAppState method to
         * refresh the state in the xml display area. 
         */
        private class StateChangedHandler implements EventHandler<EmptyArgs> {

            @Override
            public void invoke(Object arg0, EmptyArgs arg1) {
                setAppState();
            }

        }
    }

    /**
     * Runs latency and bandwidth measurements through the web client on a worker thread. Only one
     * test may run at a time, guarded by testInProgress, and results, errors and progress are
     * handed to UiDispatcherUtil.
     */
    private class BandwidthPanel extends JPanel {

        /**
         * Each format takes three values and shows them with three decimals. The bandwidth format
         * expects rates in Mbps and the latency format expects times in ms.
         */
        private static final String LatencyFormat = "Latency (min/avg/max): %1.3f / %1.3f / %1.3f ms";
        private static final String BandwidthFormat = "Bandwidth (min/avg/max): %1.3f / %1.3f / %1.3f Mbps";
        /**
         * Set to true on the button's event thread when a test starts and cleared by the worker
         * thread when it ends. It is volatile so the reset is seen across the two threads.
         */
        private volatile boolean testInProgress;

        private final JLabel testIterationsLabel;
        private final JTextField testIterations;
        private final JButton testLatencyButton;
        private final JLabel payloadBytesLabel;
        private final JTextField payloadBytes;
        private final JButton testBandwidthButton;
        private final JLabel latency;
        private final JLabel bandwidth;
        private final JProgressBar testProgressBar;

        BandwidthPanel(Color bgColor) {

            setBackground(bgColor);
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JPanel controlsPanel = new JPanel();
            controlsPanel.setBackground(bgColor);
            controlsPanel.setLayout(new GridBagLayout());
            add(controlsPanel);
            layout.putConstraint(SpringLayout.WEST, controlsPanel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, controlsPanel, 10, SpringLayout.NORTH, this);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.ipadx = 5;
            constraints.ipady = 5;

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = new Insets(0, 5, 0, 0);
            constraints.anchor = GridBagConstraints.LINE_START;
            testIterationsLabel = new JLabel("Test Iterations: ");
            testIterationsLabel.setBackground(bgColor);
            controlsPanel.add(testIterationsLabel, constraints);

            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // The defaults are 5 iterations and a 60000-byte payload for bandwidth tests. Both
            // fields are parsed again each time a button is pressed.
            testIterations = new JTextField("5", 5);
            testIterations.setBackground(bgColor);
            controlsPanel.add(testIterations, constraints);

            constraints.gridx = 2;
            constraints.gridy = 0;
            testLatencyButton = new JButton("Test Latency");
            controlsPanel.add(testLatencyButton, constraints);
            testLatencyButton.addActionListener(new TestLatencyButtonPressed());

            constraints.gridx = 0;
            constraints.gridy = 1;
            payloadBytesLabel = new JLabel("Payload Bytes: ");
            payloadBytesLabel.setBackground(bgColor);
            controlsPanel.add(payloadBytesLabel, constraints);

            constraints.gridx = 1;
            constraints.gridy = 1;
            payloadBytes = new JTextField("60000", 5);
            payloadBytes.setBackground(bgColor);
            controlsPanel.add(payloadBytes, constraints);

            constraints.gridx = 2;
            constraints.gridy = 1;
            testBandwidthButton = new JButton("Test Bandwdith");
            testBandwidthButton.addActionListener(new TestBandwidthButtonPressed());
            controlsPanel.add(testBandwidthButton, constraints);

            // Both result labels start at zero and are rewritten only when a test of their own
            // kind succeeds.
            latency = new JLabel(String.format(LatencyFormat, 0d, 0d, 0d));
            latency.setBackground(bgColor);
            add(latency);
            layout.putConstraint(SpringLayout.WEST, latency, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, latency, 20, SpringLayout.SOUTH, controlsPanel);

            bandwidth = new JLabel(String.format(BandwidthFormat, 0d, 0d, 0d));
            bandwidth.setBackground(bgColor);
            add(bandwidth);
            layout.putConstraint(SpringLayout.WEST, bandwidth, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, bandwidth, 20, SpringLayout.SOUTH, latency);

            // Progress is shown in percent, from 0 to 100, and reset to 0 shortly after the last
            // iteration.
            testProgressBar = new JProgressBar(0, 100);
            testProgressBar.setBackground(bgColor);
            testProgressBar.setValue(0);
            add(testProgressBar);
            layout.putConstraint(SpringLayout.WEST, testProgressBar, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, testProgressBar, 0, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.NORTH, testProgressBar, 20, SpringLayout.SOUTH, bandwidth);
        }

        /**
         * The flag is set before the thread starts, so a second press that arrives meanwhile is
         * ignored. It is cleared in the finally block of BandwidthTest.run.
         */
        private void testBandwidth(int iterations, int payloadBytes, UpdateLabel updateLabel) {
            testInProgress = true;
            BandwidthTest bandwidthTest = new BandwidthTest(iterations, payloadBytes, updateLabel);
            new Thread(bandwidthTest).start();
        }

        /**
         * Returns the parsed number, and on failure shows a message and moves focus back to the
         * field. Text that does not parse, such as "abc" or an empty field, leaves the -1
         * sentinel, while "0" or "-3" fail the same check. Callers must stop on any result that is
         * not above zero.
         */
        private int getTextFieldValue(JTextField textField, String error) {
            int value = -1;

            try {
                value = Integer.parseInt(textField.getText());
            } catch (NumberFormatException ex) {
                // Handle below
            }

            if (value <= 0) {
                JOptionPane.showMessageDialog(this, error + " must be a number greater than 0");
                textField.requestFocus();
            }
            return value;
        }

        private int getIterations() {
            return getTextFieldValue(testIterations, "Test Iterations");
        }

        private int getPayloadBytes() {
            return getTextFieldValue(payloadBytes, "Payload Bytes");
        }

        /*
         * Event handler for Test Bandwidth button.  Retrieves the iteration count and payload bytes from their respective
         * text field controls.  If either is less than 1, a Message Box is displayed indicating that the value must be
         * greater than 0 and the user is directed to correct their valuation of that text field.
         * A bandwidth test is performed on a separate thread using the iteration count and payload byte count of the test.  
         * The results of the bandwidth test are then displayed in the UI.
         */
        private class TestBandwidthButtonPressed implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!testInProgress) {

                    // Iterations are checked before the payload, so at most one error message
                    // appears per press.
                    int iterations = getIterations();

                    if (iterations <= 0) {
                        return;
                    }

                    int payloadBytes = getPayloadBytes();

                    if (payloadBytes <= 0) {
                        return;
                    }

                    // The updater is given the payload size so it can turn per-iteration times
                    // into rates.
                    testBandwidth(iterations, payloadBytes, new UpdateBandwidthLabel(payloadBytes));
                }
            }
        }

        /*
         * Event handler for Test Latency button.  Retrieves the iteration count from the respective text field control.
         * If the iteration count is less than 1, a Message Box is displayed indicating that the value must be greater than 0
         * and the user is directed to correct their valuation of that text field.
         * A latency test is performed on a separate thread using the iteration count of the test. The results of the latency
         * test are then displayed in the UI.
         */
        private class TestLatencyButtonPressed implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!testInProgress) {
                    int iterations = getIterations();

                    if (iterations <= 0) {
                        return;
                    }

                    // A latency test is the same call with a 1-byte payload. Its updater shows the
                    // times directly in milliseconds.
                    testBandwidth(iterations, 1, new UpdateLatencyLabel());
                }
            }
        }

        /**
         * Base for result updaters. The worker thread stores statistics with setStatistics and
         * then passes the object to UiDispatcherUtil, which runs it to format them. stats is null
         * until set, so run must not be called before that.
         */
        private abstract class UpdateLabel implements Runnable {

            protected WebClient.BandwidthStatistics stats;

            void setStatistics(WebClient.BandwidthStatistics stats) {
                this.stats = stats;
            }

            @Override
            public abstract void run();
        }

        private class UpdateBandwidthLabel extends UpdateLabel {

            private double megaBits;

            UpdateBandwidthLabel(int bytes) {
                // Converts the payload to megabits using 1024 × 1024. For example, 60000 bytes is
                // 480000 bits, and dividing by 1048576 gives about 0.458.
                megaBits = (bytes * 8.0) / (1024.0 * 1024.0);
            }

            @Override
            public void run() {
                double maxBandwidth = getMbps(stats.maximum);
                double minBandwidth = getMbps(stats.minimum);
                double avgBandwidth = getMbps(stats.average);
                // Rates are the inverse of times, so the longest time gives the lowest rate, and
                // the rate from stats.maximum lands in the format's min slot. With 60000 bytes,
                // times of 100 ms and 200 ms give about 4.578 and 2.289 Mbps.
                bandwidth.setText(String.format(BandwidthFormat, maxBandwidth, avgBandwidth, minBandwidth));
            }

            private double getMbps(double ms) {
                // A zero time would mean dividing by zero, so NaN is returned instead, and
                // String.format prints it as "NaN".
                if (ms != 0d) {
                    return megaBits / (ms / 1000.0);
                } else {
                    return Double.NaN;
                }
            }
        }

        private class UpdateLatencyLabel extends UpdateLabel {

            @Override
            public void run() {
                // Shown in min/avg/max order, taken as milliseconds straight from the statistics.
                latency.setText(String.format(LatencyFormat, stats.minimum, stats.average, stats.maximum));
            }
        }

        /**
         * Runs on its own thread. It calls the web client's testBandwidth, then hands either the
         * label updater or an error dialog to UiDispatcherUtil.
         */
        private class BandwidthTest implements Runnable {

            private final int iterations;
            private final int numPayloadBytes;
            private final UpdateLabel updateLabel;
            /**
             * Written before ShowExceptionMessage is queued, and read only by it.
             */
            private IOException exception;

            BandwidthTest(int iterations, int numPayloadBytes, UpdateLabel updateLabel) {
                this.iterations = iterations;
                this.numPayloadBytes = numPayloadBytes;
                this.updateLabel = updateLabel;
            }

            @Override
            public void run() {
                UpdateProgress updateProgress = new UpdateProgress(iterations);

                try {

                    // Progress is reported through updateProgress as the client completes
                    // iterations.
                    WebClient.BandwidthStatistics stats = framework.getWebClient().testBandwidth(iterations, numPayloadBytes,
                            updateProgress);

                    updateLabel.setStatistics(stats);
                    // The label change is handed to UiDispatcherUtil.beginInvoke rather than made
                    // here on the worker thread.
                    UiDispatcherUtil.beginInvoke(updateLabel);

                } catch (IOException ex) {
                    // Only IOException is shown to the user. Any other exception ends the thread
                    // once the finally block has run.
                    this.exception = ex;
                    UiDispatcherUtil.beginInvoke(new ShowExceptionMessage());

                } finally {
                    // Cleared in every outcome, so the buttons accept a new test afterwards.
                    testInProgress = false;
                }
            }

            private class ShowExceptionMessage implements Runnable {

                @Override
                public void run() {
                    // The dialog shows the stored exception's message and is parented to the tab
                    // control.
                    JOptionPane.showMessageDialog(tabbedPane, "An error occurred running the test: " + exception.getMessage());
                }
            }

            private class UpdateProgress implements WebClient.BandwidthTestCallback {

                int iterations;

                UpdateProgress(int iterations) {
                    this.iterations = iterations;
                }

                @Override
                public void iterationComplete(int iteration) {
                    // The division is done in double to avoid integer division: iteration 2 of 5
                    // gives 0.4, so 40, and the last iteration gives 100.
                    int testProgress = (int) (((double) iteration / iterations) * 100);
                    UiDispatcherUtil.beginInvoke(new SetProgress(testProgress));

                    // After the last iteration the bar holds 100 for about 100 ms before being
                    // reset to 0. The sleep delays whichever thread calls this callback, and an
                    // interrupt only cuts the pause short.
                    if (iteration == iterations) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                        UiDispatcherUtil.beginInvoke(new SetProgress(0));
                    }
                }

                /**
                 * Carries one percentage value to be applied through UiDispatcherUtil. Each update
                 * is its own instance, so queued values do not overwrite each other.
                 */
                private class SetProgress implements Runnable {

                    int progress;

                    SetProgress(int progress) {
                        this.progress = progress;
                    }

                    @Override
                    public void run() {
                        testProgressBar.setValue(progress);
                    }
                }
            }
        }
    }

    /**
     * Each field is set once in the constructor. The inner panels reach the framework, the event
     * source and the tab control through these outer fields.
     */
    private final Framework framework;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> encoderConfigChanged;
    private final JTabbedPane tabbedPane;
    private final OptionsPanel optionsPanel;
    private final AppStatePanel appStatePanel;
    private final BandwidthPanel bandwidthPanel;
    private final ProfilingPanel profilingPanel;

    /**
     * Shows formatted profiler output from the state subtree at the profiler manager's info path.
     * The output updates only while the check box is ticked.
     */
    private class ProfilingPanel extends JPanel {

        private final JCheckBox enableProfiling;
        private final JTextArea profilerInfo;
        private final JScrollPane scrollPane;
        /**
         * Kept in a field so the same instance registered when profiling starts is the one removed
         * when it stops.
         */
        private final EventHandler<ValueChangedEventArgs> profilerInfoChanged;

        ProfilingPanel(Color bgColor) {
            setBackground(bgColor);

            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVgap(5);

            setLayout(borderLayout);

            enableProfiling = new JCheckBox("Enable Profiling");
            add(enableProfiling, BorderLayout.PAGE_START);
            enableProfiling.addActionListener(new EnableProfilingListener());

            profilerInfo = new JTextArea();
            profilerInfo.setEditable(false);

            DefaultCaret caret = (DefaultCaret) profilerInfo.getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

            scrollPane = new JScrollPane(profilerInfo);
            scrollPane.setPreferredSize(new Dimension(0, 0));

            profilerInfo.setMargin(new Insets(5, 5, 5, 5));
            profilerInfo.setBackground(Color.DARK_GRAY);
            profilerInfo.setForeground(Color.CYAN);

            Font font = profilerInfo.getFont();
            profilerInfo.setFont(new Font(Font.DIALOG_INPUT, Font.PLAIN, font.getSize()));

            add(scrollPane, BorderLayout.CENTER);
            profilerInfoChanged = new ProfilingInfoChanged();
        }

        private class EnableProfilingListener implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The path is fetched again on each toggle rather than stored.
                String profilerInfoPath = framework.getProfilerManager().getProfilerInfoPath();

                if (((JCheckBox) arg0.getSource()).isSelected()) {
                    // The handler is attached before updates start, so the first output is caught.
                    // On stop the order is reversed: updates end first and the handler is detached
                    // afterwards.
                    framework.getState().getStateManager().addChildChangedHandler(profilerInfoPath, profilerInfoChanged);
                    framework.getProfilerManager().startUpdating();
                } else {
                    framework.getProfilerManager().stopUpdating();
                    framework.getState().getStateManager().removeChildChangedHandler(profilerInfoPath, profilerInfoChanged);
                }
            }
        }

        private class ProfilingInfoChanged implements EventHandler<ValueChangedEventArgs> {

            @Override
            public void invoke(Object arg0, ValueChangedEventArgs arg1) {
                // Each child change re-reads and re-formats the whole subtree, not just the value
                // that changed.
                String profilerInfoPath = framework.getProfilerManager().getProfilerInfoPath();
                Element tree = framework.getState().getStateManager().getTree(profilerInfoPath);
                profilerInfo.setText(XmlUtility.format(tree));
            }
        }
    }
}
