/*
 * Shows the configuration store's properties in a two-column Swing table, with property names
 * sorted and read-only and values editable. setupModel copies names and values out of the store
 * into parallel arrays, and the inner table model reads those arrays. Each accepted cell edit
 * writes both the array and the store at once. All toolbar buttons go through one actionPerformed:
 * Save asks the store to persist, Restore Defaults resets the store and rebuilds the model from
 * it, and Quit ends the process.
 */
package com.cisco.caf.examples.shared;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;

public class ClientConfigurationUI extends JFrame implements ActionListener {

	private static final Logger _logger = Logger.getLogger(ClientConfigurationUI.class.getCanonicalName());
	
	private static final long serialVersionUID = 1L;

	/**
	 * Parallel arrays indexed by table row, where _propValues[i] is the value of _propNames[i];
	 * setupModel replaces both together.
	 */
	private String[] _propNames;
	private String[] _propValues;
	
	private JToolBar             _toolBar;
	private JButton              _quitButton;
	private JButton              _saveButton;
	private JButton				 _defaultButton;
	private JTable               _table;
	private MyTableModel         _model;
	private JScrollPane          _scrollPane;

	public static void main(String[] args) {
		ClientConfigurationUI ui = new ClientConfigurationUI();
		ui.pack();
		ui.setVisible(true);
	}

	public ClientConfigurationUI() {
		super("Demo Configuration");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The toolbar must exist before makeButton runs, because makeButton adds each new button
		// to it.
		_toolBar = new JToolBar();
		_quitButton = makeButton("Quit");
		_saveButton = makeButton("Save");
		_defaultButton = makeButton("Restore Defaults");
		getContentPane().add(_toolBar, BorderLayout.NORTH);

		_table = new JTable();
		_scrollPane = new JScrollPane(_table);
		_table.setFillsViewportHeight(true);
		
		getContentPane().add(_scrollPane, BorderLayout.CENTER);
		
		// Runs last because it installs the model on _table, which must already exist.
		setupModel();
	}
	
	/**
	 * Rebuilds the row snapshot from the store. Sorting gives the rows alphabetical order, so keys
	 * b, a, c become rows a, b, c. A new model is installed rather than an event fired, so the
	 * table redraws from the new arrays. With no properties, both arrays are empty and the table
	 * has zero rows.
	 */
	private void setupModel() {
		Properties props = ClientConfigurationStore.getInstance().getProps();
		Set<String> propNames = props.stringPropertyNames();
		ArrayList<String> propList = new ArrayList<String>(propNames);
		Collections.sort(propList);
		
		_propNames = new String[propList.size()];
		_propValues = new String[propList.size()];
		int ix = 0;
		for (String propName : propList) {
			_propNames[ix] = propName;
			_propValues[ix] = props.getProperty(propName);
			ix++;
		}
		_model = new MyTableModel();
		_table.setModel(_model);
	}
	
	private JButton makeButton(String label) {
		JButton button = new JButton(label);
		button.addActionListener(this);
		_toolBar.add(button);
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are matched by identity against the three button fields, so any other source
		// does nothing.
		if (e.getSource() instanceof JButton) {
			JButton button = (JButton) e.getSource();
			if (button == _quitButton) {
				doQuit();
			}
			else if (button == _saveButton) {
				doSave();
			}
			else if (button == _defaultButton) {
				doDefault();
			}
		}
	}

	/**
	 * Reads the outer arrays directly, so its rows follow whatever setupModel last assigned.
	 */
	public class MyTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return _propNames.length;
		}
		
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return "Property";
			case 1:
				return "Value";
			default:
				return "Huh?";
			}
		}

		public Object getValueAt(int row, int col) {
			// Out-of-range rows yield a placeholder instead of throwing
			// ArrayIndexOutOfBoundsException.
			if ((row < 0) || (row >= _propNames.length)) {
				return "Huh?";
			}
			switch (col) {
			case 0:
				return _propNames[row];
			case 1:
				return _propValues[row];
			default:
				return "Huh?";
			}
		}

		public boolean isCellEditable(int row, int col) {
			if ((row < 0) || (row >= _propNames.length)) {
				return false;
			}
			if (col == 1) {
				return true;
			}
			else {
				return false;
			}
		}
	
		/**
		 * Ignores edits that are out of range, outside the value column, or not Strings. An
		 * accepted edit goes to the store right away, but only doSave asks the store to persist
		 * it.
		 */
		public void setValueAt(Object value, int row, int col) {
			if ((row < 0) || (row >= _propNames.length)) {
				return;
			}
			if (col != 1) {
				return;
			}
			if (!(value instanceof String)) {
				return;
			}
			_propValues[row] = (String) value;
			ClientConfigurationStore.getInstance().setProp(_propNames[row], _propValues[row]);
		}
	}

	private void doQuit() {
		// Exits with status 1 without calling saveProps.
		System.exit(1);
	}
	
	private void doSave() {
		ClientConfigurationStore.getInstance().saveProps();
	}
	
	private void doDefault() {
		ClientConfigurationStore.getInstance().setDefaultValues();
		// The model is rebuilt so the table shows the values the store was reset to.
		setupModel();
	}
}
