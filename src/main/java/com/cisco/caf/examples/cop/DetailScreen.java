/*
 * Shows one unit in a modal dialog and lets its owner edit the numeric fields. Commit parses every
 * field into the unit and then adds it to Units or replaces it there, depending on whether the
 * dialog was opened for a new unit. While the dialog is open it listens to Units: a replacement
 * with the same unit id rewrites the labels and fields, and a deletion only shows a warning.
 * Because the dialog is modal, the constructor does not return until the dialog is dismissed.
 */
package com.cisco.caf.examples.cop;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class DetailScreen extends JDialog implements ActionListener, UnitsListener {

	private static final long serialVersionUID = 1L;
	private static final Logger _logger = Logger.getLogger(DetailScreen.class.getCanonicalName());
  private Unit _unit;
  /**
   * True until the first successful Commit, which adds the unit; every later Commit replaces it.
   */
  private boolean _isNew;
  private GridBagLayout _layout = new GridBagLayout();
  private JButton _dismissButton;
  private JButton _commitButton;
  public JLabel _unitLabel;
  public JLabel _cmdrLabel;
  public JLabel _destLabel;
  public JTextField _xField;
  public JTextField _yField;
  public JTextField _zField;
  public JTextField _dirField;
  public JTextField _speedField;
  public JTextField _distField;
  public JTextField _fuelField;
  public JTextField _expendablesField;
  
  public DetailScreen(Frame frame, Unit unit, boolean isNew) {
    super(frame, "Details", true);
    _unit = unit;
    _isNew  = isNew;
    GridBagConstraints c = new GridBagConstraints();
    setLayout(_layout);
    JPanel jPanel;
    JLabel  jLabel;
    
    jPanel = new JPanel();
    jLabel = new JLabel("Unit:");
    jPanel.add(jLabel);
    // Name, commander and destination are shown as labels, not fields, so Commit never changes
    // them.
    _unitLabel = new JLabel(_unit.getUnitName());
    jPanel.add(_unitLabel);
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    // REMAINDER makes each row span the whole width; gridy is then only incremented, stacking rows
    // 0 to 4.
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(jPanel, c);
    
    jPanel = new JPanel();
    jLabel = new JLabel("Cmdr:");
    jPanel.add(jLabel);
    _cmdrLabel = new JLabel(_unit.getCmdrName());
    jPanel.add(_cmdrLabel);
    c.gridx = 0;
    c.gridy++;
    add(jPanel, c);    
    
    jPanel = new JPanel();
    jLabel = new JLabel("Destination:");
    jPanel.add(jLabel);
    _destLabel = new JLabel(_unit.getDestination());
    jPanel.add(_destLabel);
    c.gridx = 0;
    c.gridy++;
    add(jPanel, c);        
    
    jPanel = detailsPanel();
    c.gridy++;
    add(jPanel, c);
    
    JToolBar toolBar = new JToolBar();
    _dismissButton = new JButton("Dismiss");
    _dismissButton.addActionListener(this);
    toolBar.add(_dismissButton);
    _commitButton = new JButton("Commit");
    _commitButton.addActionListener(this);
    toolBar.add(_commitButton);
    c.gridy++;
    add(toolBar, c);
    
    // Closing the window is a Dismiss, so the listener goes with it
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doDismiss();
      }
    });
    // The dialog is modal, so register before showing it
    Units.getInstance().addUnitsListener(this);
    pack();
    // A modal setVisible blocks here until doDismiss hides the dialog, so callers resume only
    // after it closes.
    setVisible(true);
  }

  /**
   * Lays out four rows of five columns: X, Y and Z with direction, speed and distance beside them,
   * then fuel and expendables on the last row; column 0 holds only the Position and Fuel labels.
   */
  private JPanel detailsPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    JLabel label;
    
    label = new JLabel("Position");
    c.gridx = 0; 
    c.gridy = 0;
    c.insets = new Insets(10,10,10,10);
    panel.add(label, c);
    label = new JLabel("X");
    c.gridx++;
    panel.add(label, c);
    _xField = new JTextField(Double.toString(_unit.getX()));
    c.gridx++;
    panel.add(_xField, c);
    label = new JLabel("Direction");
    c.gridx++;
    panel.add(label, c);
    _dirField = new JTextField(Double.toString(_unit.getDirection()));
    c.gridx++;
    panel.add(_dirField, c);
    label = new JLabel("Y");
    c.gridx = 1;
    c.gridy++;
    panel.add(label, c);
    _yField = new JTextField(Double.toString(_unit.getY()));
    c.gridx++;
    panel.add(_yField, c);
    label = new JLabel("Speed");
    c.gridx++;
    panel.add(label, c);
    _speedField = new JTextField(Double.toString(_unit.getSpeed()));
    c.gridx++;
    panel.add(_speedField, c);
    label = new JLabel("Z");
    c.gridx = 1;
    c.gridy++;
    panel.add(label, c);
    _zField = new JTextField(Double.toString(_unit.getZ()));
    c.gridx++;
    panel.add(_zField, c);
    label = new JLabel("Distance to Dest");
    c.gridx++;
    panel.add(label, c);
    _distField = new JTextField(Double.toString(_unit.getDistanceToDestination()));
    c.gridx++;
    panel.add(_distField, c);
    label = new JLabel("Fuel");
    c.gridx = 0;
    c.gridy++;
    panel.add(label, c);
    _fuelField = new JTextField(Double.toString(_unit.getFuel()));
    c.gridx++;
    // Skipping column 1 puts the fuel field in column 2, under the X, Y and Z fields.
    c.gridx++;
    panel.add(_fuelField, c);
    label = new JLabel("Expendables");
    c.gridx++;
    panel.add(label, c);
    _expendablesField = new JTextField(Double.toString(_unit.getExpendables()));
    c.gridx++;
    panel.add(_expendablesField, c);
    
    return panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the two toolbar buttons are registered, so any other source falls through and nothing
    // happens.
    if (e.getSource() instanceof JButton) {
      JButton button = (JButton)e.getSource();
      if (button == _dismissButton) {
        doDismiss();
      }
      else if (button == _commitButton) {
        doCommit();
      }
    }
  }
  
  private void doDismiss() {
    _logger.fine("doDismiss()");
    this.setVisible(false);
    this.dispose();
    // Removing the listener stops refreshes of a closed dialog; both the Dismiss button and the
    // window close arrive here.
    Units.getInstance().removeUnitsListener(this);
  }
  
  private void doCommit() {
    _logger.fine("doCommit()");
    // A unit not owned locally is refused before any field is read, so nothing changes.
    if (!_unit.isMyUnit()) {
      JOptionPane.showMessageDialog(this, "You are not owner of this unit");
      return;
    }
    try {      
      // The setters run one by one, so a bad value in the speed field, for example, leaves
      // direction, distance, expendables and fuel already written to the unit before the message
      // appears.
      _unit.setDirection(Double.parseDouble(_dirField.getText()));
      _unit.setDistanceToDestination(Double.parseDouble(_distField.getText()));
      _unit.setExpendables(Double.parseDouble(_expendablesField.getText()));
      _unit.setFuel(Double.parseDouble(_fuelField.getText()));
      _unit.setSpeed(Double.parseDouble(_speedField.getText()));
      _unit.setX(Double.parseDouble(_xField.getText()));
      _unit.setY(Double.parseDouble(_yField.getText()));
      _unit.setZ(Double.parseDouble(_zField.getText()));
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this, "Invalid numeric value");
      return;
    }
    if (_isNew) {
      // Cleared before addUnit so that a second Commit in the same dialog replaces the unit rather
      // than adding it again.
      _isNew = false;
      Units.getInstance().addUnit(_unit);
    }
    else {
      Units.getInstance().replaceUnit(_unit);
    }
  }

  @Override
  public void unitAdded(Unit unit) {
    // Nothing to do here
  }

  @Override
  public void unitDeleted(final Unit unit) {
    final DetailScreen detailScreen = this;
    // Only notifications for the shown unit id matter; the dialog stays open after the message.
    if (unit.getUnitId().equals(_unit.getUnitId())) {
      // invokeLater moves the UI work onto the Swing event thread, whatever thread delivered the
      // notification.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JOptionPane.showMessageDialog(detailScreen, "This unit has been deleted");
        }
      });
    }
  }

  @Override
  public void unitReplaced(final Unit unit) {
    final DetailScreen detailScreen = this;
    // The values come from the incoming unit and overwrite any unsaved edits, while _unit stays
    // the original object, so a later Commit writes into that object.
    if (unit.getUnitId().equals(_unit.getUnitId())) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          detailScreen._unitLabel.setText(unit.getUnitName());
          detailScreen._cmdrLabel.setText(unit.getCmdrName());
          detailScreen._destLabel.setText(unit.getDestination());
          detailScreen._xField.setText(Double.toString(unit.getX()));
          detailScreen._yField.setText(Double.toString(unit.getY()));
          detailScreen._zField.setText(Double.toString(unit.getZ()));
          detailScreen._dirField.setText(Double.toString(unit.getDirection()));
          detailScreen._speedField.setText(Double.toString(unit.getSpeed()));
          detailScreen._distField.setText(Double.toString(unit.getDistanceToDestination()));
          detailScreen._fuelField.setText(Double.toString(unit.getFuel()));
          detailScreen._expendablesField.setText(Double.toString(unit.getExpendables()));
          detailScreen.invalidate();
        }
      });
    }
  }
}
