/*
 * An IOException built from an SMB2 packet header. It carries the NT status decoded from the
 * header's status code and the command code of the message that failed.
 */
package com.hierynomus.smbj.common;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2PacketHeader;
import com.hierynomus.mssmb2.SMB2MessageCommandCode;

import java.io.IOException;

public class SMBApiException extends IOException {
    public final NtStatus status;
    final SMB2MessageCommandCode failedCommand;

    public SMBApiException(SMB2PacketHeader header, String message) {
        super(message);
        this.status = NtStatus.valueOf(header.getStatusCode());
        this.failedCommand = header.getMessage();
    }
}
