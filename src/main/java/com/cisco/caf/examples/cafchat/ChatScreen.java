/*
 * Shows one conversation in a Swing window and turns its buttons and text field into changes to
 * that conversation. Typed text becomes a TextMessage added to the conversation, Invite adds the
 * people picked in InviteesScreen, and Dismiss or closing the window removes the local user; each
 * change is followed by Users.modifyMyUser. As a ConversationsListener the screen redraws when its
 * conversation is modified and closes when it is deleted, with redraws run on the event dispatch
 * thread.
 */
package com.cisco.caf.examples.cafchat;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ChatScreen extends JFrame implements ActionListener, ConversationsListener {

    private static final long serialVersionUID = 1L;
    private static final Logger _logger = Logger.getLogger(ChatScreen.class.getCanonicalName());
    /**
     * Only the id is kept; each use re-reads the Conversation from Conversations so it sees the
     * current state.
     */
    private UUID _conversationId;
    private JTextArea _textArea;
    private JTextField _textField;
    private JButton _dismissButton;
    private JButton _inviteButton;

    public ChatScreen(Conversation conversation) {
        super("Chat - " + Users.getInstance().getMyUser().getUserName());

        _conversationId = conversation.getConversationId();

        // Registered here and removed only in shutdown, which Dismiss and closing the window both
        // reach. Every screen must be shut down, or it keeps receiving events.
        Conversations.getInstance().addConversationsListener(this);
        JPanel centerPanel = new JPanel(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane();

        _textArea = new JTextArea(10, 40);

        scrollPane.setViewportView(_textArea);
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        _textField = new JTextField(40);
        _textField.addActionListener(this);
        centerPanel.add(_textField, BorderLayout.SOUTH);

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        JToolBar toolBar = new JToolBar();

        _dismissButton = makeButton("Dismiss", toolBar);
        _inviteButton = makeButton("Invite", toolBar);

        getContentPane().add(toolBar, BorderLayout.SOUTH);

        // Closing the window is a Dismiss: this user leaves and the screen is shut down
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doDismiss();
            }
        });

        pack();
        setVisible(true);
        // A user invited into a running conversation sees the messages so far
        renderConversation();
    }

    private JButton makeButton(String label, JToolBar toolBar) {
        JButton button = new JButton(label);
        button.addActionListener(this);
        toolBar.add(button);
        return button;
    }

    public Conversation getConversation() {
        return Conversations.getInstance().getConversation(_conversationId);
    }

    public UUID getConversationId() {
        return _conversationId;
    }

    /**
     * Called by Dismiss, by window closing and by CafChatMain when the conversation ends for this
     * user.
     */
    public void shutdown() {
        setVisible(false);
        dispose();
        Conversations.getInstance().removeConversationsListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Buttons are told apart by identity; Enter in the text field arrives as an ActionEvent
        // from the field.
        if (source instanceof JButton) {
            JButton button = (JButton) source;

            if (button == _dismissButton) {
                doDismiss();
            } else if (button == _inviteButton) {
                doInvite();
            }
        } else if (source instanceof JTextField) {
            JTextField textField = (JTextField) source;

            if (textField == _textField) {
                String text = _textField.getText();

                // Cleared before the length check, so pressing Enter on an empty field sends
                // nothing; whitespace-only text is still sent.
                _textField.setText("");

                if (text.length() > 0) {
                    TextMessage message = new TextMessage(text);
                    Conversation conversation = Conversations.getInstance().getConversation(_conversationId);
                    conversation.addTextMessage(message);

                    // Republishes through Users.modifyMyUser after the message is stored in the
                    // conversation.
                    Users.getInstance().modifyMyUser();
                }
            }
        }
    }

    private void doDismiss() {
        Conversation conversation = Conversations.getInstance().getConversation(_conversationId);
        // The local user leaves the conversation and the change is sent via modifyMyUser before
        // the screen is shut down.
        conversation.removeParticipant(Users.getInstance().getMyUser().getUserId());
        Users.getInstance().modifyMyUser();
        shutdown();
    }

    private void doInvite() {
        Conversation conversation = Conversations.getInstance().getConversation(_conversationId);
        InviteesScreen screen = new InviteesScreen(this, conversation);
        // A null result is treated as nothing chosen.
        List<UUID> invitees = screen.getInvitees();

        if (invitees != null) {
            boolean conversationChanged = false;

            for (UUID uuid : invitees) {
                // Existing participants are skipped; e.g. invitees A and B with A already present
                // add only B, and the conversation is modified and republished once.
                if (!conversation.containsParticipant(uuid)) {
                    _logger.log(Level.FINE, "Adding {0}({1}) to Conversation", new Object[]{Users.getInstance().getUser(uuid), uuid});
                    conversation.addParticipant(uuid);
                    conversationChanged = true;
                }
            }

            if (conversationChanged) {
                Conversations.getInstance().modifyConversation(conversation);
                Users.getInstance().modifyMyUser();
            }
        }
    }

    @Override
    public void conversationAdded(UUID conversationId) {
    }

    @Override
    public void conversationDeleted(UUID conversationId) {
        Conversation conversation = Conversations.getInstance().getConversation(conversationId);
        // Deletion of this screen's conversation closes the window but, unlike Dismiss, removes no
        // participant and republishes nothing.
        if (conversation.getConversationId().equals(_conversationId)) {
            shutdown();
        }
    }

    @Override
    public void conversationModified(UUID conversationId) {
        Conversation conversation = Conversations.getInstance().getConversation(conversationId);
        if (conversation.getConversationId().equals(_conversationId)) {
            renderConversation();
        }
    }
    
    /**
     * Shared by all screens but used only inside Runnables on the event dispatch thread, so its
     * non-thread-safe format calls never overlap.
     */
    private static final DateFormat _df = DateFormat.getTimeInstance();
    
    private void renderConversation() {
        // Work is queued onto the event dispatch thread, as Swing requires, since this is called
        // from listener callbacks and the constructor.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The conversation is looked up when the Runnable runs, so several queued redraws
                // all show the latest messages.
                Conversation conversation = Conversations.getInstance().getConversation(_conversationId);
                List<TextMessage> messages = conversation.getMessages();

                // Every redraw clears and rebuilds the whole text.
                _textArea.setText("");

                for (TextMessage message : messages) {
                    Date date = new Date(message.getTimestamp());
                    String timeStr = _df.format(date);

                    User user = Users.getInstance().getUser(message.getUserId());
                    // Shown when Users no longer knows the sender, so messages from departed users
                    // stay readable.
                    String userStr = "<former user>";

                    if (user != null) {
                        userStr = user.getUserName();
                    }

                    // Each line reads name (local time): text.
                    _textArea.append(userStr + " (" + timeStr + "): " + message.getMessage() + "\n");
                }
            }
        });
    }
}
