package com.cisco.caf.examples.cafchat;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * This class displays a screen in which the caller is asked to
 * select invitees.
 * 
 */
public class InviteesScreen extends JDialog implements ActionListener {
	// Serialization version
	private static final long serialVersionUID = 1L;

	// List of users
	private ArrayList<User> _users = new ArrayList<User>();
	/**
	 * Parallel to _users: entry ix is the checkbox for user ix. Both lists are filled in the same
	 * loop, so their sizes match.
	 */
	private ArrayList<Boolean> _isInvited = new ArrayList<Boolean>();
	
	// Main window components
	private JToolBar _toolBar;
	private JScrollPane _scrollPane;
	private JTable _table;
	private MyTableModel _tableModel;
	
	private JButton _cancelButton;
	private JButton _inviteButton;
	
	private boolean _isCancelled = false;
	
	/**
	 * Create a InviteesScreen object.
	 * @param owner The parent frame
	 * @param conversation The conversation into which the selected
	 * 		  users will be invited.
	 */
	public InviteesScreen(Frame owner, Conversation conversation) {
		// The dialog is modal, so setVisible(true) at the end of this constructor blocks until a
		// button hides it.
		super(owner, true);
		
		// Get a list of all the users.  Pre-select users that are already in the conversation
		for (User user : Users.getInstance()) {
			_users.add(user);
			
			if (conversation.containsParticipant(user.getUserId())) {
				_isInvited.add(true);
			}
			else {
				_isInvited.add(false);
			}
		}
		
		// Create the user interface
		_toolBar = new JToolBar();
		// Buttons appear in the toolbar in the order they are made.
		_cancelButton = makeButton("Cancel");
		_inviteButton = makeButton("Invite");
		getContentPane().add(_toolBar, BorderLayout.NORTH);
		
		_tableModel = new MyTableModel();
		_table = new JTable(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_scrollPane = new JScrollPane(_table);
		_table.setFillsViewportHeight(true);
		getContentPane().add(_scrollPane, BorderLayout.CENTER);

		// Make it so the frame is only hidden when a button is pressed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Pack and show the frame
		pack();
		// This blocks until Cancel or Invite is pressed. The window's close control does nothing,
		// so the result is always set by a button.
		setVisible(true);
	}
	
	/**
	 * Helper function to make a button and put in it in the
	 * toolbar.
	 * @param label
	 * @return
	 */
	private JButton makeButton(String label) {
		JButton button = new JButton(label);
		button.addActionListener(this);
		_toolBar.add(button);
		return button;
	}

	/**
	 * Called when a button is pressed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source instanceof JButton) {
			JButton button = (JButton) source;
			if (button == _cancelButton) {
				// Cancel pressed, invite nobody
				_isCancelled = true;
				setVisible(false);
				dispose();
			}
			else if (button == _inviteButton) {
				// Invite pressed, invite everyone checked
				_isCancelled = false;
				setVisible(false);
				dispose();
			}
		}
	}
	
	/**
	 * Return the users to be invited.  If cancel was pressed, returns null.
	 * @return
	 */
	public List<UUID> getInvitees() {
		
		// Null marks a cancel. An empty list means Invite was pressed with nobody checked.
		if (_isCancelled) {
			return null;
		}
		else {
			ArrayList<UUID> result = new ArrayList<UUID>();
			for (int ix=0; ix<_users.size(); ix++) {
				// Indexes line up with _users because both lists were built together.
				if (_isInvited.get(ix).booleanValue()) {
					result.add(_users.get(ix).getUserId());
				}
			}
			return result;
		}
	}
	
	/**
	 * Inner class used to define what happens with JTable
	 * operations.
	 */
	public class MyTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			// Column 0 is the invite checkbox and column 1 is the user name.
			return 2;
		}

		@Override
		public int getRowCount() {
			return _users.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (row < 0 || row >= _users.size()) {
				return "Huh?";
			}
			
			switch(col) {
			case 0: return _isInvited.get(row);
			case 1: return _users.get(row).getUserName();
			default: return "Huh?";
			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch(col) {
			// Boolean.class makes JTable render and edit column 0 as a checkbox.
			case 0: return Boolean.class;
			case 1: return String.class; 
			default: return null;
			}
		}

		@Override
		public String getColumnName(int col) {
			switch(col) {
			case 0: return "Invited";
			case 1: return "User";
			default: return "Huh?";
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			if (row < 0 || row >= _users.size()) {
				return false;
			}
			
			switch(col) {
			// Only the checkbox can be edited.
			case 0: return true;
			default: return false;
			}
		}

		@Override
		public void setValueAt(Object aValue, int row, int col) {
			if (row < 0 || row >= _users.size()) {
				return;
			}

			// Values that are not Boolean are ignored, so _isInvited only ever holds Boolean.
			if (!(aValue instanceof Boolean)) return;
			Boolean bValue = (Boolean) aValue;
			
			switch(col) {
			case 0: _isInvited.set(row, bValue); break;
			default: break;
			}
		}
	}
}
