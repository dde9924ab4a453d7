/*
 * Adds a configuration string and password handling to the external server record. Every password
 * set on it passes through decode, and the static encode and decode convert between plain text and
 * the encrypted form marked by MASK.
 */
package MITI.server.services.repository.impl;

import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.ExternalServer;
import MITI.util.Encryption;

public class ExternalServerImpl extends ExternalServer
{
    private String configuration = "";
    // Prefix prepended to the password before encryption; its presence marks an encoded value
    private static final String MASK = "(c) 2006, Sample Vendor Ltd.";
    
    public ExternalServerImpl(ObjectIdentifier serverId, int systemId)
    {
        super(serverId, systemId);
    }

    @Override
    public String getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(String configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void setPassword(String password)
    {
        // An encoded password is stored decrypted. A value whose decryption does not start with
        // MASK is stored as given.
        super.setPassword(decode(password));
    }

    
    /**
     * When the decrypted text lacks MASK, the original input is returned, not the decrypted text.
     */
    public static String decode(String password)
    {
        String s = Encryption.decrypt(password);
        if (s.startsWith(MASK))
        {
            return s.substring(MASK.length());
        }
        return password;
    }
    /**
     * null stays null. Otherwise MASK is prepended before encryption, so that decode can recognise
     * the result.
     */
    public static String encode(String password)
    {
        if (password != null)
        {
            return Encryption.encrypt(MASK + password);
        }
        return null;
    }

}
