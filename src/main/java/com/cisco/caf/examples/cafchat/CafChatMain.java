/*
 * Starts the chat program and keeps one ChatScreen open for each conversation the local user takes
 * part in. start initialises CafAdapter, asks for a user name, registers for conversation events
 * and sends the local user's state through Users.modifyMyUser. generateXML wraps the Users and
 * Conversations fragments in a <CafChat> root, and parseXML walks documents of that shape from
 * other hosts, handing each <User> or <Conversation> to its owner. The conversation callbacks open
 * and close screens as membership changes; shutdown closes them all, shuts the adapter and exits.
 */
package com.cisco.caf.examples.cafchat;

import com.cisco.caf.examples.cop.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CafChatMain implements ConversationsListener {

    private static final Logger _logger = Logger.getLogger(CafChatMain.class.getCanonicalName());
    /**
     * Created eagerly at class load; the constructor is empty, so _xmlFactory, which is
     * initialised afterwards, is not needed yet.
     */
    private static CafChatMain _instance = new CafChatMain();
    private UsersScreen _usersScreen;
    /**
     * _chatScreens and _uuidMap hold the same screens, the list for shutdown and the map for
     * lookup by conversation id; every add and remove touches both.
     */
    private ArrayList<ChatScreen> _chatScreens = new ArrayList<ChatScreen>();
    private HashMap<UUID, ChatScreen> _uuidMap = new HashMap<UUID, ChatScreen>();
    private static final XMLInputFactory _xmlFactory = createXmlFactory();

    // Documents come from other hosts, so DTDs and external entities are not resolved
    private static XMLInputFactory createXmlFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    public static void main(String[] args) {
        _logger.finer("main()");

        CafChatMain ccm = CafChatMain.getInstance();
        ccm.start();
    }

    public static CafChatMain getInstance() {
        return _instance;
    }

    private CafChatMain() {
    }

    public void start() {
        _logger.finer("start()");

        // Make sure that the adapter gets initialized
        CafAdapter.getInstance();

        _usersScreen = new UsersScreen();

        // Cancel returns null and exits; an empty name is accepted.
        String userName = JOptionPane.showInputDialog(_usersScreen, "Enter Username");
        if (userName == null) {
            System.exit(0);
        }

        _usersScreen.setTitle("Users - " + userName);

        // Listen for conversations to open and close chat screens
        Conversations.getInstance().addConversationsListener(this);

        // Send an update for the logged in user
        Users.getInstance().getMyUser().setUserName(userName);
        Users.getInstance().modifyMyUser();
    }

    public String generateXML() {
        _logger.finer("generateXML()");

        StringBuilder sb = new StringBuilder();

        // parseXML expects exactly this shape: one <CafChat> root holding only <User> and
        // <Conversation> elements.
        sb.append("<CafChat>");

        sb.append(Users.getInstance().generateXML());
        sb.append(Conversations.getInstance().generateXML());

        sb.append("</CafChat>");

        return sb.toString();
    }

    public void parseXML(String xmlDoc) throws XMLStreamException {
        _logger.log(Level.FINER, "parseXML(xmlDoc={0})", xmlDoc);

        StringReader strRdr = new StringReader(xmlDoc);
        XMLStreamReader rdr = null;

        try {
            rdr = _xmlFactory.createXMLStreamReader(strRdr);

            // Expecting a <CafChat>
            int event = Utils.getNextSignificantEvent(rdr);

            // Skip the start of the document
            if (event == XMLStreamConstants.START_DOCUMENT) {
                event = Utils.getNextSignificantEvent(rdr);
            }

            // Any other root is rejected; CafAdapter.serviceFound logs the exception and drops the
            // document.
            if (event != XMLStreamConstants.START_ELEMENT || !rdr.getName().getLocalPart().equals("CafChat")) {
                throw new XMLStreamException("Expecting <CafChat>");
            }

            event = Utils.getNextSignificantEvent(rdr);

            // After Users.parseXML or Conversations.parseXML returns, the next significant event
            // must be another child start or </CafChat>, so those methods have to consume their
            // whole element.
            while (event != XMLStreamConstants.END_DOCUMENT) {
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        String elementTag = rdr.getName().getLocalPart();
                        if (elementTag.equals("User")) {
                            Users.getInstance().parseXML(rdr);
                        } else if (elementTag.equals("Conversation")) {
                            Conversations.getInstance().parseXML(rdr);
                        } else {
                            throw new XMLStreamException("Expecting <User> or <Conversation>");
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (!rdr.getName().getLocalPart().equals("CafChat")) {
                            throw new XMLStreamException("Expecting </CafChat>");
                        }
                        break;
                    default:
                        // Any other event the helper returns aborts the parse.
                        throw new XMLStreamException("Unexpected XMLStreamReader event: " + event);
                }

                event = Utils.getNextSignificantEvent(rdr);
            }
        } finally {
            if (rdr != null) {
                rdr.close();
            }

            if (strRdr != null) {
                strRdr.close();
            }
        }
    }

    public void shutdown() {
        _logger.finer("shutdown()");

        // Stops this coordinator reacting to conversation events before the screens and adapter
        // are shut down.
        Conversations.getInstance().removeConversationsListener(this);

        for (ChatScreen chatScreen : _chatScreens) {
            chatScreen.shutdown();
        }

        CafAdapter.getInstance().shutdown();

        System.exit(0);
    }

    @Override
    public void conversationAdded(UUID conversationId) {
        _logger.finer("conversationAdded()");

        Conversation conversation = Conversations.getInstance().getConversation(conversationId);

        // Only conversations that include the local user get a screen.
        if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId())) {
            ChatScreen chatScreen = new ChatScreen(conversation);
            _chatScreens.add(chatScreen);
            _uuidMap.put(conversation.getConversationId(), chatScreen);
        }
    }

    @Override
    public void conversationDeleted(UUID conversationId) {
        _logger.finer("conversationDeleted()");

        // Relies on Conversations still returning the conversation while it reports the deletion;
        // a null here would throw.
        Conversation conversation = Conversations.getInstance().getConversation(conversationId);

        if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId())) {
            ChatScreen chatScreen = _uuidMap.get(conversation.getConversationId());
            if (chatScreen != null) {
                _chatScreens.remove(chatScreen);
                _uuidMap.remove(conversation.getConversationId());
                chatScreen.shutdown();
            }
        }
    }

    @Override
    public void conversationModified(UUID conversationId) {
        _logger.finer("conversationModified");

        Conversation conversation = Conversations.getInstance().getConversation(conversationId);

        if (conversation.containsParticipant(Users.getInstance().getMyUser().getUserId())) {

            // One participant left means only the local user remains, e.g. the other side of a
            // two-person chat dismissed, so the screen closes.
            if (conversation.getParticipants().size() == 1) {
                ChatScreen chatScreen = _uuidMap.get(conversation.getConversationId());
                if (chatScreen != null) {
                    _chatScreens.remove(chatScreen);
                    _uuidMap.remove(conversation.getConversationId());
                    chatScreen.shutdown();
                }
            } else {

                ChatScreen chatScreen = _uuidMap.get(conversation.getConversationId());

                // Opens a screen when the local user is added to an existing conversation, such as
                // by an invitation.
                if (chatScreen == null) {
                    chatScreen = new ChatScreen(conversation);
                    _chatScreens.add(chatScreen);
                    _uuidMap.put(conversation.getConversationId(), chatScreen);
                }
            }
        } else {

            // The local user is no longer a participant, so any open screen for it is closed.
            ChatScreen chatScreen = _uuidMap.get(conversation.getConversationId());

            if (chatScreen != null) {
                _chatScreens.remove(chatScreen);
                _uuidMap.remove(conversation.getConversationId());
                chatScreen.shutdown();
            }
        }
    }
}
