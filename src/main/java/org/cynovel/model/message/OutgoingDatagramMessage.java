package org.cynovel.model.message;

import java.net.InetAddress;

/**
 * A message to be sent as a UDP datagram to the given address and port.
 */
public class OutgoingDatagramMessage extends UpnpMessage {

	public final InetAddress destinationAddress;
	public final int destinationPort;

	public OutgoingDatagramMessage(InetAddress destinationAddress, int destinationPort) {
		// Unlike the HTTP messages, this one creates its headers with name normalization off.
		super(false);
		this.destinationAddress = destinationAddress;
		this.destinationPort = destinationPort;
	}
}
