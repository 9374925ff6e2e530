package com.cisco.caf.examples.cafchat;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Main chat window: lists the users of every running chat. Chat starts a conversation with the
 * selected users; Quit ends this chat.
 */
public class UsersScreen extends JFrame implements ActionListener, UsersListener {

	private static final long serialVersionUID = 1L;
	private JToolBar _toolBar;
	private JButton _chatButton;
	private JButton _quitButton;
	private JTable _table;
	private MyTableModel _tableModel;
	// Rows of the table, copied from Users on the event dispatch thread
	private ArrayList<User> _users = new ArrayList<User>();

	public UsersScreen() {
		super("Users");
		_toolBar = new JToolBar();
		_chatButton = makeButton("Chat");
		_quitButton = makeButton("Quit");
		getContentPane().add(_toolBar, BorderLayout.NORTH);

		_tableModel = new MyTableModel();
		_table = new JTable(_tableModel);
		_table.setFillsViewportHeight(true);
		getContentPane().add(new JScrollPane(_table), BorderLayout.CENTER);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		Users.getInstance().addUsersListener(this);
		refresh();
		pack();
		setVisible(true);
	}

	private JButton makeButton(String label) {
		JButton button = new JButton(label);
		button.addActionListener(this);
		_toolBar.add(button);
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _chatButton) {
			doChat();
		}
		else if (e.getSource() == _quitButton) {
			CafChatMain.getInstance().shutdown();
		}
	}

	/**
	 * Starts a conversation of my user and the selected users; adding it publishes it.
	 */
	private void doChat() {
		UUID myId = Users.getInstance().getMyUser().getUserId();
		Conversation conversation = new Conversation();
		conversation.addParticipant(myId);
		for (int row : _table.getSelectedRows()) {
			UUID userId = _users.get(row).getUserId();
			if (!userId.equals(myId)) {
				conversation.addParticipant(userId);
			}
		}
		if (conversation.getParticipants().size() < 2) {
			JOptionPane.showMessageDialog(this, "Select one or more users first");
			return;
		}
		// Adding it publishes my user with it; every participant's chat window, mine too, opens
		// when that publication is reported found
		Conversations.getInstance().addConversation(conversation);
	}

	private void refresh() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_users = new ArrayList<User>();
				for (User user : Users.getInstance()) {
					_users.add(user);
				}
				_tableModel.fireTableDataChanged();
			}
		});
	}

	@Override
	public void userAdded(UUID userId) {
		refresh();
	}

	@Override
	public void userModified(UUID userId) {
		refresh();
	}

	@Override
	public void userRemoved(UUID userId) {
		refresh();
	}

	public class MyTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return _users.size();
		}

		@Override
		public String getColumnName(int col) {
			return "User";
		}

		@Override
		public Object getValueAt(int row, int col) {
			return _users.get(row).getUserName();
		}
	}
}
