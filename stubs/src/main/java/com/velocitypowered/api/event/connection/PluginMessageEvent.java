// Stand-in for Velocity's com.velocitypowered.api.event.connection.PluginMessageEvent.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public final class PluginMessageEvent {
    private final ChannelMessageSource source; private final ChannelMessageSink target; private final ChannelIdentifier identifier; private final byte[] data;
    private ForwardResult result = ForwardResult.forward();
    /**
     * Only null data is rejected, through clone; Velocity also rejects a null source, target or
     * identifier.
     */
    public PluginMessageEvent(ChannelMessageSource source, ChannelMessageSink target, ChannelIdentifier identifier, byte[] data) { this.source = source; this.target = target; this.identifier = identifier; this.data = data.clone(); }
    public ChannelMessageSource getSource() { return source; }
    public ChannelMessageSink getTarget() { return target; }
    public ChannelIdentifier getIdentifier() { return identifier; }
    public byte[] getData() { return data.clone(); }
    public ForwardResult getResult() { return result; }
    /**
     * A null result is stored as given, where Velocity rejects it.
     */
    public void setResult(ForwardResult result) { this.result = result; }

    public static final class ForwardResult {
        private static final ForwardResult ALLOWED = new ForwardResult(true), DENIED = new ForwardResult(false);
        private final boolean status;
        private ForwardResult(boolean status) { this.status = status; }
        public boolean isAllowed() { return status; }
        public static ForwardResult forward() { return ALLOWED; }
        public static ForwardResult handled() { return DENIED; }
    }
}
