/*
 * Supplies the SIP stack, through its Config interface, with the addresses, credentials, ports and
 * media-debug flag of a voice profile. All of these are copied once, at construction, from either
 * of the two settings forms. The two constructors share the address handling. They differ in that
 * the configuration form's password is turned into plain text through Secret with the gateway
 * context, and its outbound proxy comes from getOutboundProxySafe. Host names are resolved into
 * InetAddress objects while the object is built, so a name that does not resolve throws
 * UnknownHostException from the constructor. All fields are final and every getter only returns
 * one of them.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Secret;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.sourceforge.peers.Config;
import net.sourceforge.peers.sip.syntaxencoding.SipURI;

import org.apache.commons.lang3.StringUtils;

/**
 * The SIP stack's {@link Config} over the settings of a voice notification profile, either a legacy
 * {@link SipNotificationSettingsRecord} or a {@link SipNotificationProfileConfig}.
 */
public class PeersConfig implements Config {
    /**
     * The SIP domain is the profile's host setting; the user part is its username.
     */
    private final String domain;
    private final String userPart;
    private final String password;
    /**
     * Sent to the stack as the authorization user name, kept apart from the user part.
     */
    private final String authId;
    private final SipURI outboundProxy;
    private final int sipPort;
    private final int rtpPort;
    private final InetAddress localAddress;
    private final InetAddress publicAddress;
    private final boolean mediaDebug;

    public PeersConfig(SipNotificationSettingsRecord settings, GatewayContext context) throws UnknownHostException {
        domain = settings.getHost();
        userPart = settings.getUsername();
        password = settings.getPassword();
        authId = settings.getAuthId();
        outboundProxy = settings.getOutboundProxy();
        sipPort = settings.getSipPort();
        rtpPort = settings.getRtpPort();
        localAddress = localAddress(settings.getLocalAddress(), settings.getBackupLocalAddress());
        publicAddress = address(settings.getPublicAddress());
        mediaDebug = settings.isMediaDebugEnabled();
    }

    public PeersConfig(SipNotificationProfileConfig config, GatewayContext context) throws UnknownHostException {
        domain = config.getHost();
        userPart = config.getUsername();
        // A null stored password stays null. Any other value is resolved to its plain text with
        // the gateway context before the SIP stack sees it.
        password = config.getPassword() == null ? null : Secret.create(context, config.getPassword()).getPlaintext();
        authId = config.getAuthId();
        outboundProxy = config.getOutboundProxySafe();
        sipPort = config.getSipPort();
        rtpPort = config.getRtpPort();
        localAddress = localAddress(config.getLocalAddress(), config.getBackupLocalAddress());
        publicAddress = address(config.getPublicAddress());
        mediaDebug = config.isMediaDebugEnabled();
    }

    /**
     * Resolved in order: the primary setting if it is not blank, else the backup if it is not
     * blank, else the machine's own address from InetAddress.getLocalHost. A primary name that
     * fails to resolve throws instead of moving on to the backup.
     */
    private static InetAddress localAddress(String local, String backup) throws UnknownHostException {
        if (StringUtils.isNotBlank(local)) {
            return InetAddress.getByName(local);
        }
        return StringUtils.isNotBlank(backup) ? InetAddress.getByName(backup) : InetAddress.getLocalHost();
    }

    /**
     * A blank public address gives null, which the stack then gets from getPublicInetAddress; a
     * non-blank one must resolve.
     */
    private static InetAddress address(String value) throws UnknownHostException {
        return StringUtils.isBlank(value) ? null : InetAddress.getByName(value);
    }

    @Override
    public InetAddress getLocalInetAddress() {
        return localAddress;
    }

    @Override
    public InetAddress getPublicInetAddress() {
        return publicAddress;
    }

    @Override
    public String getUserPart() {
        return userPart;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getAuthorizationUsername() {
        return authId;
    }

    @Override
    public SipURI getOutboundProxy() {
        return outboundProxy;
    }

    @Override
    public int getSipPort() {
        return sipPort;
    }

    @Override
    public int getRtpPort() {
        return rtpPort;
    }

    @Override
    public boolean isMediaDebug() {
        return mediaDebug;
    }
}
