package com.oblezo.sdp.util;

/**
 * Stand-in for the maker's SDP library class of the same name: the codec an offer/answer settled
 * on, with the remote address and the local port of its media line and both sides' fmtp.
 */
public class UsingCodec {

    private final String mime;
    private final String remoteHost;
    private final int remotePort;
    private final int localPort;
    private final String localFmtp;
    private final String remoteFmtp;

    public UsingCodec(String mime, String remoteHost, int remotePort, int localPort, String localFmtp, String remoteFmtp) {
        this.mime = mime;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.localFmtp = localFmtp;
        this.remoteFmtp = remoteFmtp;
    }

    public String getMime() {
        return mime;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getLocalFmtp() {
        return localFmtp;
    }

    public String getRemoteFmtp() {
        return remoteFmtp;
    }

    @Override
    public String toString() {
        return mime + " " + remoteHost + ":" + remotePort + " local " + localPort;
    }
}
