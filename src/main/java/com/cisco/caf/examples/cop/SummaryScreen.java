/*
 * Main window that lists every unit in Units in a table with one row per unit, plus Quit, Details,
 * Add Unit and Delete Unit buttons. The table model holds no data of its own: each call reads the
 * Units singleton, so row i is Units index i and a refresh is just fireTableDataChanged. Add and
 * Details open a DetailScreen, Delete removes owned units directly, and Quit shuts the application
 * down through CopXmcpMain. The screen also listens to Units and refreshes the whole table on any
 * add, delete or replace.
 */
package com.cisco.caf.examples.cop;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class SummaryScreen extends JFrame implements ActionListener, UnitsListener {
  private static final Logger _logger = Logger.getLogger(SummaryScreen.class.getCanonicalName());
  private static final long serialVersionUID = 1L;
  private final JScrollPane _scrollPane;
  private final JTable _table;
  private final JToolBar _toolBar;
  private MyTableModel _tableModel;
  private JButton _quitButton;
  private JButton _detailButton;
  private JButton _addButton;
  private JButton _deleteButton;
  
  public SummaryScreen() {
    super("Common Operational Picture");
    _logger.finer("SummaryScreen()");
    _tableModel = new MyTableModel();
    _table = new JTable(_tableModel);
    // Single selection keeps getSelectedRow meaningful; with no sorter, the selected view row is
    // also the Units index.
    _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    TableColumn column = null;
    // COLUMN_WIDTHS is indexed by the column constants, so its order must follow MINE_COL through
    // DEST_COL.
    for (int ix = 0; ix < MyTableModel.N_COLS; ix++) {
      column = _table.getColumnModel().getColumn(ix);
      column.setPreferredWidth(MyTableModel.COLUMN_WIDTHS[ix]);
    }
    _scrollPane = new JScrollPane(_table);
    _table.setFillsViewportHeight(true);
    getContentPane().add(_scrollPane, BorderLayout.CENTER);
    _toolBar = new JToolBar();
    _quitButton = makeButton("Quit");    
    _detailButton = makeButton("Details");
    _addButton = makeButton("Add Unit");
    _deleteButton = makeButton("Delete Unit");
    getContentPane().add(_toolBar, BorderLayout.NORTH);
    // Closing the frame ends the JVM directly, without the adapter shutdown that Quit runs.
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    pack();
    setVisible(true);
    // Registered after setVisible; the table still shows earlier units because the model reads
    // Units live.
    Units.getInstance().addUnitsListener(this);
  }

  static public class MyTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    private static final int MINE_COL = 0;
    private static final int UNIT_COL = 1;
    private static final int CMDR_COL = 2;
    private static final int DEST_COL = 3;
    private static final int N_COLS = 4;

    private final String[] columnNames = {"Owner", "Unit",
        "Cmdr", "Destination"};

    public static final int[] COLUMN_WIDTHS = { 30, 100, 100, 100 };

    @Override
    public int getColumnCount() {
      return N_COLS;
    }

    @Override
    public int getRowCount() {
      return Units.getInstance().size();
    }

    @Override
    public String getColumnName(int col) {
      if ((col < 0) || (col >= N_COLS)) {
        return "Invalid col " + col;
      }
      return columnNames[col];
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public Class getColumnClass(int col) {
      switch (col) {
      case UNIT_COL:
        return String.class;
      case CMDR_COL:
        return String.class;
      case DEST_COL:
        return String.class;
      case MINE_COL:
        return Boolean.class;
      default:
        return null;
      }
    }

    @Override
    public Object getValueAt(int row, int col) {
      Units units = Units.getInstance();
      // An out-of-range row yields a message string rather than an exception, while an unknown
      // column throws.
      if ((row < 0) || (row >= units.size())) {
        return "Invalid row " + row;
      }
      Unit unit = units.getUnit(row);
      switch (col) {
      case MINE_COL:
        return unit.isMyUnit();
      case UNIT_COL:
        return unit.getUnitName();
      case CMDR_COL:
        return unit.getCmdrName();
      case DEST_COL:
        return unit.getDestination();
      default:
        throw new ArrayIndexOutOfBoundsException("Invalid col " + col);
      }
    }
  }
  
  private JButton makeButton(String label) {
    JButton button = new JButton(label);
    button.addActionListener(this);
    _toolBar.add(button);
    return button;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof JButton) {
      JButton button = (JButton)source;
      if (button == _quitButton) {
        CopXmcpMain.getInstance().shutdown();
      }
      else if (button == _detailButton) {
        doDetail();
      }
      else if (button == _addButton) {
        doAdd();
      }
      else if (button == _deleteButton) {
        doDelete();
      }
    }
  }

  private void doDetail() {
    _logger.fine("Detail");
    int row = _table.getSelectedRow();
    if (row >= 0) {
      Unit unit = Units.getInstance().getUnit(row);
      new DetailScreen(this, unit, false);
    }
    else {
      JOptionPane.showMessageDialog(this, "Select a row first");
    }
  }
  
  private void doAdd() {
    _logger.fine("Add");
    // Three input dialogs in a row; a cancelled one returns null, and that null is still passed to
    // Unit.
    String unitName = JOptionPane.showInputDialog(this, "Unit Name");
    String cmdrName = JOptionPane.showInputDialog(this, "Commander Name");
    String destName = JOptionPane.showInputDialog(this, "Destination");
    
    Unit unit = new Unit(unitName, cmdrName, destName, true);
    // The unit reaches Units only if Commit is pressed in this DetailScreen, because isNew is
    // true.
    new DetailScreen(this, unit, true);
  }
  
  private void doDelete() {
    _logger.fine("Delete");
    int row = _table.getSelectedRow();
    if (row >= 0) {
      Unit unit = Units.getInstance().getUnit(row);
      // Ownership is checked here, so deleteUnit is reached only for units this side owns.
      if (unit.isMyUnit()) {
        Units.getInstance().deleteUnit(unit);
        // deleteUnit tells no listener, and the unpublish it sends finds the unit gone
        _tableModel.fireTableDataChanged();
      }
      else {
        JOptionPane.showMessageDialog(this, "You can only delete Units you own");
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "Select a row first");
    }
  }
  /**
   * Standalone entry point that fills Units with three sample units and opens the screen without
   * CopXmcpMain.
   */
  public static void main(String[] args) {
    Units units = Units.getInstance();
    units.addUnit(new Unit("Ann's Unit", "Ann", "Boone", true));
    units.addUnit(new Unit("Bob's Unit", "Bob", "Kentucky", false));
    units.addUnit(new Unit("Carl's Unit", "Carl", "Fayetteville", false));
    new SummaryScreen();
  }

  @Override
  public void unitAdded(Unit unit) {
    // invokeLater defers the refresh to the Swing event thread, so notifications from any thread
    // are handled the same way.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _tableModel.fireTableDataChanged();
      }
    });
  }

  @Override
  public void unitDeleted(Unit unit) {
    // Deletes and replacements refresh the whole table the same way, since rows can shift or
    // change their text.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _tableModel.fireTableDataChanged();
      }
    });
  }

  @Override
  public void unitReplaced(Unit unit) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _tableModel.fireTableDataChanged();
      }
    });
  }
}
