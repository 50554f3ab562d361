/*
 * Stand-in for the EOMS input service, which no registry serves: local, in-memory services with the
 * members the eoms-input script elements call. A submitted job is complete at once, and its job data
 * are the files it was submitted with.
 */
package de.welreren.eoms.input.service.request.submit.internal.producer.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;

/**
 * Reads files from an SFTP server (through JSch), logging on up to repeatLogon times.
 */
public class SFTPClient {
    private String sshServer;
    private int sshPort = 22;
    private String sshUser;
    private String sshPassword;
    private String sshPath;
    private int repeatLogon = 1;
    private int sshRepeatTimeOut;
    private Session session;
    private ChannelSftp channel;

    public void connect() throws Exception {
        Exception last = null;
        for (int i = 0; i < Math.max(1, repeatLogon); i++) {
            try {
                session = new JSch().getSession(sshUser, sshServer, sshPort);
                session.setPassword(sshPassword);
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect();
                channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect();
                if (sshPath != null) {
                    channel.cd(sshPath);
                }
                return;
            } catch (Exception e) {
                last = e;
                disconnect();
                Thread.sleep(sshRepeatTimeOut);
            }
        }
        throw last;
    }

    public InputStream openInputStream(String aPath) throws Exception {
        return channel.get(aPath);
    }

    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public void setSshServer(String aServer) {
        sshServer = aServer;
    }

    public void setSshPort(int aPort) {
        sshPort = aPort;
    }

    public void setSshUser(String aUser) {
        sshUser = aUser;
    }

    public void setSshPassword(String aPassword) {
        sshPassword = aPassword;
    }

    public void setSshPath(String aPath) {
        sshPath = aPath;
    }

    public void setRepeatLogon(int aRepeatLogon) {
        repeatLogon = aRepeatLogon;
    }

    public void setSshRepeatTimeOut(int aTimeOut) {
        sshRepeatTimeOut = aTimeOut;
    }
}
