/*
 * Holds the settings a client needs to reach an XMCP forwarder. When the user name and password
 * are both non-empty, it derives the signing key at construction. The key material is the MD5
 * digest of the user name, the fixed realm SAF and the password. Protocol major version 1 pairs
 * that digest with HMAC-SHA1 and forces the domain to 0; later versions use HMAC-SHA256 and keep
 * the given domain. All fields are public and mutable, and nothing here recomputes md5Key or
 * signingKey when the credentials change later.
 */
package com.cisco.caf.xmcp;

import com.cisco.caf.xmcp.Message.Message;

import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

public class ClientConfiguration {

    public int major;
    public int minor;
    public String forwarder;
    public int forwarderPort;
    public String userName;
    public String password;
    public String clientLabel;
    public String clientName;
    public byte[] md5Key;
    public SecretKeySpec signingKey;
    public int domain;
    public boolean authenticate;

    public ClientConfiguration( int major, int minor, String forwarder,
            int forwarderPort, String userName, String password,
            String clientLabel, String clientName, int domain ) {

        this.major = major;
        this.minor = minor;
        this.forwarder = forwarder;
        this.forwarderPort = forwarderPort;

        // Version 1 carries no domain, so the argument is ignored and 0 is stored.
        if ( this.major == 1 ) {
            this.domain = 0;
        } else {
            this.domain = domain;
        }
        this.clientName = clientName;

        // userName, password and clientLabel are kept in every case; without credentials only
        // md5Key and signingKey stay null.
        this.userName = userName;
        this.password = password;
        this.clientLabel = clientLabel;

        // if a user/pass combination doesn't exist, we don't authenticate
        if ( userName != null && password != null
                && userName.length() != 0 && password.length() !=0) {
            this.authenticate = true;
            // generate MD5 hash of <USER_NAME>:<REALM>:<PASS>
            String key = this.userName + ":SAF:" + this.password;

            try {
                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                // getBytes uses the platform default charset, so non-ASCII credentials can hash
                // differently from host to host.
                this.md5Key = md5.digest( key.getBytes() );
                // version 1 signs with HMAC-SHA1, later versions with HMAC-SHA256
                if ( this.major == 1 ) {
                    this.signingKey = new SecretKeySpec( this.md5Key,
                            "HmacSHA1" );
                } else {
                    this.signingKey = new SecretKeySpec( this.md5Key,
                            "HmacSHA256" );
                }
            } catch ( Exception ex ) {
                // Logs under Message's class name rather than this class's.
                Logger.getLogger( Message.class.getName() ).
                        log( Level.SEVERE, "Can't find MD5 runtime routine.",
                                ex );
                // On this path md5Key is a 16-byte array, signingKey stays null and authenticate
                // stays true.
                this.md5Key = new byte[16];
            }
        } else {
            // This branch also runs when only one of the two credentials is given.
            this.authenticate = false;
        }
    }

    @Override
    public String toString() {
        // Version 1 output has no Domain line, since domain is always 0 there. It prints the
        // credential fields even when they are null; a password that is set shows as a mask.
        if ( this.major == 1 ) {
            // Every value is wrapped in braces except the forwarder port.
            return new StringBuilder( "XMCP Client Configuration\n" ).
                    append( "\tMajor Version:{" ).
                    append( this.major ).append( "}\n" ).
                    append( "\tMinor Version:{" ).
                    append( this.minor ).append( "}\n" ).
                    append( "\tForwarder:{" ).
                    append( this.forwarder ).append( "}\n" ).
                    append( "\tForwarder Port:" ).
                    append( this.forwarderPort ).append( "\n" ).
                    append( "\tUser Name:{" ).
                    append( this.userName ).append( "}\n" ).
                    append( "\tPassword:{" ).
                    append( this.password == null || this.password.isEmpty() ? this.password : "********" ).append( "}\n" ).
                    append( "\tLabel:{" ).
                    append( this.clientLabel ).append( "}\n" ).
                    append( "\tClient Name: {" ).
                    append( this.clientName ).append( "}" ).
                    toString();
        } else {
            // When credentials were given, the output includes the user name and a masked password.
            if (this.authenticate){
                // Versions after 1 never print the label. Client Name and Domain end up on one
                // line because no newline comes before the Domain tab.
                return new StringBuilder("XMCP Client Configuration\n").
                        append("\tMajor Version:{").
                        append(this.major).append("}\n").
                        append("\tMinor Version:{").
                        append(this.minor).append("}\n").
                        append("\tForwarder:{").
                        append(this.forwarder).append("}\n").
                        append("\tForwarder Port:").
                        append(this.forwarderPort).append("\n").
                        append("\tUser Name:{").
                        append(this.userName).append("}\n").
                        append("\tPassword:{").
                        append("********").append("}\n").
                        append("\tClient Name: {").
                        append(this.clientName).append("}").
                        append("\tDomain:{").
                        append(this.domain).append("}\n").
                        toString();
            }
            // Reached only when authenticate is false, so the user name and password lines are
            // left out.
            return new StringBuilder("XMCP Client Configuration\n").
                    append("\tMajor Version:{").
                    append(this.major).append("}\n").
                    append("\tMinor Version:{").
                    append(this.minor).append("}\n").
                    append("\tForwarder:{").
                    append(this.forwarder).append("}\n").
                    append("\tForwarder Port:").
                    append(this.forwarderPort).append("\n").
                    append("\tClient Name: {").
                    append(this.clientName).append("}").
                    append("\tDomain:{").
                    append(this.domain).append("}\n").
                    toString();
        }
    }
}
