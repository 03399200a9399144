/*
 * Three channel types; ChannelItem maps each to an icon, a URI and an intent.
 */
package im.crisp.client.internal.model.channel;

/**
 * The kind of a contact channel.
 */
public enum ChannelType {
    HELPDESK, EMAIL, PHONE
}
